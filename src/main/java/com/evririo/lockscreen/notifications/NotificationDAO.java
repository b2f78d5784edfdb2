/*
 * Holds one notification's configuration, read by Gson from the JSON data of a GeneralSetter.
 * fromSetter parses the object, then takes name and enable from the setter, defaults weight to 1,
 * turns the "HH:MM" start and end strings into milliseconds since midnight in timeFrom and timeTo,
 * and rescales minInterval, duration and validityTime into milliseconds. verifyNotification then
 * checks required fields and ranges. The caller gets a verified object or a VerificationException.
 * Because the rescaling runs before verification, the sign checks see the millisecond values,
 * which keep the sign of the input.
 */
package com.evririo.lockscreen.notifications;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.ui.OverlayImage;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class NotificationDAO implements KeepClass {

    String name;
    public enum Trigger implements KeepClass {
        ScreenON;
    }

    int noticesPerDay;
    Trigger trigger;
    protected String startTime;
    protected String endTime;
    /**
     * After fromSetter this holds milliseconds, because the value is multiplied in place by 60000;
     * for example, 15 becomes 900000.
     */
    long minInterval; //minutes
    int[] recurrentDays;
    /**
     * After fromSetter this holds milliseconds, because the value is multiplied by 86400000; for
     * example, 2 becomes 172800000.
     */
    long duration; //days
    /**
     * Gson matches enum constants by their declared names, such as OUTBRAIN, so the display string
     * in mValue is not what the JSON carries; getValue exposes it for display.
     */
    public enum Source implements KeepClass  {
        OUTBRAIN("Outbrain"),
        MYCHANNEL("MyChannel"),
        PLAYBUZZ("Playbuzz"),
        STATIC_OVERLAY_IMAGE("Static overlay image"),
        MAGAZINE("Magazine"),
        YAHOO("Yahoo"),
        VSERV("VServ"),
        NEXT_ARTICLE("Next Article"),
        TABOOLA("Taboola");

        // Constructor to use when we want a prettier display name
        Source(final String value) {
            this.mValue = value;
        }

        private String mValue;

        public String getValue() { return mValue; }
    }

    Source source;
    String sourceParam;
    public String targetStarter;
    /**
     * Rescaled to milliseconds by fromSetter in the same way as minInterval.
     */
    long validityTime; // minutes
    TemplateBuilder.Template template;
    OverlayImage.ImagePosition defaultPosition;
    /**
     * Any JSON value is replaced by the setter's flag in fromSetter.
     */
    boolean enable = true;
    /**
     * Boxed so that a field absent from the JSON stays null and fromSetter can tell it apart and
     * default it to 1.
     */
    Integer weight;
    int validityCounter;
    int impressions;
    TemplateBuilder.Template fallbackTemplate;
    OverlayImage.ImagePosition fallbackPosition;
    boolean useExternalBrowser;
    boolean cachingEnable;

    int counter;
    /**
     * timeFrom and timeTo are milliseconds since midnight, derived by parseTime from startTime and
     * endTime.
     */
    long timeFrom;
    long timeTo;
    long created;

    long timestamp;
    boolean checkRoaming;

    boolean isChanged = false;
    boolean openStarterOnClose = false;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("name='").append(name).append('\'');
        sb.append(", noticesPerDay=").append(noticesPerDay);
        sb.append(", trigger=").append(trigger);
        sb.append(", startTime='").append(startTime).append('\'');
        sb.append(", endTime='").append(endTime).append('\'');
        sb.append(", minInterval=").append(minInterval);
        sb.append(", recurrentDays=").append(Arrays.toString(recurrentDays));
        sb.append(", duration=").append(duration);
        sb.append(", source=").append(source);
        sb.append(", sourceParam='").append(sourceParam).append('\'');
        sb.append(", validityTime=").append(validityTime);
        sb.append(", template='").append(template).append('\'');
        sb.append(", targetStarter='").append(targetStarter).append('\'');
        sb.append(", defaultPosition='").append(defaultPosition).append('\'');
        sb.append(", enable=").append(enable);
        sb.append(", checkRoaming=").append(checkRoaming);
        sb.append(", weight=").append(weight);
        sb.append(", validityCounter=").append(validityCounter);
        sb.append(", impressions=").append(impressions);
        sb.append(", fallbackTemplate='").append(fallbackTemplate).append('\'');
        sb.append(", fallbackPosition='").append(fallbackPosition).append('\'');
        sb.append(", useExternalBrowser='").append(useExternalBrowser).append('\'');
        sb.append(", cachingEnable=").append(cachingEnable);
        sb.append('}');
        return sb.toString();
    }

    @NonNull
    public static NotificationDAO fromSetter(final Gson gson, final GeneralSetter notification) throws VerificationException {
        final String data = notification.getData();

        final NotificationDAO notificationDAO;
        try {
            notificationDAO = gson.fromJson(data, NotificationDAO.class);
        } catch (JsonSyntaxException e) {
            throw new VerificationException(e);
        }
        // Gson returns null instead of throwing when the data string is null or empty, so that
        // case is rejected here.
        if (notificationDAO == null) {
            throw new VerificationException("no proper object created");
        }
        notificationDAO.name = notification.getName();
        notificationDAO.enable = notification.isEnable();
        if (notificationDAO.weight == null) {
            notificationDAO.weight = 1;
        }
        // parseTime throws for a missing or malformed time, so both startTime and endTime are
        // required.
        notificationDAO.timeFrom = parseTime(notificationDAO.startTime);
        notificationDAO.timeTo = parseTime(notificationDAO.endTime);
        notificationDAO.minInterval *= 60 * 1000;
        notificationDAO.duration *= 24 * 60 * 60 * 1000;
        notificationDAO.validityTime *= 60 * 1000;

        // Runs after defaulting and rescaling, so weight is already non-null when it is unboxed in
        // the check.
        notificationDAO.verifyNotification();
        return notificationDAO;
    }
    /**
     * Checks run in a fixed order and the first failure throws. The weight comparison unboxes it,
     * so the object must have passed through fromSetter's defaulting first.
     */
    protected void verifyNotification() throws VerificationException {
        if (TextUtils.isEmpty(name)) {
            throw new VerificationException("invalid Name: " + name);
        }
        if (noticesPerDay < 0) {
            throw new VerificationException("invalid noticesPerDay: " + noticesPerDay);
        }
        if (trigger == null) {
            throw new VerificationException("invalid Trigger: " + trigger);
        }
        if (minInterval < 0) {
            throw new VerificationException("invalid minInterval: " + minInterval);
        }
        if (!verifyRecurrentDays(recurrentDays)) {
            throw new VerificationException("invalid recurrentDays: " + Arrays.toString(recurrentDays));
        }
        if (duration < 0) {
            throw new VerificationException("invalid duration: " + duration);
        }
        if (source == null) {
            throw new VerificationException("invalid Source: " + source);
        }
        if (validityTime < 0) {
            throw new VerificationException("invalid validityTime: " + validityTime);
        }
        if (template == null) {
            throw new VerificationException("invalid template: " + template);
        }
        if (defaultPosition == null) {
            throw new VerificationException("invalid defaultPosition: " + defaultPosition);
        }
        if (weight <= 0) {
            throw new VerificationException("invalid weight: " + weight);
        }

    }

    /**
     * A null or empty array passes. Otherwise every entry must be in 1..7: {1, 7} passes, while
     * {0, 3} fails on the 0.
     */
    private static boolean verifyRecurrentDays(int[] recurrentDays) {
        if (recurrentDays != null) {
            for (int i : recurrentDays) {
                if (i < 1 || i > 7) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Converts "HH:MM" to milliseconds since midnight. For example, "08:30" gives 8*3600000 +
     * 30*60000 = 30600000. "8:" splits into one part and ":30" fails number parsing, so both are
     * rejected. Hours up to 24 are accepted, so "24:00" yields 86400000.
     */
    protected static long parseTime(String time) throws VerificationException {
        if (TextUtils.isEmpty(time)) {
            throw new VerificationException("invalid Time: " + time);
        }
        if (!time.contains(":")) {
            throw new VerificationException("invalid Time: " + time);
        }
        String[] split = time.split(":");
        if (split.length != 2) {
            throw new VerificationException("invalid Time: " + time);
        }
        long hh;
        long mm;
        try {
            hh = Long.parseLong(split[0]);
            mm = Long.parseLong(split[1]);
        } catch (NumberFormatException e) {
            throw new VerificationException("invalid Time+ " + time, e);
        }
        if (hh < 0 || hh > 24 || mm < 0 || mm > 59) {
            throw new VerificationException("invalid Time: hh=" + hh + ", mm=" + mm);
        }
        long v = 0;
        // Parses the same strings again, giving the values already range-checked as hh and mm.
        v += Long.parseLong(split[0]) * 60 * 60 * 1000;
        v += Long.parseLong(split[1]) * 60 * 1000;
        return v;
    }

    public String getTargetStarter() {
        return targetStarter;
    }

    public Source getSource() {
        return source;
    }
}
