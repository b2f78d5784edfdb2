package com.evririo.lockscreen.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evririo.lockscreen.utils.Logger;

/**
 * Shows the ad that {@link AdHolder} holds, full screen, for the display interval. A tap opens the
 * ad's click URL. The time it is shown is stored as "last_ad_display_time".
 */
public class AdActivity extends Activity {

    private static final String TAG = AdActivity.class.getSimpleName();

    private final Handler handler = new Handler();
    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdContent ad = AdHolder.getInstance().getListener();
        final Bitmap bitmap = ad == null ? null : ad.loadBitmap(null);
        if (bitmap == null) {
            Logger.w(TAG, "no ad to show");
            finish();
            return;
        }
        final ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClickUrl(ad.getClickUrl());
            }
        });
        setContentView(image);

        ad.trackImpression();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("last_ad_display_time", System.currentTimeMillis()).apply();
        handler.postDelayed(closer, AdHolder.getInstance().getDisplayIntervalMillis(getResources()));
    }

    private void openClickUrl(String clickUrl) {
        if (!TextUtils.isEmpty(clickUrl)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Logger.w(TAG, "cannot open " + clickUrl, e);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(closer);
        super.onDestroy();
    }
}
