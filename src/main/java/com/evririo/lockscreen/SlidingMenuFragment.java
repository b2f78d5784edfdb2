/*
 * Shows the customization menu list inside a sliding menu, together with a native ad slot at its
 * bottom. The list is built in onActivityCreated from two parallel resource arrays, and
 * refreshList runs that step again to rebuild it. Each time the menu is shown, the ad is reloaded,
 * the list is refreshed if needed, and analytics and the host MenuListener are notified. The list
 * is refreshed either when a preference whose key starts with "pkg_" has changed or when a set
 * number of opens has been reached. When the menu closes, or the fragment pauses while the menu is
 * open, the ad is released.
 */
package com.evririo.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.ads.AbstractNativeAd;
import com.evririo.lockscreen.ads.NativeAdsRepository;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.plugins.search.persistent.SearchPersistence;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.demo.DemoDecoratable;
import com.evririo.lockscreen.ui.demo.DemoDecorator;
import com.evririo.lockscreen.ui.demo.DemoDecoratorCreator;
import com.evririo.lockscreen.ui.slidingmenu.SlidingMenu;
import com.evririo.lockscreen.ui.utils.SystemUiImmersiveMode;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.start.server.recommender.model.NativeAdsData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment handling the sliding menu list
 */
public class SlidingMenuFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AbstractNativeAd.NativeAdListener, SlidingMenu.OnMenuOpenListener, SlidingMenu.OnMenuCloseListener {

	
    private static final String TAG = SlidingMenuFragment.class.getSimpleName();
       
    public static interface MenuListener{
    	public void onMenuChanged();    	
    }
    
    private RelativeLayout adContainer;
    
    /**
     * Static, so the number of opens that forces a list refresh is shared by all instances of this
     * fragment.
     */
    protected static int themePromotionOpenFreq;

	private SharedPreferences mPreferences;
	
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Starts true so the first time the menu is shown, the list is always refreshed.
     */
    private AtomicBoolean updateRequired = new AtomicBoolean(true);

    private MenuListener menuListener = null;
    
    /**
     * Set when the menu is shown so that onPause can run the close logic if the menu was not
     * closed first.
     */
    private boolean pendingRefresh = false;
    
	private NativeAdsRepository nativeAdManager;

	private AbstractNativeAd currentNativeAd;

