package com.evririo.lockscreen.plugins.external;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

/**
 * One item of an external plugin's content. A color is set from its text ("#RRGGBB", a color
 * name...) and is null while unset.
 */
public class ContentItem {

    private String title1;
    private String title2;
    private String subtitle;
    private String itemText;
    private Integer title1Color;
    private Integer title2Color;
    private Integer subtitleColor;
    private Integer itemTextColor;
    private Integer dividerColor;
    private Integer backgroundColor;
    private Uri imageUrl;
    private Uri onClickLink;
    private Uri[] imageUrlArray;
    private Bitmap backgroundImage;

    public String getTitle1() {
        return title1;
    }

    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public Integer getTitle1Color() {
        return title1Color;
    }

    /**
     * @throws IllegalArgumentException if the color can't be parsed
     */
    public void setTitle1Color(String color) {
        title1Color = Color.parseColor(color);
    }

    public Integer getTitle2Color() {
        return title2Color;
    }

    public void setTitle2Color(String color) {
        title2Color = Color.parseColor(color);
    }

    public Integer getSubtitleColor() {
        return subtitleColor;
    }

    public void setSubtitleColor(String color) {
        subtitleColor = Color.parseColor(color);
    }

    public Integer getItemTextColor() {
        return itemTextColor;
    }

    public void setItemTextColor(String color) {
        itemTextColor = Color.parseColor(color);
    }

    public Integer getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(String color) {
        dividerColor = Color.parseColor(color);
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String color) {
        backgroundColor = Color.parseColor(color);
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Uri getOnClickLink() {
        return onClickLink;
    }

    public void setOnClickLink(Uri onClickLink) {
        this.onClickLink = onClickLink;
    }

    public Uri[] getImageUrlArray() {
        return imageUrlArray;
    }

    public void setImageUrlArray(Uri[] imageUrlArray) {
        this.imageUrlArray = imageUrlArray;
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
    }
}
