/*
 * Extends the Yahoo SDK suggestion item so that every controller it receives is wrapped before
 * reaching the SDK. The wrapper passes query building and item clicks to the original controller
 * unchanged, then reports the event to GA under a category chosen from the suggestion's type.
 */
package com.evririo.lockscreen.plugins.search;

import android.content.Context;
import android.util.AttributeSet;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.statistics.GA;
import com.yahoo.mobile.client.share.search.interfaces.ISearchAssistController;
import com.yahoo.mobile.client.share.search.interfaces.ISearchAssistData;
import com.yahoo.mobile.client.share.search.suggest.SearchAssistItem;

/**
 * SearchAssistItem that wraps its search controller in order to
 * report suggestion click events.
 */
public class YahooSearchAssistItem extends SearchAssistItem {

    /**
     * The two constructors cover inflation from layout XML with and without a default style.
     */
    public YahooSearchAssistItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YahooSearchAssistItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSearchController(ISearchAssistController controller) {
        // Wrapping here means the SDK only ever holds the wrapper, so each call passes through the
        // reporting below.
        super.setSearchController(new AssistControllerWrapper(controller));
    }

    private class AssistControllerWrapper implements ISearchAssistController {

        /**
         * The SDK-supplied controller; it receives every call unchanged.
         */
        private ISearchAssistController controller;

        public AssistControllerWrapper(ISearchAssistController controller) {
            this.controller = controller;
        }

        @Override
        public void buildQuery(ISearchAssistData searchData) {
            // The real controller runs first; reporting follows only if it returns normally.
            controller.buildQuery(searchData);
            reportSuggestionEvent(searchData.getType());
        }

        @Override
        public void onSearchAssistItemClick(ISearchAssistData searchData) {
            controller.onSearchAssistItemClick(searchData);
            reportSuggestionEvent(searchData.getType());
        }

        /**
         * The search plugin is looked up on each report rather than stored. Types not listed leave
         * the category empty, and the event is still sent with that empty category.
         */
        private void reportSuggestionEvent(int suggestionType) {
            ILockScreenPlugin plugin  = PluginsController.getDefaultInstance().getSearchPlugin();
            String category = "";
            // suggestion type values as reported by the Yahoo SDK
            switch (suggestionType) {
                case 2:
                    category = "SEARCH_DEFAULT";
                    break;
                case 1:
                    category = "SEARCH_SUGGEST";
                    break;
                case 5:
                    category = "SEARCH_TRENDING";
                    break;
                case 3:
                    category = "SEARCH_APPS";
                    break;
                case 4:
                    category = "SEARCH_CONTACTS";
                    break;
                case 6:
                    category = "LOCAL_HISTORY";
                    break;
                case 7:
                    category = "CLEAR_LOCAL_HISTORY";
                    break;
                case 8:
                    category = "SHOW_ALL_HISTORY";
                    break;
            }
            GA.getInstance(getContext()).reportPluginSearch(plugin.getPluginId(),
                    SearchProviderEntity.ProviderName.YAHOO.toString(),
                    category,
                    "NA");
        }
    }
}
