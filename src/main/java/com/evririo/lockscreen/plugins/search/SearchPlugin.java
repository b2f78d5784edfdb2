/*
 * Provides the lock-screen search plugin, which has no carousel screen and one slider screen whose
 * unlock opens search. Both unlock paths and openStarterFromEntry go through launchSearchActivity,
 * which builds either the Yahoo SDK search intent or an intent for SearchActivity, depending on
 * the configured provider. It then adds the caller's extras and the from-entry flag and starts the
 * intent for a result from the plugin's activity. Each open is reported to GA with the entry name
 * or a fixed label.
 */
package com.evririo.lockscreen.plugins.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SearchSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.drawable.SwitchableDrawable;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

import java.util.Locale;
import java.util.Map;

public class SearchPlugin extends AbstractPlugin {

	/**
	 * Created on the first non-carousel request and then returned for every screen index.
	 */
	private AbstractAnimatedChild mChild = null;

	public static final String EXTRA_START_ANIMATION_OFFSET_X = "start_animation_offset_x";
	public static final String EXTRA_START_ANIMATION_OFFSET_Y = "start_animation_offset_y";
	public static final String EXTRA_FROM_SEARCH_ENTRY = "from_search_entry";
	/**
	 * Intent extra keys read by SearchActivity in onCreate.
	 */
	public static final String EXTRA_SEARCH_PROVIDER = "search_provider";

	public SearchPlugin(Context context) {
		super(context, createSliderIconFromPreloadedDrawables(context, R.string.drawable_icon_search,
				R.drawable.icon_search));
	}

	@Override
	public void update(int screenIndex, boolean onIntervalUpdate) {
		// Do nothing
	}

	@Override
    public int getId() {
        return 0;
    }

    @Override
	public AbstractAnimatedChild getChild(int screenIndex, LockerActivity.PluginViewType pluginViewType) {
		// The carousel view gets no child, matching getScreenCount returning 0 for it.
		if (pluginViewType == LockerActivity.PluginViewType.Carousel) {
			return null;
		}
		if (mChild == null) {
			mChild = new PluginSliderChild(getContext(), false);
		}
		return mChild;
	}

	@Override
	public INotification getNotification(int screenIndex) {
		return null;
	}

	@Override
	public void unlock(int screenIndex) {
		unlock(screenIndex, null);
	}

	@Override
	public void unlock(int screenIndex, @Nullable Map<String, String> extras) {
        launchSearchActivity(screenIndex, extras, false);
		GA.getInstance(getContext()).reportPluginOpenWithExtra(getPluginId(), "Search_ Starter");
	}

	public void openStarterFromEntry(String entryName) {
		launchSearchActivity(0, null, true);
		GA.getInstance(getContext()).reportPluginOpenWithExtra(getPluginId(), entryName);
	}

	/**
	 * mFromEntry is true only from openStarterFromEntry; screenIndex is not used in this method.
	 */
	private void launchSearchActivity(int screenIndex, Map<String,String> extras, boolean mFromEntry) {
        SearchProviderEntity entity = SearchProviders.getProviderEntity(getContext());
        Intent intent;
        // Only the Yahoo provider uses the SDK search screen; every other provider opens
        // SearchActivity with the provider entity as an extra.
        if(entity.getProviderName() == SearchProviderEntity.ProviderName.YAHOO) {
            // builder preparing the Yahoo search intent
            YahooSearchActivity.YahooSearchIntentBuilder yahooSearchIntentBuilder =
                    new YahooSearchActivity.YahooSearchIntentBuilder();

            // customize predefined header view
            yahooSearchIntentBuilder.setCustomHeader(R.layout.yahoo_search_box_layout);

            // display contacts and installed apps at the top of the suggestion list
            yahooSearchIntentBuilder.showContactSuggestions(true);
            yahooSearchIntentBuilder.showAppSuggestions(true);

            // customize the search assist
            yahooSearchIntentBuilder.setCustomSearchAssist(R.layout.yahoo_custom_search_assist_item);

            // detect the device locale
            Locale defaultDeviceLocale = Locale.getDefault();

            // Only a device locale of English with country US gets 3 history items; for example
            // en_GB or fr_US gets 100.
            if (defaultDeviceLocale.getLanguage().equalsIgnoreCase("en")
                    && defaultDeviceLocale.getCountry().equalsIgnoreCase("US")) {
                // customize search history to present the last three history items
                yahooSearchIntentBuilder.setNumberOfHistoryItems(3);
            } else {
                // customize search history to present the last 100 history items
                yahooSearchIntentBuilder.setNumberOfHistoryItems(100);
            }

            com.yahoo.mobile.client.share.search.settings.LocationSettings.getInstance().requestLocationUpdates();
            intent = yahooSearchIntentBuilder.buildIntent(mContext);
        } else {
            intent = new Intent(getContext(), SearchActivity.class);
            intent.putExtra(EXTRA_SEARCH_PROVIDER, entity);
        }

		if (extras != null) {
			for (String key : extras.keySet()) {
                // Each value is parsed as an integer, so the offset keys arrive as ints for
                // SearchActivity's getInt, and a non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                intent.putExtra(key, Integer.valueOf(extras.get(key)));
            }
		}
		// Put after the caller's extras, so this value replaces any extra with the same key.
		intent.putExtra(SearchPlugin.EXTRA_FROM_SEARCH_ENTRY, mFromEntry);

		Activity activity = getActivity();
		// Without a current activity, nothing is launched.
		if (activity != null) {
			activity.startActivityForResult(intent, 1769);
		}
	}
	
	@Override
	public int getScreenCount(LockerActivity.PluginViewType pluginViewType) {
		// Zero screens in the carousel and one everywhere else.
		return pluginViewType == LockerActivity.PluginViewType.Carousel ? 0 : 1;
	}

	@Override
	public String getScreenInfo(int screenIndex) {
		return null;
	}

	@Override
	public String getName() {
		return getContext().getResources().getString(R.string.search_title_default_value);
	}

	@Override
	public String getDescription() {
		return getContext().getResources().getString(R.string.search_desc_default_value);
	}

	@Override
    public boolean isAllowedByDefault() {
        return true;
    }

	@Override
	public Intent getSettingsIntent() {
		return null;
	}

	@Override
	public void onSlide(int index) {
		// Currently not required
	}

	@Override
	public SliderChild getSliderChild(Context context, int screenHeigth, int screenWidth) {
		SearchSliderChild child = new SearchSliderChild(context, this.getIconForSlider(), getSliderColor(),
				screenHeigth, screenWidth);
		child.setPlugin(this);
		return child;
	}

	@NonNull
	@WorkerThread
	public Drawable getExpandedSliderIcon() {
		// Switches the slider icon to its selected state and returns the drawable for that state,
		// which SearchActivity shows as its search icon.
		SwitchableDrawable drawable = getIconForSlider();
		drawable.selectDrawable(true);
		return drawable.getCurrentDrawable();
	}

	@Override
	public String getScreenDescription(int screenIndex) {
		return "Search Screen Desc";
	}

    @NonNull
    @Override
    public Drawable getDefaultSettingsIcon() {
        return PreloadedDrawables.getDrawable(getContext().getResources()
                .getString(R.string.drawable_search_icon_my));
    }

    @Override
    public String getPluginEnabledKeyByPackage() {
        // Package.toString() begins with "package ", so the key reads like
        // "enable_package_com.evririo.lockscreen.plugins.search".
        return "enable_" + getClass().getPackage().toString().replace(" ", "_").toLowerCase();
    }
}
