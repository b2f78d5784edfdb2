package com.evririo.lockscreen.plugins.search;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.search.persistent.SearchDatabase;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.utils.Logger;

import java.util.List;

/**
 * Util class for working with search providers.
 */
public class SearchProviders {

    private final static String TAG = SearchProviders.class.getSimpleName();

    /**
     * Get provider entity. If the database returns no provider, return the default provider.
     * @param context Android Context
     * @return SearchProviderEntity
     */
    public static synchronized SearchProviderEntity getProviderEntity(final Context context) {
        // Synchronized on the class, so concurrent callers query the database one at a time.
        SearchDatabase db = SearchDatabase.getInstance(context);
        SearchProviderEntity searchProvider = db.getFirstEnabledProvider();
        // The default is built anew on each call and never stored in the database.
        if (searchProvider == null) {
            searchProvider = createDefaultProvider(context);
        }

        return searchProvider;
    }

    private static SearchProviderEntity createDefaultProvider(final Context context) {
        //fill from default value from Resource
        SearchProviderEntity sProvider = new SearchProviderEntity();
        sProvider.setName(context.getString(R.string.search_provider_name_default_value));
        sProvider.setDescription(context.getString(R.string.search_desc_default_value));
        sProvider.setIconUrl("");
        sProvider.setInnerIconUrl("");
        // The default provider name resource must equal a ProviderName constant name, or valueOf
        // throws IllegalArgumentException.
        sProvider.setProviderName(SearchProviderEntity.ProviderName.valueOf(context.getString(R.string.search_provider_name_default_value)));
        sProvider.setProviderParams(context.getString(R.string.search_server_url_default_value));
        sProvider.setProviderPmageParams(context.getString(R.string.search_server_images_url_default_value));
        sProvider.setProviderVideoParams(context.getString(R.string.search_server_videos_url_default_value));
        sProvider.setTitle(context.getString(R.string.search_title_default_value));
        sProvider.setEnabled(true);

        return sProvider;
    }

    /**
     * Get available providers. If we don't have any available providers, return the default instead.
     * @param context Android Context
     * @return list of available providers
     */
    public static List<SearchProviderEntity> getAllProviders(final Context context) {
        SearchDatabase db = SearchDatabase.getInstance(context);
        List<SearchProviderEntity> providers = db.getEnabledProviders();

        // The returned list is never empty; with no enabled providers it holds just the default.
        // Adding requires getEnabledProviders to return a modifiable list.
        if (providers.isEmpty()) {
            Logger.d(TAG, "getAllProviders() - get DEFAULT provider!!!");
            SearchProviderEntity providerEntity = createDefaultProvider(context);
            providers.add(providerEntity);
        }

        return providers;
    }
}
