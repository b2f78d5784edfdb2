package com.evririo.lockscreen.utils.suspendMonetization;

import com.evririo.lockscreen.utils.KeepClass;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A suspended monetization asset: one row per asset, holding the time the suspension ends.
 */
@DatabaseTable(tableName = "suspend_monetization")
public class SuspendMonetizationData implements KeepClass {

    /** The asset's name, so that an asset has at most one row. */
    @DatabaseField(columnName = "id", id = true)
    private String id;

    @DatabaseField(columnName = "assetType")
    private MonetizationAsset assetType;

    @DatabaseField(columnName = "expiredTime")
    private long expiredTime;

    public SuspendMonetizationData() {
    }

    /**
     * @return one row for each asset but {@link MonetizationAsset#ALL}, all expiring at the given
     * time
     */
    public static List<SuspendMonetizationData> createAllAssetsListData(final long expiredTime) {
        final List<SuspendMonetizationData> result = new ArrayList<>();
        for (MonetizationAsset asset : MonetizationAsset.values()) {
            if (asset != MonetizationAsset.ALL) {
                final SuspendMonetizationData data = new SuspendMonetizationData();
                data.setAssetType(asset);
                data.setExpiredTime(expiredTime);
                result.add(data);
            }
        }
        return result;
    }

    public MonetizationAsset getAssetType() {
        return assetType;
    }

    public void setAssetType(final MonetizationAsset assetType) {
        this.assetType = assetType;
        this.id = assetType == null ? null : assetType.name();
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(final long expiredTime) {
        this.expiredTime = expiredTime;
    }

    @Override
    public String toString() {
        return assetType + "=" + expiredTime;
    }
}
