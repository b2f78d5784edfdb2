package com.evririo.lockscreen.utils.suspendMonetization;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Server setter parsed by Gson: which assets to suspend and for how long. The interval is in
 * seconds, since the handler multiplies it by SECOND_IN_MILLIS.
 */
public class SuspendMonetizationSetter implements KeepClass {

    private static final String TAG = SuspendMonetizationSetter.class.getSimpleName();

    private static final String DATA_TYPE = "SUSPEND_MONETIZATION_ASSETS";

    private List<MonetizationAsset> assetType;
    private long interval;

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public List<MonetizationAsset> getAssetType() {
        return assetType;
    }

    public void setAssetType(List<MonetizationAsset> assetType) {
        this.assetType = assetType;
    }


    /**
     * Parses the setter data into a suspend monetization setter.
     *
     * @return null if the setter data can't be parsed
     */
    public static SuspendMonetizationSetter fromSetter(GeneralSetter setter) {
        Gson gson = new Gson();
        SuspendMonetizationSetter asset = null;
        try {
            // Only JsonSyntaxException is caught. Any other runtime failure from Gson reaches the
            // caller.
            asset = gson.fromJson(setter.getData(), SuspendMonetizationSetter.class);
        } catch (JsonSyntaxException e) {
            Logger.d(TAG, "handleSuspendMonetizationAssets() Invalid data received! ", e);
            return null;
        }
        Logger.d(TAG, "handleSuspendMonetizationAssets() - asset = " + asset);
        return asset;
    }


    public static boolean isSuspendMonetizationSetter(@NonNull GeneralSetter setter) {
        // Exact, case-sensitive match on the setter's data type.
        return DATA_TYPE.equals(setter.getDataType());
    }

    /**
     * Retrieves the data for filling table for monetization assets suspension.
     * Means reading field assets.
     * It can return data for all the assets or for one.
     *
     * @param calculatedTime - time for future determine will suspension be expired or not.
     * @return List containing data how to fill table.
     */
    public List<SuspendMonetizationData> retrieveSuspendData(long calculatedTime) {
        List<MonetizationAsset> allAssets = getAssetType();
        List<SuspendMonetizationData> result = new ArrayList<>();
        // A null or empty list yields an empty result, so the handler then writes or deletes
        // nothing.
        if (allAssets == null || allAssets.size() <= 0) {
            return result;
        }
        for (MonetizationAsset asset : allAssets) {
            // Gson leaves null for enum names it does not recognise, so such entries are skipped
            // instead of failing the whole setter.
            if (asset == null) {
                continue;
            }

            // ALL wins outright. Entries collected before it are discarded and the full asset list
            // is returned instead.
            if (asset == MonetizationAsset.ALL) {
                return SuspendMonetizationData.createAllAssetsListData(calculatedTime);
            }

            // Every entry gets the same expiry time.
            SuspendMonetizationData data = new SuspendMonetizationData();
            data.setExpiredTime(calculatedTime);
            data.setAssetType(asset);
            result.add(data);
        }

        return result;
    }
}