	public SlidingMenuFragment() {
		super();
		nativeAdManager = new NativeAdsRepository();
	}
    	    	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);        
        
        try {
        	// The host activity has to implement MenuListener; any other activity makes attaching
        	// fail at once.
        	menuListener = (MenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IMenuListListener");
        }
    }
   
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
        final View view = inflater.inflate(R.layout.sliding_menu, container, false);
        
        setupDemoDecorator(view);
        
        adContainer = (RelativeLayout) view.findViewById(R.id.settings_ad);
        
        
        if(AppUtils.isConfigFlagEnabled()){
        	// 0xFFFFFF has a zero alpha byte, so the background is fully transparent.
        	view.setBackgroundColor(0xFFFFFF);
        }
        if (SystemUiImmersiveMode.isImmersiveSupported()) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // keep the content clear of the status bar
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    return insets;
                }
            });
        }
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Titles and icon names are matched by index, so the icon array must be at least as long
        // as the title array.
        String[] titles = getResources().getStringArray(R.array.customization_prefs_labels);
        String[] iconNames = getResources().getStringArray(R.array.customization_prefs_icons);
        List data = new ArrayList<>();
        final int count = titles.length;
        for (int i = 0; i < count; i++){
        	// Hidden items are skipped, so later items move up and list positions no longer match
        	// the array indexes.
        	if(isMenuItemVisible(i)){
        		Pair pair=Pair.create(titles[i],PreloadedDrawables.getBitmapResolver(iconNames[i]));
        		data.add(pair);
        	}  	
        }
        PersonalCustomizationAdapter adapter = new PersonalCustomizationAdapter(getActivity(), data);
        adapter.refreshMenuLabels();
        setListAdapter(adapter);
        
    	mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	mPreferences.registerOnSharedPreferenceChangeListener(this);
        // Read on every rebuild; the default comes from an integer resource.
        themePromotionOpenFreq = mPreferences.getInt("theme_promotion_menu_open_freq", getResources().getInteger(R.integer.number_of_menu_open_to_reload_themes));        
    }
    
    private boolean isMenuItemVisible(int i){
    	boolean retVal = true;
    	
    	// Only indexes 3 and 4 can be hidden; every other item is always shown.
    	switch(i){
    	case 3:
    		retVal = !Application.getInstance().getSettings().flags.hideMenuItem.get();
    		break;
    	case 4: //Search
    		retVal = SearchPersistence.isSearchEnabled(getActivity().getApplicationContext());
    		break;
    	}
    	
    	return retVal;
    }
    
    private void trackPromotion(){
    	String name = mPreferences.getString("SlidingMenuDynamicOption_general_setter_name", "");
    	boolean active  = Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.SLIDING_MENU_PROMOTION);
    	// An impression is reported only when a promotion name is stored and that monetization
    	// asset is enabled.
    	if(!TextUtils.isEmpty(name) && active){
    		mPreferences.getString("SlidingMenuDynamicOption_action_url_key", "");
    		GA.getInstance(getActivity()).reportBannerImpression(name, "");
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	PersonalCustomizationAdapter adapter = (PersonalCustomizationAdapter) getListAdapter();
    	if (adapter != null) {
    		adapter.onStop();
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Logger.d(TAG, "SlidingMenuListFragment.onDestroy() is called");
    	PersonalCustomizationAdapter adapter = (PersonalCustomizationAdapter) getListAdapter();
    	if (adapter != null) {
    		adapter.unregisterPrefsListener();
    	}
    	if (mPreferences != null) {
    		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    	}
    	destroyNativeAd();
    }

    @Override
    public void onStart() {
        super.onStart();
        PersonalCustomizationAdapter adapter = (PersonalCustomizationAdapter) getListAdapter();
        if (adapter != null) {
        	adapter.onStart();
        }
    }
    
	@Override
	public void onOpen() {		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Treats a pause while the menu is open as a close, so the ad is released and the close is
		// reported once.
		if(pendingRefresh){
			onMenuClosed();
			pendingRefresh = false;
		}
	}
	
	@Override
	public void onMenuShown() {
		loadNativeAd();		
		
		pendingRefresh = true;
		// Counts opens since the last refresh. With a frequency of 5, a refresh resets the count
		// to 1, and the fourth open after that reaches 5 and forces the next refresh. Because this
		// is an equality test, a count already above a newly lowered frequency no longer forces a
		// refresh, and only updateRequired will refresh and reset it.
		boolean forceUpdate = openCount.addAndGet(1) == themePromotionOpenFreq;
		
		if (updateRequired.compareAndSet(true, false) || forceUpdate) {
			openCount.set(1);
			Logger.d(TAG, "updateSettingsList");
			refreshList();
		}
		GA.getInstance(getActivity()).reportPluginSettingsOpened();
		trackPromotion();
		menuListener.onMenuChanged();
	}	

	/**
	 * Replaces any current ad with a new one sized to the container's height: Big if it fits, else
	 * Small, else none.
	 */
	private void loadNativeAd() {
		if(isAssetEnabled(MonetizationAsset.INLINE_NATIVE_AD)){
			NativeAdsData data = nativeAdManager.getConfiguration("com.evririo.lockscreen.slidingmenu");
			
			if (data.isEnabled()){
				// Both thresholds stay 0 for ad types other than ADMOB, so those always get the
				// Big size.
				int bigSize = 0;
	    		int smallSize =0;
	    		int adContainerViewHeight = adContainer.getHeight();
	    		
	    		if(data.getAdType().equals(AdTypes.ADMOB)){
	    			smallSize = (int) getResources().getDimension(R.dimen.native_ad_small_app_layout_height);
		    		bigSize = (int) getResources().getDimension(R.dimen.native_ad_big_layout_height);
	    		}
	    		
	    		// The error count is carried over from the old ad to the new one, because the old
	    		// one is destroyed below.
	    		int savedErrorCount = 0;
	    		if (currentNativeAd != null) {
	    			savedErrorCount = currentNativeAd.getErrorCount();
	    		}
	    		adContainer.removeAllViews();
	    		destroyNativeAd();
				if (adContainerViewHeight >= bigSize){
					currentNativeAd = AbstractNativeAd.create(getContext(), data, AbstractNativeAd.NativeAdSize.Big, adContainer, this);
					currentNativeAd.setTag("NativeAd_big");
					
				}else if(adContainerViewHeight >= smallSize){
					currentNativeAd = AbstractNativeAd.create(getContext(), data, AbstractNativeAd.NativeAdSize.Small, adContainer, this);
				}
				
				// the container may be too small for any ad size
				if (currentNativeAd != null) {
					currentNativeAd.setErrorCount(savedErrorCount);
					currentNativeAd.loadAd();
				}
			}
		}
	}
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (TextUtils.isEmpty(key)) {
            Logger.d(TAG, "onSharedPreferenceChanged key is empty or null");
        } else if (key.regionMatches(true, 0, "pkg_", 0, 4)) {
            Logger.d(TAG, "isThemeLayoutForced.set(true)");
            updateRequired.set(true);
        }else if(key.equalsIgnoreCase("theme_promotion_menu_open_freq")){
        	themePromotionOpenFreq = prefs.getInt("theme_promotion_menu_open_freq", themePromotionOpenFreq);
        }
    }

	public void onMenuClosed() {
		destroyNativeAd();
		GA.getInstance(getActivity()).reportPluginSettingsClosed();
		menuListener.onMenuChanged();
	}

	/**
	 * An ad that has not finished loading is reported as failed before it is detached and
	 * destroyed; clearing the field makes later calls do nothing.
	 */
	private void destroyNativeAd() {
		 if (currentNativeAd != null) {
			 if(!currentNativeAd.isLoaded()){
				 currentNativeAd.onRequestFailed();
			 }
			 currentNativeAd.onDetach();
			 currentNativeAd.destroy();
			 currentNativeAd = null;
		 }
	}
	
	private boolean isAssetEnabled(MonetizationAsset asset){
		return Application.getInstance().getSuspendMonetization().isMonetizationEnabled(asset);
	}
	
	public void refreshList() {
		// Builds a new adapter and registers the preference listener again by running the creation
		// step once more.
		onActivityCreated(null);
		PersonalCustomizationAdapter adapter = (PersonalCustomizationAdapter) getListAdapter();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAdReady() {
		// An ad that is ready while no ad is current has already been released, so its views are
		// cleared.
		if(currentNativeAd == null){
			adContainer.removeAllViews();
		}
	}

	@Override
	public void onError(int error) {
		//nothing to do
	}

	@Override
	public void onAdDismissed() {
		// Reloads only while the ad slot is on screen.
		if(adContainer.isShown()){
			loadNativeAd();
		}
	}
	
	private void setupDemoDecorator(final View view){
		final ViewGroup listLayout = (RelativeLayout) view.findViewById(R.id.list_fragment_layout);
		boolean demoVersion = getResources().getBoolean(R.bool.is_demo_version);
		
		// In demo builds, the decorator's views are added to the list layout, not to the
		// activity's own root.
		if(demoVersion){
			DemoDecorator demoDecorator = new DemoDecorator(
				    new DemoDecoratable() {
				        @Override
				        public void addDecorView(final View demoView,
				                ViewGroup.MarginLayoutParams mlp) {
				            listLayout.addView(demoView, mlp);
				        }
				    }, getContext());
			demoDecorator.attach(getActivity(),  DemoDecoratorCreator.DECORATOR_TYPE.ACTIVITY_DECORATOR);
		}
	}
}
