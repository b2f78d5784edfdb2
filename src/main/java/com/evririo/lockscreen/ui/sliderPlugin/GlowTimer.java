/*
 * Schedules and reports glow intervals that are kept in shared preferences as three
 * semicolon-separated fields, the middle one being an interval in minutes.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.SharedPreferences;

import com.evririo.lockscreen.utils.Logger;

import java.util.Random;

public class GlowTimer {

    private static final String TAG = GlowTimer.class.getSimpleName();

    public static long calculateShowTime(int glowInterval) {
        Logger.d(TAG, "Calculating glowing show time for interval=" + glowInterval);
        long showTime;
        if (glowInterval < 0) {
            showTime = -1;
        } else {
            long now = System.currentTimeMillis();
            Random random = new Random(now);
            // The next show falls between 80 and about 120 percent of the interval from now: an
            // interval of 10 gives range 4 and part 8, so 8 to 11 minutes.
            int range = (int) ((float) glowInterval * 0.4);
            // part is taken before range is clamped, so an interval from 0 to 2 gives part 0, and
            // nextInt(1) gives 0, so the glow shows at once.
            int part = range * 2;
            if (range == 0) {
                // avoid exception when the interval is too small
                range = 1;
            }
            showTime = (part + random.nextInt(range)) * 60000L + System.currentTimeMillis();
        }
        return showTime;
    }

    public static int consumeGlowInterval(SharedPreferences preferences, String key) {
        int glowInterval = -1;
        String[] data = preferences.getString(key, "").split(";");
        // Anything other than three fields, including a missing key, returns -1 and leaves the
        // entry as it is; an interval of 0 removes the entry, and any other value rewrites it with
        // a fresh show time.
        if (data.length == 3) {
            SharedPreferences.Editor editor = preferences.edit();
            try {
                glowInterval = Integer.parseInt(data[1]);
                if (glowInterval == 0) {
                    editor.remove(key);
                } else {
                    long showTime = calculateShowTime(glowInterval);
                    editor.putString(key, "0" + ";" + data[1] + ";" + Long.toString(showTime));
                }
                editor.apply();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
        return glowInterval;
    }
}
