/*
 * Carries the fields of an upgrade notice of type SILENT_UPGRADE. isDataOk must pass before the
 * typed getters are used. It demands all four fields and a parsable URL, and the getters unbox or
 * re-parse those fields without further checks.
 */
package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.Logger;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Class represent upgrade info.
 */
public class UpgradeData extends GeneralSetterData implements Serializable {
    private final static String TAG = UpgradeData.class.getSimpleName();

    public static final String DATA_TYPE = "SILENT_UPGRADE";

    private String version_name;
    private Integer available_version;
    private String upgrade_direct_url;
    private Boolean wifi_only;

    @Override
    public boolean isDataOk() {
        final Object[] nonNullProperties = {available_version, upgrade_direct_url, wifi_only, version_name};
        // Arrays.asList keeps null entries, so contains(null) detects any missing field.
        boolean nullFound = Arrays.asList(nonNullProperties).contains(null);
        boolean validUrl = false;
        try {
            // Parsing only checks the URL's form and opens no connection; a malformed string
            // leaves validUrl false.
            new URL(upgrade_direct_url).toString();
            validUrl = true;
        } catch (MalformedURLException ignored) {}
        return !nullFound && validUrl;
    }

    /**
     * Unboxes the Integer, so call only after isDataOk has passed.
     */
    public int getAvailableVersion() {
        return available_version;
    }

    public URL getUrl() {
        // Stays null if the string does not parse.
        URL url = null;
        try {
            url = new URL(upgrade_direct_url);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "getUrl", e); // Should never happen because of {@link UpgradeData#isDataOk()}
        }
        return url;
    }

    /**
     * Same unboxing precondition as getAvailableVersion.
     */
    public boolean isWifiOnly() {
        return wifi_only;
    }

    @Override
    public String toString() {
        return "[version_name=" + version_name +
                ", available_version=" + available_version +
                ", upgrade_direct_url=" + upgrade_direct_url +
                ", wifi_only=" + wifi_only +
                "]";
    }

    public String getVersionName() {
        return version_name;
    }
}
