/*
 * Builds a notification view whose width is a resource-defined fraction of the screen width and
 * whose main container height comes from getCachedHeight. For TaboolaItem content it gives the
 * four attribution views one shared click listener, which opens a description URL ending in the
 * device language code, and then binds the attribution block. For any other content, inflateLayout
 * hides the attribution logo, author and promoted views. Title, open and close buttons are bound
 * during inflation, before any attribution work.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.viewWithTouch.ChildRelativeLayout;

public class LayoutITemplateBuilder extends TemplateBuilder {

    LayoutITemplateBuilder(Context context) {
        super(context);
    }

    @Override
    public View createContentView(AbsNotification.NotificationContent notification) {
        loadText(notification);
        final boolean isTaboola = notification instanceof TaboolaNotification.TaboolaItem;
        View contentView = inflateLayout(isTaboola);
        if (isTaboola) {
            ChildRelativeLayout attributionContainer =
                    (ChildRelativeLayout) contentView.findViewById(R.id.attribution_container);
            int[] attrViewId = {
                    R.id.attribution_author,
                    R.id.attribution_logo,
                    R.id.attribution_promoted,
                    R.id.attribution_merchant_logo,
            };
            // The URL is the string resource followed by the current locale's language code, for
            // example "en", so one listener serves all four views.
            ClickListener<View> onClickListener = createClickListener(
                    attributionContainer.getContext().getString(R.string.taboola_enriched_description_url)
                            + attributionContainer.getContext().getResources().getConfiguration().locale.getLanguage());

            // Each listed view must implement GestureHost, since it is cast without a check before
            // the shared listener is attached.
            for (int viewId : attrViewId) {
                final GestureHost gestureHost = (GestureHost) attributionContainer.findViewById(viewId);
                gestureHost.getGestureController().setClickListener(onClickListener);
            }
            bindAttribution(contentView.findViewById(R.id.attribution_container), notification,
                    R.drawable.taboola_logo_small_with_shadow);
        }
        return contentView;
    }

    private View inflateLayout(boolean isTaboola) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.notification_layout_i, null, false);

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        //set layout width in relation to screen width
        int layoutWidth = (int) (mContext.getResources()
                .getFraction(R.fraction.layout_i_width_ratio, 1, 1) * metrics.widthPixels);

        contentView.setLayoutParams(new ViewGroup.LayoutParams(layoutWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        // The container height comes from the builder's cached value and not from the display, so
        // the card height stays fixed while its width follows the screen.
        int bgHeight = getCachedHeight();

        RelativeLayout mainContainer = (RelativeLayout) contentView.findViewById(R.id.main_notification_container);
        ViewGroup.LayoutParams containerParams = mainContainer.getLayoutParams();
        containerParams.height = bgHeight;
        mainContainer.setLayoutParams(containerParams);

        ImageView notificationImage = (ImageView) contentView.findViewById(R.id.notification_image);

        // A fresh params object replaces the inflated one, so only the size set here applies to
        // the image.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(layoutWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // At 1080 px the image is 275 × 275 (1080 × 0.255 = 275.4, truncated).
        imageParams.height = imageParams.width = (int) (metrics.widthPixels * 0.255); // square image sized relative to the screen width
        notificationImage.setLayoutParams(imageParams);

        notificationImage.setImageBitmap(image);

        bindTitle(contentView);
        bindOpenButton(contentView);
        bindCloseButton(contentView);

        // Only non-TaboolaItem content reaches this branch, so the attribution views stay visible
        // for the content that createContentView binds them for.
        if (!isTaboola) {
            hideAttributionLogo(contentView);
            hideAttributionAuthor(contentView);
            hideAttributionPromoted(contentView);
        }
        return contentView;
    }
}
