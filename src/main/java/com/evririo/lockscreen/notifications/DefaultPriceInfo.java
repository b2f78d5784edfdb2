/*
 * Base reader item of type 1 with no attribution or price; hasAttribution holds only when an
 * attribution exists with a non-empty logo URL or a nonzero logo resource id.
 */
package com.evririo.lockscreen.notifications;

import android.text.TextUtils;

public abstract class DefaultPriceInfo implements ReaderPagerController.ReaderItem {

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public NotificationAttribution getAttribution() {
        return null;
    }

    @Override
    public String getPrice() {
        return null;
    }

    @Override
    public boolean hasAttribution() {
        return getAttribution() != null && (!TextUtils.isEmpty(getAttribution().getLogoUrl()) || getAttribution().getLogoResId() != 0) ;
    }
}
