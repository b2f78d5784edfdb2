/*
 * Helpers for notification row views. They build a rounded, pressed-aware background whose fill
 * contrasts with the row's first text color, and check whether this package is listed as an
 * enabled notification listener. They also read the stored default notification setting and tell
 * whether a notification action accepts free-form reply text. The pressed color is read from the
 * device theme once and cached in a static field that all later backgrounds share.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

import java.util.Collections;
import java.util.List;

public final class NotificationViewUtils
{
    /**
     * Text views with these ids are skipped when picking the color to contrast with.
     */
    private static final List<Integer> sExcludedIds = Collections.singletonList(R.id.product_price);
    private static Integer sPressedColor;

    @TargetApi(21)
    static Drawable createRippleBackground(Context context, ViewGroup contents)
    {
        // An alpha of 0xC8 is 200 of 255, so the default is a translucent white, used when the
        // layout has no usable text view.
        int bgColor = 0xC8_FF_FF_FF;
        TextView firstTextView = findFirstTextView(contents);
        if (firstTextView != null)
        {
            bgColor = pickContrastColor(firstTextView.getCurrentTextColor());
        }
        // Resolved once per process; later calls reuse the cached color even if the context's
        // theme differs.
        if (sPressedColor == null)
        {
            final TypedArray typedArray = context.getTheme()
                    .obtainStyledAttributes(android.R.style.Theme_DeviceDefault,
                            new int[]{android.R.attr.colorPressedHighlight});
            sPressedColor = typedArray.getColor(0, Color.WHITE);
            typedArray.recycle();
        }

        // Six density-independent pixels, e.g. 12 px at density 2, applied to the x and y radius
        // of all four corners.
        float radius = 6 * context.getResources().getDisplayMetrics().density;

        ShapeDrawable bgShape = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                null,
                null));
        bgShape.getPaint().setColor(bgColor);
        ShapeDrawable pressedShape = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                null,
                null));
        pressedShape.getPaint().setColor(sPressedColor);

        StateListDrawable drawable = new StateListDrawable();

        // The pressed state is added before the empty state set, because the empty set matches
        // every state and the first match wins.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        drawable.addState(new int[]{}, bgShape);

        return drawable;
    }

    private static TextView findFirstTextView(ViewGroup viewGroup)
    {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View view = viewGroup.getChildAt(i);
            // The search runs depth first in child order; an excluded TextView is not a ViewGroup,
            // so it is simply passed over.
            if (view instanceof TextView && !sExcludedIds.contains(view.getId()))
            {
                return (TextView) view;
            }
            else if (view instanceof ViewGroup)
            {
                TextView textView = findFirstTextView((ViewGroup) view);
                if (textView != null)
                {
                    return textView;
                }
            }
        }
        return null;
    }

    /**
     * Picks a translucent black or white that contrasts with the given color.
     *
     * @param color RGB color
     * @return translucent black for light colors, translucent white otherwise
     */
    public static int pickContrastColor(int color)
    {
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        // White text gives 1 - 255/255 = 0, which is below 0.5, so the result is translucent
        // black; black text gives 1 and so translucent white.
        float perceivedLuminance = 1 - (0.299F * red + 0.587F * green + 0.114F * blue) / 255;
        final boolean isLight = perceivedLuminance < 0.5F;

        return isLight ? 0xC8_00_00_00 : 0xC8_FF_FF_FF;
    }

    /**
     * Indicates whether NotificationListener is already configured in settings.
     */
    public static boolean isNotificationListenerEnabled(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // The setting lists the enabled listener components. The check is a substring match on
            // the package name, and a missing setting counts as disabled.
            String setting = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String packageName = context.getPackageName();
            return setting != null && setting.contains(packageName);
        }
        else
        {
            return false;
        }
    }

    /**
     * @return the stored value of the setting that handles showing of notifications, else its default.
     */
    public static String getDefaultSettingValue(Context context, SharedPreferences preferences)
    {
        // Falls back to the string resource for a regular installation when nothing is stored.
        return preferences.getString("notifcation_settings_default_value",
                context.getString(R.string.notifcation_settings_default_value_for_regular_installation));
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean allowsFreeFormInput(@NonNull final Notification.Action action)
    {
        boolean retVal = false;
        final RemoteInput[] remoteInputs = action.getRemoteInputs();
        // A null input array, or one with no free-form input, yields false; the first input that
        // allows free form returns true at once.
        if (remoteInputs != null)
        {
            for (final RemoteInput inputI : remoteInputs)
            {
                if (inputI.getAllowFreeFormInput())
                {
                    return true;
                }
            }
            return retVal;
        }
        return retVal;
    }
}
