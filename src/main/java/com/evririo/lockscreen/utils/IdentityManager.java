package com.evririo.lockscreen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.mac.NetworkInterfaceMacAddressProvider;
import com.evririo.lockscreen.utils.mac.WifiMacAddressProvider;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Singleton responsible for accessing different IDs required for server communication.<br>
 * It supports legacy MAC address support by rewriting requests dynamically.
 */
@WorkerThread
public class IdentityManager {
    private static final String TAG = IdentityManager.class.getSimpleName();
    /**
     * Any value in this list counts as an unusable IMEI for the ECAID fallback. Null is included
     * so that a null IMEI also falls back to the device ID.
     */
    private static final List<String> INVALID_IDS = Arrays.asList("", "0000000000000000", null);

    private final Supplier<String> imeiSupplier;
    private final Supplier<String> deviceIdSupplier;
    private final Supplier<String> aidSupplier;
    private final Supplier<Boolean> optOutSupplier;
    private final Supplier<String> suidSupplier;
    private final Supplier<String> eaidSupplier;
    private final Supplier<String> ecaidSupplier;
    private final Supplier<AdvertisingIdClient.Info> adInfoSupplier;
    private final IdentityPrefs prefs;


    /**
     * The instance is built the first time getInstance() runs, using Application.getInstance() as
     * the context. Class initialization makes this happen once, even under concurrent calls.
     */
    private static class IdentityHolder {
        private static final IdentityManager INSTANCE = new IdentityManager(Application.getInstance());
    }

    /**
     * Get the singleton using lazy holder pattern
     *
     * @return The identity manager singleton
     */
    public static IdentityManager getInstance() {
        return IdentityHolder.INSTANCE;
    }

