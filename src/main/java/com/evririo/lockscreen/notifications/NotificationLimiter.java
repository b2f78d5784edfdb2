/*
 * Decides whether a notification may be shown, from a per-day maximum and a minimum interval
 * between notifications, and also exposes retry and caching settings. Limit values come through
 * Suppliers and counters through Resources; the Context constructor binds them all to preferences,
 * while the second constructor lets callers pass their own. Callers check isDailyLimitReached and
 * isWithinInterval, then call recordNotification and recordIntervalStart to update the stored
 * values. The daily count is reset lazily, on read, once the calendar day of the last recorded
 * notification differs from today's.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.text.format.DateUtils;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * helper class to multiplex Impressions / minute and Impressions / day limitations
 *
 */
public class NotificationLimiter {

    // max number of notifications per day
    private  final com.google.common.base.Supplier<Integer> maxPerDay;
    // interval minutes between notifications
    private final com.google.common.base.Supplier<Integer> intervalMinutes;
    // retry for retrieval of notification data if no-network
    private final com.google.common.base.Supplier<Integer> noNetworkRetryInterval;
    // report retry if no-network
    private final com.google.common.base.Supplier<Boolean> reportRetryEnabled;
    //whether or not feature to cache notification data is enabled
    private final com.google.common.base.Supplier<Boolean> cachingEnabled;

    // current count notifications for a day
    private final Resource<Integer> countToday;
    /**
     * Time of the last recorded notification, read only to detect a day change for countToday.
     */
    private final Resource<Long> lastNotificationDayTime;
    // last notification time for interval
    private final Resource<Long> lastIntervalTime;

    public NotificationLimiter (Context context) {
        // Defaults when nothing is stored: 15 per day, a 20 minute interval, a retry interval of
        // 0, retry reporting and caching off, a count of 0 and both times 0.
        this(
                PreferenceFactory.integerPreference(context, R.string.notifications_notices_per_day_max_value_key, 15, DebouncedQueues.provisionedFilter),
                PreferenceFactory.integerPreference(context, R.string.notifications_notices_interval_max_value_key, 20, DebouncedQueues.provisionedFilter),
                PreferenceFactory.integerPreference(context, R.string.notifications_notices_no_network_retry_interval_max_value_key, 0, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.notifications_notices_no_network_retry_report_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.booleanPreference(context, R.string.notifications_notices_caching_enable_key, false, DebouncedQueues.provisionedFilter),
                PreferenceFactory.integerPreference(context, R.string.notifications_notices_per_day_current_count_key, 0, DebouncedQueues.provisionedFilter),
                PreferenceFactory.longPreference(context, R.string.notifications_notices_per_day_last_notification_time_key, 0l, DebouncedQueues.provisionedFilter),
                PreferenceFactory.longPreference(context, R.string.notifications_notices_interval_last_notification_time_key, 0l, DebouncedQueues.provisionedFilter));
    }

    public NotificationLimiter(com.google.common.base.Supplier<Integer> maxPerDay, com.google.common.base.Supplier<Integer> intervalMinutes,
            com.google.common.base.Supplier<Integer> noNetworkRetryInterval,com.google.common.base.Supplier<Boolean> reportRetryEnabled,com.google.common.base.Supplier<Boolean> cachingEnabled,
            Resource<Integer> countToday, Resource<Long> lastNotificationDayTime, Resource<Long> lastIntervalTime) {
        this.maxPerDay = maxPerDay;
        this.intervalMinutes = intervalMinutes;
        this.noNetworkRetryInterval = noNetworkRetryInterval;
        this.reportRetryEnabled = reportRetryEnabled;
        this.cachingEnabled = cachingEnabled;

        this.countToday = countToday;
        this.lastNotificationDayTime = lastNotificationDayTime;
        this.lastIntervalTime = lastIntervalTime;
    }

    public boolean isDailyLimitReached() {
        int maxValue = getMaxPerDay();
        // A negative maximum blocks every notification, and a maximum of 0 also blocks because the
        // count is never below 0. Example: maximum 15 with 15 shown today gives true.
        return maxValue < 0 || getCountToday() >= maxValue;
    }

    public boolean isWithinInterval() {
        // The int minutes are widened to long by the multiplication, so large values don't
        // overflow. Example: 20 minutes is 1,200,000 ms, so after a start at time t this stays
        // true until t + 1,200,000; with the default start of 0 it is false.
        long interval = getIntervalMinutes() * DateUtils.MINUTE_IN_MILLIS;
        return lastIntervalTime.get() + interval > System.currentTimeMillis();
    }

    public void recordIntervalStart() {
        lastIntervalTime.set(System.currentTimeMillis());
    }

    public int getMaxPerDay() {
        return maxPerDay.get();
    }

    public int getIntervalMinutes() {
        return intervalMinutes.get();
    }

    public int getNoNetworkRetryInterval() { return noNetworkRetryInterval.get(); }

    public boolean isReportRetryEnabled() { return reportRetryEnabled.get(); }

    public boolean isCachingEnabled() { return cachingEnabled.get(); }

    protected int getCountToday() {
        // The reset runs before the read so a count left over from an earlier day is never
        // returned.
        resetCountIfNewDay();
        return countToday.get();
    }

    private void resetCountIfNewDay() {
        int count = countToday.get();

        // A zero count needs no reset, which also skips the date check while the last notification
        // time still holds its 0 default.
        if(count == 0) {
            return;
        }

        // ddMMyy in the default time zone compares whole calendar days: 23:59 and 00:01 of the
        // next day format differently and reset the count, while two times on the same day match.
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy", Locale.US);

        Date lastTime =  new Date(lastNotificationDayTime.get());
        Date currentTime = new Date(System.currentTimeMillis());

        if (!(formatter.format(lastTime).equals(formatter.format(currentTime)))) {
            countToday.set(0);
        }
    }

    public void recordNotification() {
        // getCountToday resets first, so the first notification on a new day stores 1 rather than
        // yesterday's count plus one; the time written next makes today the reference day.
        countToday.set(getCountToday()+1);
        lastNotificationDayTime.set(System.currentTimeMillis());
    }

}
