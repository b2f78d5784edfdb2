/*
 * A Gson deserializer that builds a MagazineNotification from a JSON object. Recognised keys
 * become fields with unit conversions: minutes to millis for snooze and validity, days to millis
 * for duration, and HH:mm to millis since midnight for the window. Each recognised key is removed
 * from the object as it is read, and every remaining key is collected into extras as strings for
 * the notification source. mEnabled, scheduled and loadTime keep their defaults here.
 */
package com.evririo.lockscreen.mznotifications;

import com.evririo.lockscreen.mznotifications.source.NotificationSource;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NotificationJsonDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        return deserializeNotification(json, typeOfT, context);
    }

    public MagazineNotification deserializeNotification(
            JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject jsObj = json.getAsJsonObject();
        MagazineNotification notification = new MagazineNotification();
        Set<Map.Entry<String, JsonElement>> entrySet = jsObj.entrySet();
        // Keys are removed through the iterator, which avoids a ConcurrentModificationException.
        // This also deletes them from the caller's JsonObject, leaving only unknown keys for the
        // extras pass.
        for (Iterator<Map.Entry<String, JsonElement>> iter = entrySet.iterator(); iter.hasNext(); ) {
            Map.Entry<String, JsonElement> next = iter.next();
            switch (next.getKey()) {
                case "id":
                    notification.mId = jsObj.get("id").getAsString();
                    iter.remove();
                    break;
                case "template":
                    notification.mTemplate = context.deserialize(jsObj.get("template"),
                            NotificationBuilder.Template.class);
                    iter.remove();
                    break;
                case "sourceType":
                    notification.mSourceType = context.deserialize(jsObj.get("sourceType"),
                            NotificationSource.SourceType.class);
                    iter.remove();
                    break;
                case "trigger":
                    notification.trigger = context.deserialize(jsObj.get("trigger"),
                            MagazineNotification.Trigger.class);
                    iter.remove();
                    break;
                case "snoozeTime":
                    // The int 60 * 1000 is widened by the long operand, so no overflow occurs; a
                    // snoozeTime of 5 gives 300,000.
                    notification.mSnoozeTime = 60 * 1000 * jsObj.get("snoozeTime").getAsLong();
                    iter.remove();
                    break;
                case "validityTime":
                    notification.mValidityTime = 60 * 1000 * jsObj.get("validityTime").getAsLong();
                    iter.remove();
                    break;
                case "startTime":
                    String str = jsObj.get("startTime").getAsString();
                    notification.startTime = parseTime(str);
                    iter.remove();
                    break;
                case "endTime":
                    str = jsObj.get("endTime").getAsString();
                    notification.endTime = parseTime(str);
                    iter.remove();
                    break;
                case "duration":
                    // 24 * 60 * 60 * 1000 = 86,400,000 still fits in an int before the long
                    // multiply; a duration of 2 gives 172,800,000.
                    notification.mDuration = 24 * 60 * 60 * 1000 * jsObj.get("duration").getAsLong();
                    iter.remove();
                    break;
                case "recurrentDays":
                    notification.recurrentDays = context.deserialize(jsObj.get("recurrentDays"),
                            int[].class);
                    iter.remove();
                    break;
            }
        }

        // remaining unknown keys are kept as source extras
        Map<String, String> extras = new HashMap<>();
        // Every leftover value must be a JSON primitive; objects, arrays or null make getAsString
        // throw.
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            extras.put(entry.getKey(), entry.getValue().getAsString());
        }
        notification.extras = extras;
        return notification;
    }

    /**
     * Converts "HH:mm" to millis since midnight: "07:30" gives 7 * 3,600,000 + 30 * 60,000 =
     * 27,000,000. Parts after the minutes are ignored. A missing colon or a non-number becomes a
     * JsonSyntaxException, and hours are not range-checked.
     */
    private long parseTime(String str) {
        long value = 0;
        try {
            String[] values = str.split(":");
            value += Long.parseLong(values[0]) * 60L * 60L * 1000L;
            value += Long.parseLong(values[1]) * 60L * 1000L;
        } catch (Exception e) {
            throw new JsonSyntaxException(e.getMessage());
        }
        return value;
    }
}
