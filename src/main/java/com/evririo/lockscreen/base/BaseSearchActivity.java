package com.evririo.lockscreen.base;

import android.content.Context;

/**
 * Base of the search screens built on the search SDK's activity: shows them in the app's language.
 */
public class BaseSearchActivity extends com.yahoo.mobile.client.share.search.ui.activity.SearchActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseActivity2.localize(newBase));
    }
}
