/*
 * Collects analytics events as JSON strings and queues them in an EventCache, from which batches
 * are read with getStoredEvent and removed with deleteEvents. Callers get an EventBuilder from
 * createEvent, add string parameters and call send; send stores the event only while the
 * syncEnabled setting is true, and scheduleSync checks the same setting when its delayed post
 * runs. buildUserData assembles a device and identity event, adding cell and location fields only
 * when location reporting is allowed, and returns its JSON without storing it. Static helpers
 * format timestamps, URL-encode strings and shorten exceptions for reports.
 */
package com.evririo.lockscreen.statistics.reporting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.mznotifications.utils.Utils;
import com.evririo.lockscreen.mznotifications.utils.Utils.CellData;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.Resource;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class StatisticsSync implements AppService {
    private static final String SYNC_ACTION = "action_statistics_sync";

    /**
     * Shared by every event. SimpleDateFormat is not thread-safe, so formatTimestamp locks on it.
     * The pattern gives local time with a numeric offset such as +0200.
     */
    private static SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * Read on each check, so toggling the setting affects later sends and scheduled runs without
     * rebuilding this service.
     */
    private final Resource<Boolean> syncEnabled;
    private EventCache store;
    private StatisticsSync(Application app, Resource<Boolean> syncEnabled) {
        store = new EventCache(app);
        this.syncEnabled = syncEnabled;
    }

    /**
     * Reads the reporting flag from the Application singleton, which must already be set up when
     * this service is created.
     */
    public StatisticsSync(@NonNull Application app) {
        this(app, Application.getInstance().getSettings().reporting.syncEnabled);
    }

    /**
     * Returns the instance registered with the Application's service lookup, not a new one.
     */
    public static StatisticsSync getInstance() {
        return Application.getInstance().getService(StatisticsSync.class);
    }

    /**
     * Schedule sync service run
     */
    public void scheduleSync(final Context context, long delayInMillis) {
        // The enable check runs on the main thread once the delay expires, so a sync scheduled
        // while enabled is dropped if reporting was turned off in the meantime. The context is
        // held until then.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (isSyncEnabled()) {
                    Intent intent =
                        new Intent(context, SyncService.class).setAction(SYNC_ACTION);
                    SyncService.enqueue(context, intent);
                }
            }
        }, delayInMillis);
    }

    private boolean isSyncEnabled() {
        return syncEnabled.get();
    }

    private static String formatTimestamp(long milliseconds) {
        Date d = new Date(milliseconds);
        // Locks the shared formatter so builders on different threads don't corrupt its internal
        // calendar.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(d);
        }
    }

    private void storeEvent(String eventData) {
        store.enqueueEvent(eventData);
    }

    /**
     * Pass the returned batch to deleteEvents once it has been sent.
     */
    public EventCache.EventBatch getStoredEvent() {
        return store.readBatch();
    }

    void deleteEvents(EventCache.EventBatch events) {
        // Removes a batch taken with getStoredEvent once it was sent, so a later sync does not
        // send it again.
        store.deleteBatch(events);
    }

    /**
     * The builder is an inner instance, so its send goes through this service's enable check and
     * cache.
     */
    public EventBuilder createEvent(Context context, String name) {
        return new EventBuilder(context, name);
    }

    /**
     * Builds the "userData" event and returns it as a JSON string.
     */
    String buildUserData(Context context) {

        // Uses the same builder as other events, so this JSON also carries event, event_time,
        // client_version and sub_publisher_id.
        StatisticsSync.EventBuilder userData = createEvent(context, "userData");
        userData.addParam("device_name", Build.MANUFACTURER);
        userData.addParam("device_model", Build.MODEL);
        userData.addParam("locale", Resources.getSystem().getConfiguration().locale.toString());
        userData.addParam("device_os", Build.VERSION.RELEASE);

        String aid = IdentityManager.getInstance().getAid();
        if (!TextUtils.isEmpty(aid)) {
            userData.addParam("aid", aid);
        }
        // A null opt-out state leaves the oof key out entirely, while true or false is sent as
        // text.
        Boolean optOut = IdentityManager.getInstance().getOptOut();
        if (optOut != null) {
            userData.addParam("oof", optOut.toString());
        }

        // Cell identifiers and coordinates are collected only when the host allows location
        // reporting; each missing or empty value is left out rather than sent blank.
        if (Application.getInstance().getSettings().reporting.locationAllowed.get()) {
            Map<CellData, String> data = Utils.getCellData(context);
            String mcc = data.get(CellData.HOME_MCC);
            if (!TextUtils.isEmpty(mcc)) {
                userData.addParam("home_mcc", mcc);
            }
            String mnc = data.get(CellData.HOME_MNC);
            if (!TextUtils.isEmpty(mnc)) {
                userData.addParam("home_mnc", mnc);
            }
            String serveMcc = data.get(CellData.SERVING_MCC);
            if (!TextUtils.isEmpty(serveMcc)) {
                userData.addParam("serve_mcc", serveMcc);
            }
            String serveMnc = data.get(CellData.SERVING_MNC);
            if (!TextUtils.isEmpty(serveMnc)) {
                userData.addParam("serve_mnc", serveMnc);
            }
            String lociId = data.get(CellData.CELL_ID);
            if (!TextUtils.isEmpty(lociId)) {
                userData.addParam("loc_ci", lociId);
            }
            String lac = data.get(CellData.LOC_LAC);
            if (!TextUtils.isEmpty(lac)) {
                userData.addParam("loc_lac", lac);
            }

            Location location = Utils.getBestLastKnownLocation(context);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Both coordinates are sent together or not at all.
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    userData.addParam("loc_lat", String.valueOf(latitude));
                    userData.addParam("loc_lng", String.valueOf(longitude));
                }
            }
        }

        userData.addParam("notifications_enabled", String.valueOf(true));

        // Sent in both cases, so the event states whether the absent location fields were
        // disallowed.
        userData.addParam("loc_params_allowed_by_host",
            String.valueOf(Application.getInstance().getSettings().reporting.locationAllowed.get()));

        final String sActivationMode = Application.getInstance().getActivationMode().getName();
        if (!TextUtils.isEmpty(sActivationMode)) {
            userData.addParam("start_activation_mode", sActivationMode);
        }

        // perm_dialog_os_changes_available key-value
        userData.addParam("perm_dialog_os_changes_available",
            String.valueOf(Utils.isPermissionGranted(context,
                "android.packageinstaller.permission.TRACK_PERMISSION_DIALOG_VISIBILITY")));

        userData.addParam("host_package", context.getPackageName());

        // The toast-window field is checked only on API 24 and later; older releases omit the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            userData.addParam("os_change_avail",
                String.valueOf(Utils.getLegacyToastWindowTypeField() != null));
        }

        // The event is only serialized here; the caller decides whether to send or store it.
        String processed = userData.toString();
        Log.i("StatisticsMz:Sync", "User data event processed: " + processed);
        return processed;
    }


    /**
     * Wraps one JSON object whose top-level values are all strings.
     */
    public class EventBuilder {

        private Context mContext;
        private JsonObject eventJson;

        /**
         * Every event starts with these four fields; a later addParam with one of these keys
         * replaces the value, since JsonObject keeps one value per key.
         */
        private EventBuilder(Context context, String name) {
            this.mContext = context;
            this.eventJson = new JsonObject();
            this.eventJson.addProperty("event", name);
            this.eventJson.addProperty("event_time", formatTimestamp(System.currentTimeMillis()));
            this.eventJson.addProperty("client_version", Application.getInstance().getAppInfo().getVersionName());
            this.eventJson.addProperty("sub_publisher_id",
                Application.getInstance().getSettings().publisher.subPublisherId.get());
        }

        /**
         * Null or empty values are ignored, so the key is absent rather than blank. Returns this
         * for chaining.
         */
        public EventBuilder addParam(String key, String value) {
            if (!TextUtils.isEmpty(value)) {
                eventJson.addProperty(key, value);
            }
            return this;
        }

        /**
         * When sync is off the event is discarded, not deferred, so nothing recorded while
         * disabled is sent later.
         */
        public void send() {
            if (isSyncEnabled()) {
                String eventData = eventJson.toString();
                storeEvent(eventData);
                Log.i("StatisticsMz:Sync", "New event was processed: " + eventData);
            }
        }

        @Override public int hashCode() {
            return eventJson.hashCode();
        }

        @Override public String toString() {
            return eventJson.toString();
        }
    }

    /**
     * Encodes as a form-urlencoded value in UTF-8, so spaces become + and reserved characters
     * become percent escapes. A null input gives an empty string, and an encoding failure is
     * logged and also yields an empty string.
     */
    public static String urlEncode(String uri) {
        String encodedUri = "";
        if (uri == null) {
            return "";
        }
        try {
            encodedUri = URLEncoder.encode(uri, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            Logger.e("StatisticsMz:Sync", "Problem encoding uri: " + uri + " " + exception.getMessage());
        }
        return encodedUri;
    }

    /**
     * Cuts the exception's toString to its first 100 characters before encoding, so a
     * 250-character text yields an encoded 100-character prefix after " _ "; shorter text is kept
     * whole, and escaping can still make the result longer than 100.
     */
    public static String formatException(Exception e) {
        String s = e.toString();
        int length = Math.min(100, s.length());
        return " _ " + urlEncode(s.substring(0, length));
    }
}
