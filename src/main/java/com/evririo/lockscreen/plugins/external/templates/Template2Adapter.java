/*
 * Binds parsed ContentItems into fixed-size cards. Each card has a title, a subtitle, an avatar,
 * an action image taken from a Bitmap in the Bundle, and a strip whose first Uri becomes the card
 * background while the remaining Uris fill image cells. Images load through BitmapResolver's
 * Picasso into Target objects, which stay in pendingTargets until they finish. Avatar and
 * background targets are also stored in view tags, so a delivery for a card that has since been
 * rebound is ignored. setContents must run before getView, and setCallback before the first bind.
 */
package com.evririo.lockscreen.plugins.external.templates;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.external.ContentItem;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import android.support.v4.view.ViewCompat;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Template2Adapter extends BaseTemplateAdapter {

    /**
     * Picasso holds targets weakly, so the adapter keeps each one until its image arrives.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Resources resources = Application.getInstance().getResources();
        ViewHolder holder;
        // Views are looked up only for a new card. This template fills title1, subtitle, image,
        // strip, mainLayout and topAction.
        if (convertView == null) {
            convertView = View.inflate(Application.getInstance(), R.layout.template_2, null);
            holder = new ViewHolder();
            holder.title1 = (TextView) convertView.findViewById(R.id.xptemplate_2_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.xptemplate_2_subtitle);
            holder.image = (ImageView) convertView.findViewById(R.id.xptemplate_2_top_avatar);
            holder.strip = (LinearLayout) convertView.findViewById(R.id.xptemplate_2_strip);
            holder.mainLayout = (RelativeLayout) convertView
                    .findViewById(R.id.xptemplate_2_main);
            holder.topAction = (ImageView) convertView.findViewById(R.id.xptemplate_2_top_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Read straight from the array, so a position outside it throws
        // ArrayIndexOutOfBoundsException.
        ContentItem content = contents[position];

        DateTextUtils.setTextOrHide(holder.title1, content.getTitle1());
        DateTextUtils.setTextOrHide(holder.subtitle, content.getSubtitle());

        Uri imageUri = content.getImageUrl();
        // The image and its tag are cleared first, so a recycled card neither shows the previous
        // avatar nor accepts that avatar's pending target.
        holder.image.setImageDrawable(null);
        holder.image.setTag(null);
        if (imageUri != null) {
            final ViewHolder holderRef = holder;
            Target target = new Target() {

                @Override
                public void onPrepareLoad(Drawable arg0) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                    // Removing the target on both success and failure releases the strong
                    // reference once its load ends.
                    pendingTargets.remove(this);
                    // Identity check: only the target last stored in the tag may set the bitmap.
                    if (holderRef.image.getTag() != this) {
                        return;
                    }
                    holderRef.image.setImageBitmap(bitmap);
                    SurfaceView.getInstance().invalidateView();
                }

                @Override
                public void onBitmapFailed(Drawable arg0) {
                    pendingTargets.remove(this);
                }
            };
            // The target goes into the set and the tag before into(). A load served from memory
            // can call back at once, and it then finds both already in place.
            pendingTargets.add(target);
            holder.image.setTag(target);
            BitmapResolver.getInstance().getPicasso()
                    .load(imageUri.toString())
                    .noFade()
                    .placeholder(R.drawable.loading_padded).into(target);
        }

        Bitmap actionContent = content.getBackgroundImage();
        holder.topAction.setImageDrawable(null);
        holder.topAction.setTag(null);

        if (actionContent != null) {
            // The action image, and the click Uri in its tag, are set only when the Bundle held a
            // background Bitmap.
            holder.topAction.setImageBitmap(actionContent);

            Uri clickUri = content.getOnClickLink();
            if (clickUri != null) {
                holder.topAction.setTag(clickUri);
            }
        }

        // strips
        Uri[] stripsUri = content.getImageUrlArray();
        // Cleared before refilling, so a recycled card does not keep the previous item's
        // cells or background.
        holder.strip.removeAllViews();
        holder.mainLayout.setBackgroundColor(0xFF333333); // the layout's default
        // Keyed, since the main layout is the card's root and its plain tag holds the ViewHolder.
        holder.mainLayout.setTag(R.id.xptemplate_2_main, null);

        if (stripsUri != null) {
            final int count = stripsUri.length;

            // The first strip Uri is loaded as the card background, not as a cell.
            if (count >= 1) {

                final ViewHolder holderRef = holder;
                Target target = new Target() {

                    @Override
                    public void onPrepareLoad(Drawable arg0) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap backGroundBitmap, Picasso.LoadedFrom arg1) {
                        pendingTargets.remove(this);
                        // The keyed tag must still hold this target, or the card was rebound and
                        // the bitmap is ignored.
                        if (holderRef.mainLayout.getTag(R.id.xptemplate_2_main) != this) {
                            return;
                        }
                        BitmapDrawable backgroundBd = new BitmapDrawable(
                                resources, backGroundBitmap);
                        // BitmapDrawable takes resources so the bitmap is scaled for the screen
                        // density.
                        ViewCompat.setBackground(holderRef.mainLayout, backgroundBd);
                        SurfaceView.getInstance().invalidateView();
                    }

                    @Override
                    public void onBitmapFailed(Drawable arg0) {
                        pendingTargets.remove(this);
                    }
                };

                pendingTargets.add(target);
                holder.mainLayout.setTag(R.id.xptemplate_2_main, target);

                BitmapResolver.getInstance().getPicasso()
                        .load(stripsUri[0].toString()).noFade()
                        .placeholder(R.drawable.loading_padded).into(target);
            }

            // Cells start at index 1, because index 0 is the background.
            final int lastIndex = 1;

            // One LayoutParams instance is shared by every cell in this bind.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // Cells share the width equally. For example, 4 Uris give 3 cells, each with weight
            // 1/3. With 1 Uri the float division gives Infinity, but the loop then adds no cells.
            layout.weight = (1.0f / (count - lastIndex));
            layout.setMargins(5, 5, 5, 1);

            for (int i = lastIndex; i < count; i++) {
                // Let's skip the background Image
                final Uri stripUri = stripsUri[i];
                final ImageView itemView = new ImageView(Application.getInstance());
                // The int overload takes 0 to 255, so 255 is fully opaque.
                itemView.setAlpha(255);
                itemView.setLayoutParams(layout);
                itemView.setTag(stripUri);
                // Null Uris get no cell. Unlike the avatar, a cell is added to the strip before
                // its bitmap arrives.
                if (stripUri != null) {
                    holder.strip.addView(itemView);
                    final ViewHolder holderRef = holder;
                    Target target = new Target() {

                        @Override
                        public void onPrepareLoad(Drawable arg0) {

                        }

                        @Override
                        public void onBitmapLoaded(Bitmap cellBitmap, Picasso.LoadedFrom arg1) {
                            pendingTargets.remove(this);
                            // Cell targets have no tag check. A late bitmap goes to its own
                            // ImageView, which the next bind's removeAllViews has already taken
                            // out of the strip.
                            itemView.setImageBitmap(cellBitmap);
                            // Each cell bitmap is also handed to the throttle built in
                            // setCallback.
                            throttle.onBitmap(cellBitmap);
                            SurfaceView.getInstance().invalidateView();
                        }

                        @Override
                        public void onBitmapFailed(Drawable arg0) {
                            pendingTargets.remove(this);
                        }
                    };

                    pendingTargets.add(target);

                    BitmapResolver.getInstance().getPicasso()
                            .load(stripUri.toString())
                            .noFade()
                            .placeholder(R.drawable.loading_padded).into(target);
                }
            }
        }

        // Cards take the callback's width and height, as RelativeLayout parameters.
        convertView.setLayoutParams(new RelativeLayout.LayoutParams(
                getCallback().getWidth(), getCallback().getHeight()));

        return convertView;
    }

    @Override
    public void setContents(Bundle[] bundles) {
        final List<ContentItem> contentList = new ArrayList<ContentItem>();
        for (Bundle bundle : bundles) {
            // Null Bundles are skipped, so contents can be shorter than the input and positions
            // follow only the items that were kept.
            if (null == bundle) {
                continue;
            }

            ContentItem content = new ContentItem();
            // Set background color
            String background = bundle.getString("backgroundColor");
            // Only a missing color is skipped; any string reaches the setter. A value it rejects
            // is logged, and the item is still kept.
            if (null != background) {
                try {
                    content.setBackgroundColor(background);
                } catch (IllegalArgumentException e) {
                    Logger.w("Template2ContentHolder", "invalid color: " + background, e);
                }
            }

            // Set text title 1
            content.setTitle1(bundle.getString("title1"));
            // Set text subtitle
            content.setSubtitle(bundle.getString("subtitle"));
            // Set background Bitmap
            content.setBackgroundImage((Bitmap) bundle.getParcelable("backgroundImage"));
            // Set image Uri
            content.setImageUrl((Uri) bundle.getParcelable("imageUrl"));
            // In this adapter the link is used only as topAction's tag.
            content.setOnClickLink((Uri) bundle.getParcelable("onClickLink"));

            Parcelable[] strips = bundle.getParcelableArray("imageUrlArray");
            // An empty array leaves the strip unset, so getView clears the strip and adds nothing.
            if (strips != null && strips.length > 0) {
                Uri[] stripArray = new Uri[strips.length];
                for (int i = 0; i < strips.length; i++) {
                    stripArray[i] = (Uri) strips[i];
                }
                content.setImageUrlArray(stripArray);
            }

            contentList.add(content);
        }
        // The array is replaced in one assignment, and getContentSize reports the new length from
        // then on.
        this.contents = contentList.toArray(new ContentItem[contentList.size()]);
    }
}
