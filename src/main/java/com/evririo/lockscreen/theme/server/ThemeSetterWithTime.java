/*
 * Tracks retry state for one theme setter: how many attempts were made, when the last one
 * happened, and in which app launch it was last restarted. Instances are equal and hash alike by
 * setter name, ignoring case.
 */
package com.evririo.lockscreen.theme.server;

import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.ThemeSetter;

import java.util.Locale;

@Deprecated
public class ThemeSetterWithTime implements KeepClass {
    private static final String TAG = ThemeSetterWithTime.class.getSimpleName();
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 milliseconds.
     */
    public static final long THREE_HOURS = 3l * 60l * 60l * 1000l;
    /**
     * Upper bound on numberOFtries in checkIfThemeSetterNeedsRestart.
     */
    public static final int ADDITIONAL_DOWNLOADS_AFTER_SETTING_THEME_FAILURE = 5;

    public ThemeSetter setter;
    @Deprecated
    public long installTime;

    public long lastTimeTry;
    public int numberOFtries = 0;
    public long lastRestartTime = -1;

    public ThemeSetterWithTime() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        // A null setter or name hashes to 31; names differing only in case hash alike, matching
        // equals.
        if (setter != null && setter.getName() != null) {
            result += setter.getName().toLowerCase(Locale.ROOT).hashCode();
        }
        return result + prime;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }

        // Equality is by setter name, ignoring case. With a null setter or name this equals only itself.
        if (setter != null && setter.getName() != null) {
            ThemeSetterWithTime other = (ThemeSetterWithTime) obj;
            return other.setter != null && (setter.getName().equalsIgnoreCase( other.setter.getName()));
        }

        return false;
    }

    @Override
    public String toString() {
        return "[setter=" + setter + ", installTime=" + installTime + "]";
    }

    public boolean checkIfThemeSetterNeedsRestart(long lastTimeAppLaunched) {
        // True when this launch has not yet restarted the setter and fewer than 5 tries were made.
        // Example: lastRestartTime -1 and 0 tries gives true; after restartThemeSetterWithTime
        // with the same launch time it gives false.
        return (lastRestartTime < 0 || lastRestartTime != lastTimeAppLaunched) && numberOFtries < ThemeSetterWithTime.ADDITIONAL_DOWNLOADS_AFTER_SETTING_THEME_FAILURE;
    }

    /**
     * sets the lastRestartTime to the current Application restart time
     * @param themeMan - the themes manager
     * @param lastTimeAppLaunched
     */
    public void restartThemeSetterWithTime(ThemeManager themeMan, long lastTimeAppLaunched) {
        Logger.d(TAG, "buildTheme() - ZERO the setterBackup");
        // Recording the launch time makes checkIfThemeSetterNeedsRestart return false for the rest
        // of this launch.
        lastRestartTime = lastTimeAppLaunched;
    }

    public static boolean didRetryPeriodPass(long currentTime, long lastTimeChecked) {
        // The comparison is strictly greater: with lastTimeChecked 0, a currentTime of 10,800,000
        // gives false and 10,800,001 gives true.
        return currentTime > lastTimeChecked + THREE_HOURS;
    }

}
