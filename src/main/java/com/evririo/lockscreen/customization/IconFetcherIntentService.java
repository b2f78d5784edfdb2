package com.evririo.lockscreen.customization;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.settings.DrawableCache;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;

/**
 * This class extends from JobIntentService so it will work in the background.
 * It reads the size of the icon, fetches the icon asynchronously
 * and stores the result in the local cache.
 * @see JobIntentService
 */
public class IconFetcherIntentService extends JobIntentService {

    private final static String TAG = "IconFetcher";

    /**
     * Unique job ID for this service.
     */
    private static final int IICONFETCHER_JOB_ID = 1002;

    public static void enqueueWork(@NonNull Intent work) {
        enqueueWork(Application.getInstance(), IconFetcherIntentService.class, IICONFETCHER_JOB_ID, work);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The requested icon size comes from the current theme's sliding menu handle background.
        Drawable slidingMenuHandleBackground = Application.getInstance().getThemeManager().getCurrentTheme()
                .getSlidingMenuHandleBackground();
        int width = getWidth(slidingMenuHandleBackground);
        int height = getHeight(slidingMenuHandleBackground);
        String urlString = intent.getStringExtra("logourl");
        Logger.d(TAG, "IconFetcherIntentService was started with:\nurl: " + urlString + "\nwidth: " + width + "\nheight: " + height);
        // A missing or empty URL ends the work before the connectivity check.
        if ((urlString == null) || (urlString.length() == 0)) {
            return;
        }

        // check roaming state. exit if device in the roaming mode
        if (!ConnectivityStateReceiver.getInstance().isDataAllowed()){
            Logger.d(TAG, "Device in roaming mode.");
            return;
        }

        String sizedUrlString = urlString + "&width=" + width + "&height=" + height;


        Logger.d(TAG, "Fetching Icon from:\n" + sizedUrlString);
        // The fetch runs on the job's own thread, so the job finishes only after the bitmap has
        // arrived. The result only writes the cache.
        Bitmap bitmap = BitmapResolver.getInstance().resolveBitmap(sizedUrlString, BitmapResolver.FetchMode.SYNCHRONOUS);
        if (bitmap != null) {
            DrawableCache.setCachedBitmap(getResources(), bitmap);
        } else {
            Logger.e(TAG, "Problem featching icon");
        }
    }


    /**
     * -1 means the drawable has no intrinsic size, so its bounds are used instead. A null drawable
     * gives 0, and so do bounds never set.
     */
    private int getWidth(Drawable drawable) {
        if (drawable != null) {
            return drawable.getIntrinsicWidth() != -1 ? drawable.getIntrinsicWidth() :
                    Math.abs(drawable.getBounds().width());
        }
        return 0;
    }

    private int getHeight(Drawable drawable) {
        if (drawable != null) {
            return drawable.getIntrinsicHeight() != -1 ? drawable.getIntrinsicHeight() :
                    Math.abs(drawable.getBounds().height());
        }
        return 0;
    }

}
