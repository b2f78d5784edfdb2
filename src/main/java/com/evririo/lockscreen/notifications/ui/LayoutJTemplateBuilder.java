/*
 * Builds a wide notification card in which horizontal placement scales with the display width and
 * vertical spacing scales with the cached background height. createContentView calls createView,
 * which inflates the layout, sizes the card, close icon, title, attribution box and starter icon,
 * and then binds title, icon, image and buttons; TaboolaItem content then gets attribution bound
 * and the starter icon hidden. mContext must be an Activity, because the display is read through
 * the Activity's window manager. The close listener goes on an extended-area view rather than the
 * visible icon.
 */
package com.evririo.lockscreen.notifications.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.notifications.animation.NotificationDefaultModule;
import com.evririo.lockscreen.ui.ImageQuad;
import com.evririo.lockscreen.ui.viewWithTouch.ChildImageView;

/**
 * Creates notification view.
 */
public class LayoutJTemplateBuilder extends TemplateBuilder {

    LayoutJTemplateBuilder(Context context) {
        super(context);
        primaryEffects.clear();
        // Clears the base effects so the default module is the only primary effect for this
        // layout.
        primaryEffects.add(new NotificationDefaultModule());
    }

    @Override
    public View createContentView(AbsNotification.NotificationContent notification) {
        loadText(notification);
        final View content = createView();
        if (notification instanceof TaboolaNotification.TaboolaItem) {
            bindAttribution(content.findViewById(R.id.attribution_container),
                    notification, R.drawable.taboola_logo_small_with_shadow);
            // hide starter icon for Taboola notifications
            content.findViewById(R.id.starter_icon).setVisibility(View.INVISIBLE);
        }
        return content;
    }

    protected View createView() {
        // Inflate views
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View notification = layoutInflater.inflate(R.layout.notification_layout_j, null, false);

        // Casts mContext to Activity, so building from any other Context throws
        // ClassCastException.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final int displayWidth = size.x;
        // Vertical margins below scale with this height and horizontal sizes with the display
        // width, so the two axes can scale differently.
        final int bgHeight = getCachedHeight();

        // Resize layout
        notification.setLayoutParams(new ViewGroup.LayoutParams(
                (int) (displayWidth * 0.82f), (int) (bgHeight * 1.3f)
        ));

        // close button
        RelativeLayout.LayoutParams closeIconLayoutParams = (RelativeLayout.LayoutParams) notification.findViewById(R.id.close_notification_id).getLayoutParams();
        // At bgHeight 300 the close icon gets a 50 px top margin (50.1 truncated) and a 20 px
        // right margin.
        closeIconLayoutParams.topMargin = (int) (bgHeight * 0.167f);
        closeIconLayoutParams.rightMargin = (int) (bgHeight * 0.067f);

        // Title
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) notification.findViewById(R.id.notification_title).getLayoutParams();
        titleLayoutParams.width = (int) (displayWidth * 0.47f);
        titleLayoutParams.leftMargin = (int) (bgHeight * 0.1f);
        titleLayoutParams.topMargin = (int) (bgHeight * 0.15f);
        titleLayoutParams.bottomMargin = (int) (bgHeight * 0.15f);

        // attribution container
        View attributionContainer = notification.findViewById(R.id.attribution_container);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) attributionContainer.getLayoutParams();
        final float attributionHeightOverWidth = 0.2962963f;
        final float taboolaLogoWidthOverWidth = 0.2296f;
        final float attributionLeftOverWidth = 0.5324074f;
        final float attributionTopOverWidth = 0.009259259f;
        containerParams.height = (int) (displayWidth * attributionHeightOverWidth);
        // Truncated to int: at 1080 px, 0.2296 × 1080 = 247.97 gives 247 px.
        containerParams.width = (int) (displayWidth * taboolaLogoWidthOverWidth);
        containerParams.leftMargin = (int) (displayWidth * attributionLeftOverWidth);
        containerParams.topMargin = (int) (displayWidth * attributionTopOverWidth);


        final float attributionPromotedOverWidth = 0.018518519f;
        TextView promoted = (TextView) notification.findViewById(R.id.attribution_promoted);
        // Set in raw pixels scaled by width, so the user's font scale does not change it.
        promoted.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributionPromotedOverWidth * displayWidth);
        //End Taboola positioning

        // logo image container
        RelativeLayout.LayoutParams iconParams =
                (RelativeLayout.LayoutParams) ((ImageView) notification.findViewById(R.id.starter_icon)).getLayoutParams();
        final float iconsLeftOverWidth = 0.5046296f;
        iconParams.leftMargin = (int)(displayWidth * iconsLeftOverWidth);

        bindTitle(notification);
        bindStarterIcon(notification);

        // notification image
        ImageQuad media = (ImageQuad) notification.findViewById(R.id.notification_image);
        media.setBitmap(image);

        bindOpenButton(notification);
        bindCloseButton(notification);
        bindAdChoices(notification);

        return notification;
    }

    @Override
    protected ChildImageView bindCloseButton(View notification) {
        // The listener is attached to the larger extended-area view, so the tap target is bigger
        // than the drawn icon; that view must be a ChildImageView.
        ChildImageView close = (ChildImageView)notification.findViewById(R.id.close_notification_extended_area_id);
        close.getGestureController().setClickListener(touchListener);

        return close;
    }
}
