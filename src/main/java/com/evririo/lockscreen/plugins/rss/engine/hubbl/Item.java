/*
 * Holds one entry of the Hubbl JSON data list as filled by Gson, and maps it onto a FeedMessage.
 * Field names keep their capitalised spelling because Gson matches them to the JSON keys by name
 * and sets the fields directly. The Y/N flags stay raw strings, and their getters turn them into
 * booleans.
 */
package com.evririo.lockscreen.plugins.rss.engine.hubbl;

import android.text.TextUtils;

import com.evririo.lockscreen.plugins.rss.engine.FeedMessage;
import com.evririo.lockscreen.utils.KeepClass;

import java.util.List;

class Item implements KeepClass {
    private String ButtonText;
    private String CampaignCaption;
    private String CampaignDescription;
    private String CampaignId;
    private String CampaignName;
    private String Category;
    private String ClickUrl;
    private String Contextual;
    private String ConversionUrl;
    private String Expand;
    /**
     * The element type is Object, so Gson leaves each keyword as a generic value: a string,
     * number, map or list.
     */
    private List<Object> Keywords;
    private String LargeImage;
    private String OrganicFlag;
    private String SmallImage;
    private String Type;
    private String Source;

    public String getButtonText() {
        return ButtonText;
    }

    public void setButtonText(String ButtonText) {
        this.ButtonText = ButtonText;
    }

    public String getCampaignCaption() {
        return CampaignCaption;
    }

    public void setCampaignCaption(String CampaignCaption) {
        this.CampaignCaption = CampaignCaption;
    }

    public String getCampaignDescription() {
        return CampaignDescription;
    }

    public void setCampaignDescription(String CampaignDescription) {
        this.CampaignDescription = CampaignDescription;
    }

    public String getCampaignId() {
        return CampaignId;
    }

    public void setCampaignId(String CampaignId) {
        this.CampaignId = CampaignId;
    }

    public String getCampaignName() {
        return CampaignName;
    }

    public void setCampaignName(String CampaignName) {
        this.CampaignName = CampaignName;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

    public String getClickUrl() {
        return ClickUrl;
    }

    public void setClickUrl(String ClickUrl) {
        this.ClickUrl = ClickUrl;
    }

    public boolean getContextual() {
        // Only the exact uppercase "Y" is true, and "y", "N", null or a missing key give false.
        // getExpand and getOrganicFlag follow the same rule.
        return "Y".equals(Contextual);
    }

    public void setContextual(String Contextual) {
        this.Contextual = Contextual;
    }

    public String getConversionUrl() {
        return ConversionUrl;
    }

    public void setConversionUrl(String ConversionUrl) {
        this.ConversionUrl = ConversionUrl;
    }

    public boolean getExpand() {
        return "Y".equals(Expand);
    }

    public void setExpand(String Expand) {
        this.Expand = Expand;
    }

    public List<Object> getKeywords() {
        return Keywords;
    }

    public void setKeywords(List<Object> Keywords) {
        this.Keywords = Keywords;
    }

    public String getLargeImage() {
        return LargeImage;
    }

    public void setLargeImage(String LargeImage) {
        this.LargeImage = LargeImage;
    }

    public boolean getOrganicFlag() {
        return "Y".equals(OrganicFlag);
    }

    public void setOrganicFlag(String OrganicFlag) {
        this.OrganicFlag = OrganicFlag;
    }

    public String getSmallImage() {
        return SmallImage;
    }

    public void setSmallImage(String SmallImage) {
        this.SmallImage = SmallImage;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    @Override
    public String toString() {
        // Source is not part of this text.
        return "[getButtonText()=" + getButtonText() + ", getCampaignCaption()="
                + getCampaignCaption() + ", getCampaignDescription()=" + getCampaignDescription()
                + ", getCampaignId()=" + getCampaignId() + ", getCampaignName()="
                + getCampaignName() + ", getCategory()=" + getCategory() + ", getClickUrl()="
                + getClickUrl() + ", getContextual()=" + getContextual() + ", getConversionUrl()="
                + getConversionUrl() + ", getExpand()=" + getExpand() + ", getKeywords()="
                + getKeywords() + ", getLargeImage()=" + getLargeImage() + ", getOrganicFlag()="
                + getOrganicFlag() + ", getSmallImage()=" + getSmallImage() + ", getType()="
                + getType() + "]";
    }

    public FeedMessage toMessage() {
        FeedMessage message = new FeedMessage();
        // Source becomes the date line, e.g. "News | sponsored". None of FeedMessage's date
        // formats match such text, so the message keeps the date set when it was created. With no
        // Source the date text stays null.
        if (!TextUtils.isEmpty(getSource())) {
            message.setDateText(getSource() + " | sponsored");
        }
        // setTitle and setDescription trim their argument first, so a missing CampaignCaption or
        // CampaignDescription throws NullPointerException and stops the caller's loop over items.
        message.setTitle(getCampaignCaption());
        message.setDescription(getCampaignDescription());
        // SmallImage, not LargeImage, becomes the message's image URL.
        message.setImageUrl(getSmallImage());
        // An empty or missing ClickUrl leaves the link null, which makes the message fail isValid.
        message.setLink(getClickUrl());
        return message;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String Source) {
        this.Source = Source;
    }
}
