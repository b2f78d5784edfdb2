/*
 * Holds one configured notification's schedule and display state and drives its load-then-show
 * cycle. The deserializer fills the fields; bindHost then attaches a NotificationsManager and
 * creates the source. reload clears sourceData and asks that source to load; the source answers
 * through onLoaded, which stores the data and asks the host to show it, or through error.
 * canBeLoaded2 and computeNearestTime use the enabled flag, trigger, weekdays, time window and
 * last shown/dismissed times to decide whether and when it may appear. markShown and markDismissed
 * update those times, so bindHost must come before reload or either check.
 */
package com.evririo.lockscreen.mznotifications;

import android.app.Notification;

import com.evririo.lockscreen.mznotifications.source.NotificationSource;
import com.evririo.lockscreen.statistics.reporting.StatisticsSync;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class MagazineNotification implements NotificationSource.NotificationCallback {
    /**
     * canBeLoaded2 proceeds only when the caller's trigger equals the configured one, and
     * computeNearestTime accepts only TIMER.
     */
    public enum Trigger implements KeepClass {
        TIMER,
        SCREEN_ON,
        CLIENT_EVENT
    }

    public static class NotificationState {
        String mId;
        long shownTime;
        long dismissedTime;
        int shownCount;
    }


    /**
     * Epoch millis set by markShown, zero until the first show; zero's year never matches the
     * current year, so the same-day checks treat the notification as not yet shown.
     */
    long lastShownTime;
    long lastDismissTime;
    /**
     * Null until the source delivers data and again right after reload; getNotification and the id
     * getters treat null as not loaded.
     */
    NotificationSource.NotificationData sourceData;
    int shownCount;

    String mId;
    String mSetterName;
    NotificationBuilder.Template mTemplate;
    NotificationSource.SourceType mSourceType;
    /**
     * Lifetime in millis counted from loadTime; the JSON gives it in days.
     */
    long mDuration;
    Trigger trigger;
    /**
     * Snooze and validity are stored in millis; the JSON gives them in minutes.
     */
    long mSnoozeTime;
    long mValidityTime;
    boolean mEnabled;
    boolean scheduled;
    /**
     * Calendar.DAY_OF_WEEK values (1 = Sunday through 7 = Saturday); null or empty means any day
     * for canBeLoaded2 and tomorrow for computeNearestTime.
     */
    int[] recurrentDays;
    /**
     * startTime and endTime are millis since midnight parsed from HH:mm; canBeLoaded2 treats the
     * window as start-inclusive and end-exclusive.
     */
    long startTime;
    long endTime;
    Map<String, String> extras;
    private NotificationSource source;
    private NotificationsManager host;
    /**
     * Base timestamp for the duration-expiry check in both canBeLoaded2 and computeNearestTime.
     */
    long loadTime;

    public void setEnabled(boolean enable) {
        this.mEnabled = enable;
    }

    public void setSetterName(String setterName) {
        this.mSetterName = setterName;
    }

    /**
     * Returns true only when enabled, scheduled, the trigger matches, today is an allowed weekday,
     * it was not shown today, the current minute lies in [startTime, endTime), loadTime +
     * mDuration has not passed, and the host allows notifications. Wrong day, expiry and blocked
     * notifications are reported as failures; the other misses return false silently.
     */
    public boolean canBeLoaded2(Trigger actualTrigger, Calendar calendar) {
        if (mEnabled && scheduled && actualTrigger == trigger) {
            {
                // The inner braces scope this curDay and the local trigger flag (which shadows the
                // field), so curDay can be redeclared below as the day of year.
                int curDay = calendar.get(Calendar.DAY_OF_WEEK);
                boolean trigger = false;
                if (recurrentDays != null && recurrentDays.length > 0) {
                    for (int day : recurrentDays) {
                        if (day == curDay) {
                            trigger = true;
                            break;
                        }
                    }
                    if (!trigger) {
                        reportFailure("wrong day", "current day is: " + curDay + ","
                                + "available days: " + Arrays.toString(recurrentDays));
                        return false;
                    }
                }
            }

            int curDay = calendar.get(Calendar.DAY_OF_YEAR);
            Calendar dayAndTime = Calendar.getInstance();
            dayAndTime.setTimeInMillis(lastShownTime);
            int lastShownNowDay = dayAndTime.get(Calendar.DAY_OF_YEAR);

            // Both day of year and year are compared, so the same date in another year is not
            // taken for today; a show at 09:00 today makes this false even at 15:00.
            if (curDay != lastShownNowDay
                    || calendar.get(Calendar.YEAR) != dayAndTime.get(Calendar.YEAR)) {
                // Seconds are ignored: 14:30:59 gives 14 * 3,600,000 + 30 * 60,000 = 52,200,000.
                long curTime = calendar.get(Calendar.HOUR_OF_DAY) * 3600L * 1000L
                        + calendar.get(Calendar.MINUTE) * 60L * 1000L;

                if (curTime >= startTime && curTime < endTime) {
                    // check that the duration hasn't expired
                    long curTimeMillis = System.currentTimeMillis();
                    // Expiry is measured against the real clock, not the passed calendar.
                    long expirationMills = loadTime + mDuration;
                    if (curTimeMillis > expirationMills) {
                        reportFailure("expired", "duration expired, expiration timestamp: "
                                + expirationMills + ", current timestamp: " + curTimeMillis);
                        return false;
                    }

                    // Needs a bound host; it is the last gate after the schedule checks.
                    if (host.areNotificationsEnabled()) {
                        Logger.i("MzSdk:Notification", "canBeLoaded() - notification can be shown!");
                        return true;
                    } else {
                        reportFailure("blocked",
                                "notifications from the calling package "+
                                        host.getContext().getPackageName()+" are blocked");
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the epoch millis of startTime on the nearest eligible day, or -1 if that moment is
     * later than loadTime + mDuration. It throws for non-TIMER notifications.
     */
    public long computeNearestTime(Calendar calendar) {
        if (trigger != Trigger.TIMER) {
            throw new IllegalStateException("nearest time can't be computed for none TIMER trigger");
        }

        int curDay = calendar.get(Calendar.DAY_OF_WEEK);

        // check if we was dismissed or shown today. If not we can do it now
        int curDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        Calendar dayAndTime = Calendar.getInstance();
        dayAndTime.setTimeInMillis(lastShownTime);
        int lastShownNowDay = dayAndTime.get(Calendar.DAY_OF_YEAR);
        // Today is eligible only if the notification was neither shown nor dismissed today, with
        // year-aware comparisons as in canBeLoaded2.
        boolean shownToday = curDayOfYear == lastShownNowDay
                && calendar.get(Calendar.YEAR) == dayAndTime.get(Calendar.YEAR);
        dayAndTime.setTimeInMillis(lastDismissTime);
        int lastDismissDay = dayAndTime.get(Calendar.DAY_OF_YEAR);
        boolean showToday = !shownToday && (curDayOfYear != lastDismissDay
                || calendar.get(Calendar.YEAR) != dayAndTime.get(Calendar.YEAR));
        long curTime = calendar.get(Calendar.HOUR_OF_DAY) * 3600L * 1000L
                + calendar.get(Calendar.MINUTE) * 60L * 1000L;

        int dayAdd = -1;
        if (recurrentDays != null && recurrentDays.length > 0) {
            for (int day : recurrentDays) {
                // The first listed day later in the week wins and ends the loop, so the nearest
                // result depends on days being in ascending order. For example, days {2, 4} on
                // Tuesday (3): day 2 gives 7 - 3 + 2 = 6, then day 4 gives 1 and breaks, which
                // means tomorrow.
                if (day == curDay && showToday && (curTime < startTime || curTime < endTime)) {
                    dayAdd = 0;
                    break;
                } else if (day > curDay) {
                    dayAdd = day - curDay;
                    break;
                } else {
                    // day <= curDay
                    int futureDay = 7 - curDay + day;
                    if (dayAdd > futureDay || dayAdd == -1) {
                        dayAdd = futureDay;
                    }
                }
            }
        } else {
            // no days configured: it needs to be tomorrow
            dayAdd = 1;
        }

        // return time for the current day in future
        Calendar loadTimeCalendar = Calendar.getInstance();
        loadTimeCalendar.setTimeInMillis(calendar.getTimeInMillis());
        loadTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
        loadTimeCalendar.set(Calendar.MINUTE, 0);
        loadTimeCalendar.set(Calendar.SECOND, 0);
        loadTimeCalendar.set(Calendar.MILLISECOND, 0);
        // Midnight of the passed date plus whole 24-hour days plus the start offset. Thursday with
        // dayAdd 1 and startTime 09:00 gives Friday 09:00.
        long retVal = loadTimeCalendar.getTimeInMillis() + dayAdd * 24L * 3600L * 1000L + startTime;
        if (retVal > loadTime + mDuration) {
            return -1;
        }

        return retVal;
    }

    /**
     * Sends a notificationFailure statistics event; it needs a bound host and a non-null
     * mTemplate, because name() is called on it.
     */
    private void reportFailure(String reason, String detailedInfo) {
        StatisticsSync.getInstance().createEvent(host.getContext(), "notificationFailure")
                .addParam("content_id", getNotificationId2())
                .addParam("display_type", "bar")
                .addParam("notification_name", mSetterName)
                .addParam("template", mTemplate.name())
                .addParam("failure_error", reason)
                .addParam("failure_detail", detailedInfo)
                .send();
    }

    /**
     * The source is recreated only when the host changes, so binding the same host again keeps the
     * existing source and its state.
     */
    MagazineNotification bindHost(NotificationsManager host) {
        if (this.host != host) {
            this.host = host;
            this.source = mSourceType.getInstance(host.getContext(), this, extras);
        }
        return this;
    }

    /**
     * sourceData is cleared before loading, so getNotification returns null until onLoaded
     * delivers fresh data.
     */
    synchronized MagazineNotification reload() {
        sourceData = null;
        source.load();
        return this;
    }

    public Notification getNotification() {
        return sourceData == null ? null : new NotificationBuilder(host.getContext(), this).build();
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns an empty string, never null, when no data or no id is available; it goes straight
     * into statistics and the transport.
     */
    public String getNotificationId2() {
        return sourceData == null ? "" : sourceData.getNotificationId() != null ?
                sourceData.getNotificationId() : "";
    }

    public String getRecommenderId2() {
        return sourceData == null ? "" : sourceData.getRecommenderId() != null ?
                sourceData.getRecommenderId() : "";
    }

    /**
     * Stores the data before calling the host, because showing builds the Notification from
     * sourceData.
     */
    @Override
    public void onLoaded(NotificationSource.NotificationData data) {
        sourceData = data;
        host.showNotification(this);
    }

    @Override
    public void error(Exception e) {
        host.onLoadFailed(this, e);
    }

    /**
     * shownCount feeds the index in the notification URI and the transport, which keeps each
     * showing's intents distinct.
     */
    void markShown() {
        this.lastShownTime = System.currentTimeMillis();
        shownCount++;
    }

    void markDismissed() {
        this.lastDismissTime = System.currentTimeMillis();
    }
}
