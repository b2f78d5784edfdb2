/*
 * Builds a fixed-proportion notification card whose every size, margin and text size is derived
 * from the default display width. createContentView loads the text, calls createView to inflate
 * and size the layout and bind its title, image and buttons, and then, for TaboolaItem content
 * only, binds the attribution block and hides the starter icon. The close listener goes on an
 * extended-area view instead of the visible close icon. The starter icon's size is computed from
 * the close icon's size, so the close params must be set first.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.notifications.animation.NotificationContextModule;
import com.evririo.lockscreen.ui.ImageQuad;
import com.evririo.lockscreen.ui.viewWithTouch.ChildImageView;

/**
 * Creates notification view.
 */
public class LayoutHTemplateBuilder extends TemplateBuilder {

    /**
     * Replaces whatever effects the base constructor put in primaryEffects, so this builder runs
     * exactly one primary effect, the context-based module.
     */
    LayoutHTemplateBuilder(Context context) {
        super(context);
        primaryEffects.clear();
        primaryEffects.add(new NotificationContextModule(context));
    }

    @Override
    public View createContentView(AbsNotification.NotificationContent notification) {
        loadText(notification);
        final View content = createView();
        if (notification instanceof TaboolaNotification.TaboolaItem) {
            // Attribution is bound only after createView returns, because it writes into the
            // inflated attribution container.
            bindAttribution(content.findViewById(R.id.attribution_container),
                    notification, R.drawable.taboola_logo_small_with_shadow);
            // hide starter icon for Taboola notifications
            content.findViewById(R.id.starter_icon).setVisibility(View.INVISIBLE);
        }
        return content;
    }

    protected View createView() {
        // The display width is read once and every dimension below scales from it, so the card
        // keeps the same proportions on any screen width.
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final int displayWidth = size.x;

        // Inflate views
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // With a null root the XML root's layout_ attributes are ignored, which is why explicit
        // params are set right after.
        View notification = layoutInflater.inflate(R.layout.notification_layout_h, null, false);

        // With a 1080 px wide display this gives a card 518 px wide (1080 × 0.48 = 518.4,
        // truncated) and 486 px tall.
        notification.setLayoutParams(new ViewGroup.LayoutParams(
           (int)(displayWidth * 0.48), (int)(displayWidth * 0.45)
        ));

        // calculate and set attribution_container margins/dimmensions, texts sizes
        final float attributionHeightOverWidth = 0.2962963f;
        final float attributionLeftOverWidth = 0.037037037f;
        final float attributionTopOverWidth = 0.014814815f;

        View attributionContainer = notification.findViewById(R.id.attribution_container);
        // The child views keep the RelativeLayout params made during inflation, so they are cast
        // and edited in place before the first layout pass reads them.
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) attributionContainer.getLayoutParams();
        containerParams.height = (int) (displayWidth * attributionHeightOverWidth);
        containerParams.width = (int) (displayWidth * 0.378);
        containerParams.leftMargin = (int) (displayWidth * attributionLeftOverWidth);
        containerParams.topMargin = (int) (displayWidth * attributionTopOverWidth);

        final float attributionPromotedOverWidth = 0.02037037f;
        TextView promoted = (TextView) notification.findViewById(R.id.attribution_promoted);
        // The size is set in raw pixels, so text scales with the screen width and ignores the
        // user's font scale.
        promoted.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributionPromotedOverWidth * displayWidth);

        final float attributionAuthorLeftOverWidth = 0.018518519f;
        TextView author = (TextView) notification.findViewById(R.id.attribution_author);
        RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) author.getLayoutParams();
        descriptionParams.leftMargin = (int) (attributionAuthorLeftOverWidth * displayWidth);

        // notification title and position
        TextView notTitle = (TextView) notification.findViewById(R.id.notification_title);
        // Kept as a float without truncation: 0.037 × 1080 gives 39.96 px.
        notTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.037 * displayWidth));
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) notTitle.getLayoutParams();
        titleParams.width = (int) (displayWidth * 0.378);
        titleParams.height = (int) (displayWidth * 0.135);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


        // close button
        final double closeIconOverDisplayWidth = 0.0354;
        RelativeLayout.LayoutParams closeIconLayoutParams = (RelativeLayout.LayoutParams) notification.findViewById(R.id.close_notification_id).getLayoutParams();
        closeIconLayoutParams.width = closeIconLayoutParams.height = (int) (displayWidth * closeIconOverDisplayWidth);
        closeIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // setMargins takes left, top, right, bottom; at 1080 px the top margin is 31 and the right
        // margin is 10.
        closeIconLayoutParams.setMargins(0, (int) (displayWidth * 0.0288), (int) (displayWidth * 0.01), 0);

        // logo image container
        RelativeLayout.LayoutParams iconParams =
                (RelativeLayout.LayoutParams) notification.findViewById(R.id.starter_icon).getLayoutParams();
        final float iconLeftOverWidth = 0.037037037f;
        final float iconTopOverWidth = 0.0074074073f;
        iconParams.leftMargin = (int)(displayWidth * iconLeftOverWidth);
        iconParams.topMargin = (int)(displayWidth * iconTopOverWidth);
        // Keeps the starter icon square at 1.75 times the close icon: at 1080 px the close icon is
        // 38 px (38.23 truncated), so the icon is 66 px (66.5 truncated).
        iconParams.height = iconParams.width = (int) (closeIconLayoutParams.height * 1.75);

        bindStarterIcon(notification);
        bindTitle(notification);

        ImageQuad icon = (ImageQuad) notification.findViewById(R.id.notification_image);
        // image is the builder's bitmap, drawn through the custom ImageQuad view rather than a
        // plain ImageView.
        icon.setBitmap(image);

        bindOpenButton(notification);
        bindCloseButton(notification);
        bindAdChoices(notification);

        return notification;
    }

    @Override
    protected ChildImageView bindCloseButton(View notification) {
        // The listener goes on the larger extended-area view and not on close_notification_id, so
        // taps near the small close icon also count; that view must be a ChildImageView or the
        // cast throws.
        ChildImageView close = (ChildImageView)notification.findViewById(R.id.close_notification_extended_area_id);
        close.getGestureController().setClickListener(touchListener);

        return close;
    }
}
