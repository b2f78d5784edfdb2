/*
 * Hubbl source that picks its keyword from the device's recent apps each time a request URI is
 * built, so successive fetches can query different app labels.
 */
package com.evririo.lockscreen.plugins.rss.engine.hubbl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evririo.lockscreen.ui.utils.BannerLayoutHelper;

import java.util.List;
import java.util.Random;

/**
 * {@link HubblFeedParser} that depends on installed application.
 */
public class HubblFeedParserByInstalledApp extends HubblFeedParserByKeyword {
    private final Context context;

    public HubblFeedParserByInstalledApp(String url, Context context, int numOfItems) {
        super(url, numOfItems);
        this.context = context;
    }

    @Override
    protected String getKeyword() {
        final List<ApplicationInfo> recentApps = BannerLayoutHelper.getRecentApps(context);
        if (recentApps.size() > 0) {
            // Picks uniformly among at most the first five entries, and size is above zero here,
            // so the bound passed to nextInt is valid.
            final ApplicationInfo info = recentApps.get(new Random().nextInt(Math.min(5, recentApps.size())));
            final PackageManager pm = context.getPackageManager();
            final CharSequence label = pm.getApplicationLabel(info);
            if (label != null) {
                return label.toString();
            }
        }
        // Returning null, when there are no recent apps or no label, makes the parent send
        // Contextual=N.
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + ", " + super.toString() + "]";
    }
}