    /**
     * Results are cached for ten seconds, and after that the next get() runs the delegate again.
     * For example, five placeholders resolved within ten seconds cause only one advertising-ID
     * lookup.
     */
    private static <T> Supplier<T> memoizeTimed(final Supplier<T> supplier) {
        return Suppliers.memoizeWithExpiration(supplier, 10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("PMD")
    private IdentityManager(Context context) {
        // This returns an empty string when the telephony service is missing or READ_PHONE_STATE
        // is not granted. The permission is checked on every uncached call, so a later grant takes
        // effect within ten seconds.
        this.imeiSupplier = memoizeTimed(new Supplier<String>() {
            @Override
            public String get() {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                return telephonyManager != null && permissionChecker.isGranted(PermissionsGroup.READ_PHONE_STATE) ? com.google.common.base.Strings.nullToEmpty(telephonyManager.getDeviceId()) : "";
            }
        });

        // API 23 (Marshmallow) and above read the network interface; older levels ask the Wi-Fi
        // manager.
        this.deviceIdSupplier = memoizeTimed(new Supplier<String>() {
            @Override
            public String get() {
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new NetworkInterfaceMacAddressProvider() : new WifiMacAddressProvider()).getMacAddress2(
                        context);
            }
        });
        // This is the single source for AID, EAID and opt-out. It yields null on any of the caught
        // Play Services failures, and that null is cached for ten seconds just like a real result.
        this.adInfoSupplier = memoizeTimed(new Supplier<AdvertisingIdClient.Info>() {
             @Override
             public AdvertisingIdClient.Info get() {
                 AdvertisingIdClient.Info ai = null;
                 try {
                     Assert.assertNotReached();
                         ai = AdvertisingIdClient.getAdvertisingIdInfo(context);
                 } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
                     Logger.i(TAG, "unexpected error", e);
                 }
                 return ai;
             }
         });

        // "NA" marks unavailable Play Services. detectEaidChange and the ECAID fallback compare
        // against this exact string.
        this.aidSupplier = new Supplier<String>() {
            @Override
            public String get() {
                AdvertisingIdClient.Info adInfo = adInfoSupplier.get();
                return adInfo != null ? adInfo.getId() : "NA";
            }
        };

        // This has three states: it is null when the ad info could not be read, so callers must
        // not unbox it directly.
        this.optOutSupplier = new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                AdvertisingIdClient.Info adInfo = adInfoSupplier.get();
                return adInfo != null ? adInfo.isLimitAdTrackingEnabled() : null;
            }
        };

        // Ensures a SUID is stored, resets it if the advertising ID changed since it was saved,
        // and then returns it.
        this.suidSupplier = new Supplier<String>() {
            @Override
            public String get() {
                // This must run before detection. On first use it stores the current AID as last
                // known, so a fresh install is not reported as an AID change.
                prefs.ensureUserId();
                if (detectEaidChange()) {
                    onAidChange(context);
                }
                return prefs.getUserId();
            }

            // A change needs a readable AID that differs from the stored one, not just a different
            // EAID. Turning on limit-ad-tracking only turns the EAID into "OPT_OUT", and an AID of
            // "NA" never counts. A stored "NA" followed by a readable AID does count.
            private boolean detectEaidChange() {
                String afaikEaid = prefs.getLastKnownAid();
                String eaid = getEaid();
                Logger.logFormat(TAG, "detectEaidChange - lastKnownAid = %s, currentEaid = %s", afaikEaid, eaid);

                if (!eaid.equals(afaikEaid)) {
                    String aid = getAid();
                    if (!aid.equals("NA") && !aid.equals(afaikEaid)) {
                        Logger.d(TAG, "detectAidChange() - aid was changed! return TRUE!");
                        return true;
                    }
                }
                return false;
            }

            /**
             * If lastKnownAid != current-AID:
             *
             *  1. Adjust the configuration-server-url
             *  2. Reset the SUID to the initial value
             *  3. Send a broadcast-message.
             */
            private void onAidChange(final Context context) {
                PluginPreferences customization = CustomizationManager.getInstance(context);
                String configServerUrl = customization.getString("server_url", null);
                if (configServerUrl != null) {
                    customization.putString("server_url",
                            resetSuidInUrl(configServerUrl));
                }
                // saveUserId also records the current AID as last known, so the next get() does
                // not detect the same change again.
                prefs.saveUserId("");
                Logger.logFormat(TAG, "onAidChange - lastKnownEaid changed: configServerUrl=%s",
                        customization.getString("server_url", context.getString(R.string.config_customization_server_url_default_value)));
                context.sendBroadcast(new Intent("com.evririo.lockscreen.AID_WAS_CHANGED"));
                GA.getInstance(context).reportLockscreenReset();
            }

            private String resetSuidInUrl(String configServerUrl) {
                // URL format: .../suid/<SUID>/first
                String prefix = "suid/";
                String suffix = "/first";
                String result = configServerUrl;
                int suidIndex = configServerUrl.indexOf(prefix);
                int firstIndex = configServerUrl.indexOf(suffix);
                if (suidIndex != -1 && firstIndex != -1) {
                    String uuid = configServerUrl.substring(suidIndex, firstIndex);
                    String replacement = prefix + "*";
                    result = configServerUrl.replace(uuid, replacement);
                }
                Logger.logFormat(TAG, "resetSuidInUrl - old = %s, suid index = %s, first index = %s, new = %s",
                        configServerUrl, suidIndex, firstIndex, result);
                return result;
            }
        };

        // The result is the ID itself, "OPT_OUT" when limit-ad-tracking is on, or "NA" when the ad
        // info is null.
        this.eaidSupplier = new Supplier<String>() {
            @Override
            public String get() {
                AdvertisingIdClient.Info adInfo = adInfoSupplier.get();
                return (adInfo != null) ? (adInfo.isLimitAdTrackingEnabled() ? "OPT_OUT" : adInfo.getId()) : "NA";
            }
        };

        // "OPT_OUT" passes through unchanged. Only "NA" is replaced, by the IMEI or else the
        // device ID. If the fallback is an empty string, "NA" is kept.
        this.ecaidSupplier = new Supplier<String>() {
            @Override
            public String get() {
                String eaid = eaidSupplier.get();
                if (eaid.equals("NA")) {
                    // in this case we should go with our internal logic about using non-GPS IDs
                    final String fallbackEcaid = fallbackEcaid();
                    if (!fallbackEcaid.equals("")) {
                        eaid = fallbackEcaid;
                    }
                }
                return eaid;
            }

            private String fallbackEcaid() {
                String imeiId = imeiSupplier.get();
                return INVALID_IDS.contains(imeiId) ? deviceIdSupplier.get() : imeiId;
            }
        };

        // prefs is assigned after the suppliers because they read it only inside get(). The
        // listener is registered only once prefs exists.
        final PluginPreferences customization = CustomizationManager.getInstance(context);
        this.prefs = new IdentityPrefs(context);
        customization.addChangeListener(this.prefs);
    }

    /**
     * Stores the token in PreferenceManager
     */
    public static void storeToken(Context context, String token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DT_TOKEN", token);
        editor.apply();
    }

    /**
     * Attempts to get the token from local storage
     *
     * @return the stored token, or "WAIT_FOR_TOKEN" if none is stored
     */
    public static String getStoredToken(Context applicationContext) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return pref.getString("DT_TOKEN", "WAIT_FOR_TOKEN");
    }

    /**
     * Performs a ContentProvider query to get a token provided by the token provider application
     *
     * @return the token, or "WAIT_FOR_TOKEN" if it could not be obtained
     */
    public static String queryToken(Context context) {
        // A stored token is returned without querying. Otherwise the first row's "token" column is
        // used. Only SecurityException is caught, and the cursor is closed on every path,
        // including the early return.
        String validToken = getStoredToken(context);
        Logger.d("getQueryToken", "valieToken");
        if (!validToken.equals("WAIT_FOR_TOKEN")) {
            Logger.d("getQueryToken", "return valieToken");
            return validToken;
        } else {
            Uri uri = Uri.parse("content://tokenprovider.example/token");
            Cursor c = null;
            String openedToken = null;

            try {
                c = context.getContentResolver().query(uri, null, null, null, null);
                if ((c != null) && (c.getCount() > 0) && c.moveToNext()) {
                    if (c.getColumnIndex("token") != -1) {
                        openedToken = c.getString(c.getColumnIndex("token"));
                        if (!TextUtils.isEmpty(openedToken)) {
                            Logger.d("getQueryToken", "token received");
                            storeToken(context, openedToken);
                            return openedToken;
                        }
                    }
                }

            } catch (SecurityException se) {
                Logger.d("getQueryToken", "Security exception with errorCode " + se.getMessage());
            } finally {

                if (c != null) {
                    c.close();
                }
            }

            // Storing the sentinel keeps getStoredToken returning "WAIT_FOR_TOKEN", so the next
            // call queries the provider again.
            storeToken(context, "WAIT_FOR_TOKEN");
            return "WAIT_FOR_TOKEN";
        }
    }


    /**
     * Advertising ID as defined and documented by Google Play Services.
     *
     * @return The AID string or "NA" if not available
     */
    public String getAid() {
        return aidSupplier.get();
    }

    /**
     * Encoded version of Advertising ID or known limitations via OPT-OUT settings or NA (not available),
     * which we select to indicate that Google Play services is not available for one reason or another,
     * including issues like a missing, out of date, disabled or invalid Google Play connection.
     *
     * @return The Encoded Advertising ID string or "NA" if not available for some reason
     */
    public String getEaid() {
        return eaidSupplier.get();
    }

    /**
     * Enhanced Advertising ID.
     *
     * When the Advertising ID is not available, the IMEI (if permissions allow) or else the device ID is used.
     *
     * @return The ECAID (String)
     */
    public String getEcaid() {
        return ecaidSupplier.get();
    }

    /**
     * @return The IMEI of the device or an empty string if not available or not permitted
     */
    public String getImei() {
        return imeiSupplier.get();
    }

    /**
     * Render the API-level dependent MAC based device ID
     *
     * @return The device ID string
     */
    public String getMac() {
        return deviceIdSupplier.get();
    }

    /**
     * Render the Opt-Out status of this device (from Google Play settings).
     *
     * Boolean.TRUE - opt out is enabled.
     * Boolean.FALSE - opt out is disabled, meaning Google Play Service is available.
     * null - Google Play Service ID is unavailable.
     *
     * @return The opt-out status of the user – i.e. whether he wishes, via Google Play settings, to opt out of having this device’s advertising ID used.
     * True indicates that the user wishes to opt out, False indicates that the user does not want to opt out.
     *
     */
    public Boolean getOptOut() {
        return optOutSupplier.get();
    }

    /**
     * The possible derived ID
     *
     * @return suid The suid String
     */
    public String getSuid() {
        return suidSupplier.get();
    }

    public boolean isUseImei() {
        return prefs.shouldUseImei();
    }

    /**
     * Creates the list of transport parameters containing ID keys
     * according to the keys replacement strategy
     *
     * @return The transport parameters with their resolved values.
     */
    @WorkerThread
    public ArrayList<NameValuePair> getTransportParams() {
        // Each value is a placeholder that mapTransportParams swaps for the real ID under the same
        // name. CT_ECAID and CT_EAID are not requested here.
        final ImmutableList.Builder<NameValuePair> keys = ImmutableList.builder();
        keys.add(new KeyValueEntry("suid", "CT_SUID"));
        keys.add(new KeyValueEntry("aid", "CT_AID"));
        keys.add(new KeyValueEntry("oof", "CT_OOF"));
        keys.add(new KeyValueEntry("imei", "CT_IMEI"));
        keys.add(new KeyValueEntry("mac", "CT_MAC"));
        return mapTransportParams(keys.build());
    }

    /**
     * Replaces the placeholder values of the given parameters
     * according to the keys replacement strategy
     *
     * @return The modified parameters.
     */
    @WorkerThread
    private ArrayList<NameValuePair> mapTransportParams(final List<NameValuePair> params) {
        if (params == null) {
            return null;
        }
        ImmutableMap<String, Supplier<String>> rewriteMap = selectRewriteMap();
        // This works on a copy, leaving params unmodified. Rewritten entries are moved to the end.
        // For example, [a, suid=CT_SUID, b] becomes [a, b, suid=<value>].
        ArrayList<NameValuePair> modParams = Lists.newArrayList(params);
        List<NameValuePair> toAdd = Lists.newArrayListWithCapacity(rewriteMap.size());
        for (Iterator<NameValuePair> iterator = modParams.iterator(); iterator.hasNext();) {
            NameValuePair mapEntry = iterator.next();
            String replaceKey = mapEntry.getName();
            String originalValue = mapEntry.getValue();
            for (Map.Entry<String, Supplier<String>> rewriteEntry : rewriteMap.entrySet()) {
                String origKey = rewriteEntry.getKey();
                // Matching is done on the parameter value, not its name. The break stops after the
                // first match, so the iterator removes each entry only once.
                if (origKey.equals(originalValue)) {
                    // found the right rewrite entry
                    KeyValueEntry newParam = new KeyValueEntry(replaceKey, rewriteEntry.getValue().get());
                    // New entries are buffered and appended after the loop, because adding to
                    // modParams while iterating would throw ConcurrentModificationException.
                    toAdd.add(newParam);
                    iterator.remove();
                    break;
                }
            }
        }
        modParams.addAll(toAdd);
        return modParams;
    }

    /**
     * Rewrites the request string (URL) replacing the mock-placeholders (like CT_SUID) with the actual values.
     *
     * @param originalRequest
     *            The request which needs to be modified
     * @return The modified request string
     */
    public String rewriteRequest(final String originalRequest) {
        if (originalRequest == null) {
            return null;
        }
        String rewritten = originalRequest;
        ImmutableMap<String, Supplier<String>> rewriteMap = selectRewriteMap();
        for (Map.Entry<String, Supplier<String>> rewriteEntry : rewriteMap.entrySet()) {
            String origKey = rewriteEntry.getKey();
            // Assumes the placeholders are unique to be right replaced
            rewritten = rewritten.contains(origKey) ? rewritten.replace(origKey, rewriteEntry.getValue().get()) : rewritten;
        }
        if (!originalRequest.equals(rewritten)) {
            Logger.d(TAG, MessageFormat.format("rewriteRequest: original={0} rewritten={1}", originalRequest, rewritten));
        }
        return rewritten;
    }

    /**
     * Set the "use IMEI" flag.
     *
     * @param flag if true, device-id or IMEI based system is enabled, though not guaranteed (we check for different restrictions such as permissions for IMEI).
     */
    public void setUseImei(boolean flag) {
        prefs.setUseImeiFlag(flag);
    }

    @SuppressWarnings("AutoBoxing")
    private ImmutableMap<String, Supplier<String>> selectRewriteMap() {
        ImmutableMap<String, Supplier<String>> rewriteMap;
        // The legacy map is used when IMEI use is requested or the ad info cannot be read. The
        // availability check may block on Play Services, which is why the callers are
        // worker-thread only.
        if (prefs.shouldUseImei() || !isAdvertisingIdAvailable()) {
            Logger.d(TAG, "rewriteRequest - using legacy");
            rewriteMap = legacyRewriteMap();
        } else {
            Logger.d(TAG, "rewriteRequest - using aid");
            rewriteMap = aidRewriteMap();
        }
        return rewriteMap;
    }

    private boolean isAdvertisingIdAvailable() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            return adInfoSupplier.get() != null;
        } finally {
            Logger.d(TAG, "isAdvertisingIdAvailable: execTime[ms]=" + stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
    }

    /**
     * AID mode sends blanks for IMEI and MAC. String.valueOf turns a null opt-out into the text
     * "null" rather than throwing.
     */
    private ImmutableMap<String, Supplier<String>> aidRewriteMap() {
        Supplier<String> emptySupplier = Suppliers.ofInstance("");
        ImmutableMap.Builder<String, Supplier<String>> keys = ImmutableMap.builder();
        keys.put("CT_IMEI", emptySupplier);
        keys.put("CT_MAC", emptySupplier);
        keys.put("CT_AID", aidSupplier);
        keys.put("CT_OOF", Suppliers.compose(new Function<Boolean, String>() {

            @Override
            public String apply(final Boolean input) {
                return String.valueOf(input);
            }
        }, optOutSupplier));
        keys.put("CT_SUID", suidSupplier);
        keys.put("CT_ECAID", ecaidSupplier);
        keys.put("CT_EAID", eaidSupplier);
        return keys.build();
    }

    /**
     * Legacy mode sends IMEI and device ID and blanks AID and OOF. SUID, ECAID and EAID resolve
     * the same in both modes.
     */
    private ImmutableMap<String, Supplier<String>> legacyRewriteMap() {
        Supplier<String> imeiSupplier = this.imeiSupplier;
        Supplier<String> deviceIdSupplier = this.deviceIdSupplier;
        Supplier<String> emptySupplier = Suppliers.ofInstance("");
        ImmutableMap.Builder<String, Supplier<String>> keys = ImmutableMap.builder();
        keys.put("CT_IMEI", imeiSupplier);
        keys.put("CT_MAC", deviceIdSupplier);
        keys.put("CT_AID", emptySupplier);
        keys.put("CT_OOF", emptySupplier);
        keys.put("CT_SUID", suidSupplier);
        keys.put("CT_ECAID", ecaidSupplier);
        keys.put("CT_EAID", eaidSupplier);
        return keys.build();
    }

    /**
     * Keeps the SUID, last-known AID and IMEI flag in default SharedPreferences, and takes server
     * values from the customization listener.
     */
    private class IdentityPrefs implements CustomizationManager.ParamsObserver {

        private SharedPreferences prefs;
        private final Context mContext;

        private IdentityPrefs(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            mContext = context;
        }

        @Override
        public void onParamsChanged(final Map<String, String> allParams,
                                    final Map<String, String> changedParams) {
            // allParams is checked rather than changedParams, so every notification re-applies the
            // server values over local ones. The work is queued because saveUserId reads the AID,
            // which may block.
            if (allParams.containsKey("suid")) {
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveUserId(allParams.get("suid"));
                    }
                });
            }
            // Check the user option from the server, as we react only to changes which came from server
            // it's possible that we will over-write local value.
            if (allParams.containsKey("use_imei_id")) {
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        setUseImeiFlag(Boolean.parseBoolean(allParams.get("use_imei_id")));
                    }
                });
            }
        }

        private String getLastKnownAid() {
            return prefs.getString("aid_afaikEaid", "");
        }

        private boolean shouldUseImei() {
            // The stored flag wins; by default the IMEI is forced only when configured
            // and Google Play Services are not available.
            Application application = Application.getInstance();
            return prefs.getBoolean("aid_useImei",
                    application.getResources().getBoolean(R.bool.force_imei_default_value) &&
                    !application.getSettings().playServices.isAvailable());
        }

        private String getUserId() {
            return prefs.getString("suid", "");
        }

        private void setUseImeiFlag(boolean value) {
            Logger.d(TAG, "setUseImeiFlag: value=" + value);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("aid_useImei", value);
            editor.apply();
        }

        /**
         * The last-known-AID key, not "suid", marks the SUID as initialized. Once it is saved,
         * even as empty, seeding does not run again unless clearLegacyAid removes the key.
         */
        private void ensureUserId() {
            if (!prefs.contains("aid_afaikEaid")) {
                PluginPreferences cm = CustomizationManager.getInstance(mContext);
                String initialSuid = cm.getString("suid", "");
                saveUserId(initialSuid);
            }
        }

        /**
         * The SUID and the AID current at this moment go into one apply(), so later change
         * detection compares against the AID the SUID was saved with.
         */
        private void saveUserId(String suid) {
            String eaid = getAid();
            Logger.d(TAG, MessageFormat.format("setUserIdWithAid: userId={0} aid={1}", suid, eaid));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("aid_afaikEaid", eaid);
            editor.putString("suid", suid);
            editor.apply();
        }

        /**
         * Removing the key makes the next getSuid() re-seed the SUID from customization, along
         * with the current AID.
         */
        public void clearLegacyAid() {
            // An "OPT_OUT" value stored as the last known ID is removed
            String afaikEaid = getLastKnownAid();
            if ("OPT_OUT".equals(afaikEaid)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("aid_afaikEaid");
                Logger.d(TAG, "onUpgrade() - removing the LAST_KNOWN_ID!");
                editor.apply();
            }
        }
    }

    @SuppressWarnings("PMD.UnusedPrivateMethod")
    public void onUpgrade2() {
        prefs.clearLegacyAid();
    }
}
