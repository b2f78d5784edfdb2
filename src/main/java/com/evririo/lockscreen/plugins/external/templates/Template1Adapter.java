/*
 * Turns plugin Bundles into ContentItems and binds them to recycled list rows. Each row has four
 * texts with optional colors, an optional divider, a background, a click link, a main image and a
 * horizontal strip of images. setContents parses the whole array through toContentItem, and
 * getView then reads items by position and fetches images asynchronously through BitmapResolver.
 * Strip images that arrive late are added only while the strip's tag still holds the same Uri
 * array, and the callback is then asked to refresh. Subclasses change layoutId and
 * setItemLayoutParams.
 */
package com.evririo.lockscreen.plugins.external.templates;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.external.ContentItem;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.BannerLayoutHelper;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;
import android.support.v4.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class Template1Adapter extends BaseTemplateAdapter {

    protected static final String TAG = Template1Adapter.class.getSimpleName();
    /**
     * Protected so a subclass can swap the layout in its constructor. It is read only when a new
     * view is inflated.
     */
    protected int layoutId = R.layout.template_1;
    /**
     * Reported as the source of each click on an item.
     */
    private String sourceName = "";

    public Template1Adapter(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Child views are looked up only for a fresh inflation; a recycled view brings its
        // ViewHolder in its tag.
        if (convertView == null) {
            convertView = View.inflate(context, layoutId, null);

            holder = new ViewHolder();
            holder.title1 = (TextView) convertView.findViewById(R.id.title1);
            holder.subtitle2 = (TextView) convertView.findViewById(R.id.title2);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.itemText = (TextView) convertView.findViewById(R.id.itemtext);
            holder.image = (ImageView) convertView.findViewById(android.support.design.R.id.image);
            holder.strip = (LinearLayout) convertView.findViewById(R.id.xptemplate_1_strip);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.layout = convertView.findViewById(R.id.ll0);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentItem content = getContentAt(position);

        DateTextUtils.setTextOrHide(holder.title1, content.getTitle1());
        applyTextColor(holder.title1, content.getTitle1Color(), R.color.template_1_title1);

        DateTextUtils.setTextOrHide(holder.subtitle2, content.getTitle2());
        applyTextColor(holder.subtitle2, content.getTitle2Color(), R.color.template_1_title2);

        DateTextUtils.setTextOrHide(holder.subtitle, content.getSubtitle());
        applyTextColor(holder.subtitle, content.getSubtitleColor(), R.color.template_1_subtitle);

        DateTextUtils.setTextOrHide(holder.itemText, content.getItemText());
        applyTextColor(holder.itemText, content.getItemTextColor(), R.color.template_1_itemtext);

        // The divider shows only when the item has a divider color.
        applyBackgroundColor(holder.divider, content.getDividerColor());
        applyItemBackground(convertView, content);

        final Uri clickUri = content.getOnClickLink();
        // The listener is cleared when there is no link, because rows are recycled. Without that,
        // a row with no link would open the previous item's link.
        if (clickUri != null) {
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, clickUri);
                    // FLAG_ACTIVITY_NEW_TASK is needed because context is the Application, not an
                    // Activity. Starting an activity from a non-Activity context without this flag
                    // throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    GA.getInstance(context).reportPluginClickEmpty(sourceName, "");

                }
            });
        } else {
            holder.layout.setOnClickListener(null);
        }
        holder.title1.setTag(clickUri);

        final Uri imageUri = content.getImageUrl();
        if (imageUri != null) {

            BitmapTarget imageTarget = new ImageViewTarget(holder.image);
            // The returned bitmap may be null. setImageOrDefault covers that case, so the view
            // shows something at once, and the fetch later delivers to the ImageViewTarget.
            Bitmap bitmap = BitmapResolver.getInstance().resolveBitmapWithTarget(
                    imageUri.toString(), BitmapResolver.FetchMode.ASYNCHRONOUS, null,
                    imageTarget);

            BannerLayoutHelper.setImageOrDefault(holder.image, bitmap);
            holder.image.setVisibility(View.VISIBLE);

        } else {
            holder.image.setVisibility(View.GONE);
        }

        final Uri[] stripUris = content.getImageUrlArray();
        // The tag is set to this item's Uri array before any fetch, so late callbacks can tell
        // whether the row has since been rebound. The check compares references, not contents.
        holder.strip.setTag(stripUris);
        if (stripUris != null) {
            holder.strip.setVisibility(View.VISIBLE);

            final int total = stripUris.length;
            // Old image views are removed so a recycled strip starts empty. Views are added only
            // once their bitmap is available, so cells appear in the order the bitmaps come.
            holder.strip.removeAllViews();

            for (int i = 0; i < total; i++) {
                final Uri stripUri = stripUris[i];
                final ImageView itemView = new ImageView(context);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in raw pixels, one on each side.
                layout.setMargins(1, 1, 1, 1);
                itemView.setLayoutParams(layout);
                itemView.setTag(imageUri);
                itemView.setScaleType(ImageView.ScaleType.FIT_START);

                // A null Uri, or one whose string form is empty, gets no view at all.
                if (stripUri != null && !TextUtils.isEmpty(stripUri.toString())) {

                    BitmapTarget bitmapTarget = new BitmapTarget() {

                        @Override
                        public void onBitmap(Bitmap bitmap) {
                            // Drops a delivery that arrives after the row was bound to another
                            // item; otherwise an old image would land in a different item's strip.
                            if (holder.strip.getTag() != stripUris) {
                                return;
                            }
                            itemView.setImageBitmap(bitmap);
                            holder.strip.addView(itemView);

                            // After each late image, asks the hosting adapter to refresh its rows.
                            getCallback().notifyDataSetChanged();
                        }

                        @Override
                        public ImageView getView2() {
                            return null; // no need direct access
                        }
                    };
                    Bitmap cachedBitmap =  BitmapResolver.getInstance().resolveBitmapWithTarget(
                            stripUri.toString(), BitmapResolver.FetchMode.ASYNCHRONOUS, null,
                            bitmapTarget);

                    // A non-null return is added to the strip right away, during this bind.
                    if (cachedBitmap != null) {
                        itemView.setImageBitmap(cachedBitmap);
                        holder.strip.addView(itemView);
                    }
                }

            }
        } else {
            holder.strip.setVisibility(View.GONE);
        }
        // Runs on every bind, so a subclass's size override applies to recycled views too.
        setItemLayoutParams(convertView);
        return convertView;
    }

    /**
     * Uses the item's parsed color, or else the template's default color resource. This way a
     * recycled view never keeps an earlier item's color.
     */
    protected void applyTextColor(TextView view, Integer color, int defResId) {
        if (color != null) {
            view.setTextColor(color);
        } else {
            view.setTextColor(ContextCompat.getColor(context, defResId));
        }
    }

    /**
     * The view is hidden when there is no color, so a recycled divider does not show an earlier
     * color.
     */
    private static void applyBackgroundColor(View view, Integer color) {
        if (color != null) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(color);
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * Without an item color the list_item drawable is set again, so recycled rows lose an earlier
     * item's solid background.
     */
    private void applyItemBackground(View v, ContentItem content) {
        if (content.getBackgroundColor() != null) {
            v.setBackgroundColor(content.getBackgroundColor());

        } else {
            ViewCompat.setBackground(v, context.getResources().getDrawable(
                    R.drawable.list_item));
        }
    }

    /**
     * Full width, with height wrapping the content, as LinearLayout parameters.
     */
    protected void setItemLayoutParams(View convertView) {
        convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setContents(Bundle[] contents) {
        // A null array throws at the loop. Every element goes to toContentItem, which reads from
        // it and therefore needs it non-null.
        final List<ContentItem> contentList = new ArrayList<ContentItem>();
        for (Bundle bundle : contents) {
            contentList.add(toContentItem(bundle));
        }
        // The array is replaced in one assignment, and getContentSize reports the new length from
        // then on.
        this.contents = contentList.toArray(new ContentItem[contentList.size()]);
    }

    protected ContentItem toContentItem(Bundle contentData) {
        ContentItem content = new ContentItem();
        // Each color is a string parsed by its ContentItem setter. A missing or empty value skips
        // the setter. A value the setter rejects with IllegalArgumentException is logged, and the
        // item is kept without that color.
        String backgroundColor = contentData.getString("backgroundColor");
        if (!TextUtils.isEmpty(backgroundColor)) {
            try {
                content.setBackgroundColor(backgroundColor);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "invalid color: " + backgroundColor, e);
            }
        }
        String title1Color = contentData.getString("title1Color");
        if (!TextUtils.isEmpty(title1Color)) {
            try {
                content.setTitle1Color(title1Color);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "invalid color: " + title1Color, e);
            }
        }
        String title2Color = contentData.getString("title2Color");
        if (!TextUtils.isEmpty(title2Color)) {
            try {
                content.setTitle2Color(title2Color);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "invalid color: " + title2Color, e);
            }
        }
        String subtitleColor = contentData.getString("subtitleColor");
        if (!TextUtils.isEmpty(subtitleColor)) {
            try {
                content.setSubtitleColor(subtitleColor);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "invalid color: " + subtitleColor, e);
            }
        }
        String itemTextColor = contentData.getString("itemTextColor");
        if (!TextUtils.isEmpty(itemTextColor)) {
            try {
                content.setItemTextColor(itemTextColor);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "invalid color: " + itemTextColor, e);
            }
        }
        String dividerColor = contentData.getString("dividerColor");
        if (!TextUtils.isEmpty(dividerColor)) {
            try {
                content.setDividerColor(dividerColor);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "invalid color: " + dividerColor, e);
            }
        }

        // A missing text or Uri key gives null.
        content.setTitle1(contentData.getString("title1"));
        content.setTitle2(contentData.getString("title2"));
        // The value must be a Uri, or the cast throws ClassCastException.
        content.setImageUrl((Uri) contentData.getParcelable("imageUrl"));
        content.setItemText(contentData.getString("itemText"));
        content.setSubtitle(contentData.getString("subtitle"));
        content.setOnClickLink((Uri) contentData.getParcelable("onClickLink"));
        Parcelable[] strips = contentData.getParcelableArray("imageUrlArray");
        // An empty array is treated like a missing one, and the item's strip array is not set.
        if (strips != null && strips.length > 0) {
            Uri[] stripArray = new Uri[strips.length];
            for (int i = 0; i < strips.length; i++) {
                // Every element must be a Uri. A null element is kept here and skipped in getView.
                stripArray[i] = (Uri) strips[i];
            }
            content.setImageUrlArray(stripArray);
        }

        return content;
    }
}
