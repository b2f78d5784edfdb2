/*
 * Places a banner in a parent layout together with a shadow strip and an optional black divider,
 * sets image views from a bitmap or a fallback resource, and lists recently used applications.
 * addBannerWithShadow builds the extra views and picks their side from the configuration's
 * position. Every insert goes through addViewIfDetached, so views that already have a parent are
 * left where they are. getRecentApps keeps the first result of queryRecentApps in a static field
 * and returns it on every later call.
 */
package com.evririo.lockscreen.ui.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.child.SliderViewHelper;
import com.evririo.start.server.recommender.model.Position;
import com.evririo.start.server.recommender.model.StarterUIConfiguration;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for banner layout, image views and recently used applications.
 */
public class BannerLayoutHelper {
    public static final String TAG = BannerLayoutHelper.class.getSimpleName();

    /**
     * Filled on the first getRecentApps call and never cleared, so it keeps the apps seen at that
     * moment for the rest of the process, whichever context later calls pass.
     */
    private static List<ApplicationInfo> recentAppsCache = null;
    private static int defaultMarker = -1;

    /**
     * Euclidean distance truncated toward zero by the int cast: (0,0) to (3,4) gives 5, while
     * (0,0) to (1,1) gives 1 because the square root of 2 is about 1.41.
     */
    public static int distance(int x1, int y1, int x2, int y2)  {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (int) Math.sqrt(dx * dx + dy * dy);

    }

    public static void setImageOrDefault(ImageView imageView, Bitmap backgroundImage) {
        setImageWithFallback(imageView, backgroundImage, R.drawable.loading_padded);
    }

    /**
     * A non-null bitmap wins; otherwise a fallback of 0 is treated as no resource and the view
     * shows the platform's dark gray color.
     */
    public static void setImageWithFallback(ImageView imageView, Bitmap bitmap, int fallback) {
        if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
        }
        else if(fallback!=0) {
            imageView.setImageResource(fallback);
        }
        else {
            imageView.setImageResource(android.R.color.darker_gray);
        }
    }

    public static boolean isBannerEnabled() {
        return true;
    }

    /**
     * The banner is appended at the end unless already attached. For a TOP position the divider
     * and then the shadow are appended after it and the slider shadow is enabled. For any other
     * position, or a null configuration, both go in at index 0; the shadow is inserted second, so
     * it ends up first. The divider exists only in external mode, otherwise it stays null and is
     * skipped.
     */
    public static void addBannerWithShadow(@Nullable SliderViewHelper sliderViewHelper, @NonNull ViewGroup parent,
                                           @Nullable View banner, @Nullable StarterUIConfiguration configuration, boolean isExternalMode) {
        final View shadow = createShadowView(parent.getContext());
        View line = isExternalMode ? createBlackDivider(parent.getContext()) : null;
        addViewIfDetached(parent, banner, parent.getChildCount());
        if(configuration!=null && configuration.getPosition()== Position.TOP) {
            applyShadow(sliderViewHelper, true);
            shadow.setBackgroundResource(R.drawable.top_banner_shadow);
            addViewIfDetached(parent, line, parent.getChildCount());
            addViewIfDetached(parent, shadow, parent.getChildCount());
        }
        else {
            applyShadow(sliderViewHelper, false);
            shadow.setBackgroundResource(R.drawable.bottom_banner_shadow);
            addViewIfDetached(parent, line, 0);
            addViewIfDetached(parent, shadow, 0);
        }
    }

    /**
     * Null views and views that already have a parent are skipped, since ViewGroup.addView throws
     * for a view attached elsewhere.
     */
    public static void addViewIfDetached(ViewGroup parent, View banner, int index) {
        if(banner!=null && banner.getParent()==null) {
            parent.addView(banner, index);
        }
    }

    private static View createBlackDivider(Context context) {
        View line = new View(context);
        // getDimension returns a float in pixels, which the cast truncates.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.banner_black_thin_line)));
        line.setBackgroundResource(R.color.black);

        return line;
    }

    private static View createShadowView(Context context) {
        View shadow = new View(context);
        shadow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.banner_shadow)));
        shadow.setAlpha(0.35f);
        return shadow;
    }

    private static void applyShadow(SliderViewHelper sliderViewHelper, boolean enabled) {
        if(sliderViewHelper!=null) {
            sliderViewHelper.setShadowEnabled(enabled);
        }
    }

    public static List<ApplicationInfo> getRecentApps(Context context) {
        if(recentAppsCache ==null) {
            recentAppsCache = queryRecentApps(context);
        }
        return recentAppsCache;
    }

    public static List<ApplicationInfo> queryRecentApps(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 20 recent tasks, leaving out those the system marks unavailable.
        List<ActivityManager.RecentTaskInfo> tis = am.getRecentTasks(20, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        List<ApplicationInfo> apps = new ArrayList<>();
        final List<String> ignoredPackages = Lists.newArrayList(Application.getInstance().getPackageName());
        PackageManager pm = context.getPackageManager();
        for (ActivityManager.RecentTaskInfo ti : tis) {
            // Tasks whose base intent carries the home category are skipped so the launcher is not
            // listed.
            if(ti.baseIntent.getCategories()!=null && ti.baseIntent.getCategories().contains(Intent.CATEGORY_HOME)) {
                //home screen
                continue;
            }
            String packageName = ti.baseIntent.getComponent().getPackageName();
            // This application's own package is excluded; a package with several tasks is added
            // once per task.
            if (!ignoredPackages.contains(packageName)) {
                try {
                    apps.add(pm.getApplicationInfo(packageName, 0));
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that no longer resolves is logged and left out instead of ending
                    // the loop.
                    Logger.w(TAG, "uninstalled package detected: " + packageName);
                }
            }
        }

        return apps;
    }
}
