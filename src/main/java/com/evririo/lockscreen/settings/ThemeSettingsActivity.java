/*
 * Lists installed themes plus any extra themes, and lets the user activate one, search the store
 * for it, or act on it with a long press. A tap on an enabled theme whose package differs from the
 * current theme opens a store search and closes the screen; any other tap activates the theme. A
 * long press shows a dialog limited to the DELETE capability and remembers the theme's package in
 * mPackageName, which onActivityResult uses to drop the theme once that package is gone. The
 * load-more button checks data access, then opens either a store intent from
 * getLoadMoreThemesIntent or a web page with identity parameters built in the background.
 */
package com.evririo.lockscreen.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.theme.SlimThemeCapability;
import com.evririo.lockscreen.theme.Theme;
import com.evririo.lockscreen.theme.ThemeListAdapter;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.ui.DimmerHost;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.common.collect.Lists;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.brilerex.plugin.MainWebViewActivity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ThemeSettingsActivity extends DimmerHost {

	private static final String TAG = ThemeSettingsActivity.class.getSimpleName();

	private ListView themeListView;
	/**
	 * Package of the theme last offered for deletion; showThemeActions sets it, and
	 * onActivityResult reads it and resets it to "".
	 */
	private String mPackageName;

	/**
	 * Returning showThemeActions' result means a long press on a theme with no capabilities is not
	 * consumed.
	 */
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final Theme theme = (Theme) themeListView.getAdapter().getItem(position);
			return showThemeActions(theme);
		}
	};

	/**
	 * Records where the load-more flow started; its extra is sent only on the alternate intent
	 * built by getLoadMoreThemesIntent.
	 */
	public enum From {
		SETTINGS_ACTIVITY {
			@Override
			public String getExtra() {
				return "StartLoadMore";
			}
		},
		SLIDING_MENU {
			@Override
			public String getExtra() {
				return "StartMoreThemes";
			}
		};

		public abstract String getExtra();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.settings.ThemeSettingsActivity");
		super.onCreate(savedInstanceState);
		// hide status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(R.string.theme_setting_title);
		setContentView(R.layout.setting_theme_layout);
		final GA analytics = GA.getInstance(getApplicationContext());
		analytics.reportThemeSettingsOpen();
		((Button) findViewById(R.id.load_more_themes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                ConnectivityStateReceiver connectivityStateReceiver = ConnectivityStateReceiver.getInstance();
                // Without data access the user only gets a toast, and neither the store nor the
                // web page is opened.
                if (connectivityStateReceiver.isDataAllowed()) {
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Boolean.valueOf returns true only for the text "true", ignoring case, so any
				// other stored or default string means false.
				final Boolean useGooglePlay = Boolean.valueOf(defaultSharedPreferences.getString("marketUseGoogle",
						getResources().getString(R.string.config_customization_MARKET_USE_GOOGLEPLAY)));

				// shouldUseMarket chooses between the store intent path and the web page path.
				if (AppUtils.shouldUseMarket(getApplicationContext(), "com.evririo.lockscreen.theme", useGooglePlay)) {
					launchLoadMoreThemes();
				} else {
					openMoreThemesInWeb(analytics);
				}
                } else {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_state_no_network), Toast.LENGTH_SHORT).show();
                }
			}
		});
		themeListView = (ListView) findViewById(R.id.settings_theme_list);
		themeListView.setItemsCanFocus(false);
		reloadThemeList();
	}

	private void openMoreThemesInWeb(final GA analytics) {
		analytics.reportThemeLoadMore();

		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		// Identity parameters are fetched off the main thread, while building the URI and starting
		// the activity happen in onPostExecute on the main thread.
		ExecutorsController.INSTANCE.executeTask(new AsyncTask<Void, Object, List<NameValuePair>>() {
			@Override
			protected List<NameValuePair> doInBackground(final Void... params) {
				// Opt-out yields null, which leaves the configured search URI with no added
				// parameters.
				final List<NameValuePair> transportParams = IdentityManager.getInstance().getOptOut() == Boolean.TRUE ? null
						: IdentityManager.getInstance().getTransportParams();
				return transportParams;
			}

			@Override
			protected void onPostExecute(final List<NameValuePair> searchParams) {
				super.onPostExecute(searchParams);
				String searchUri = getApplicationContext().getResources().getString(R.string.config_customization_MARKET_SEARCH_URI_FORMAT);
				// With parameters, the URI gets the common params, then each name-value pair, then
				// the theme and version params; without them, the raw format string from resources
				// is opened as is.
				if (searchParams != null) {
					final Uri.Builder uriBuilder = Uri.parse(AppUtils.appendCommonParams(getApplicationContext(), searchUri)).buildUpon();
					for (final NameValuePair param : searchParams) {
						uriBuilder.appendQueryParameter(param.getName(), param.getValue());
					}
					// The trailing '&' is added before appendThemeParams appends further parameters.
					searchUri = AppUtils.appendVersionParams(AppUtils.appendThemeParams(getApplicationContext(),
									uriBuilder.build().toString() + '&'));
				}
				intent.setData(Uri.parse(searchUri));
				// The VIEW intent is wrapped by MainWebViewActivity.buildLaunchIntent, and the
				// wrapped intent is the one started.
				final Intent marketIntent = MainWebViewActivity.buildLaunchIntent(intent, false, getApplicationContext());
				startActivity(marketIntent);
			}
		}, new Void[0]);
	}

	private void launchLoadMoreThemes() {
		// SETTINGS_ACTIVITY marks this entry point, and startIntentSafely starts the resulting
		// intent.
		AppUtils.startIntentSafely(this, getLoadMoreThemesIntent(this, From.SETTINGS_ACTIVITY));
	}

	@Override
	public void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.settings.ThemeSettingsActivity");
		super.onResume();
		// Themes are refreshed before the list is rebuilt, so installs or removals made while the
		// user was away show up.
		Application.getInstance().getThemeManager().refreshThemes();
		reloadThemeList();
	}

	@Override
	protected void onActivityResult(final int request, final int result, final Intent data) {
		super.onActivityResult(request, result, data);
		// the theme's package is no longer installed, so drop the theme
		if (request == 100
				&& !isPackageInstalled(mPackageName, this)) {
			final ThemeSetter theme = new ThemeSetter();
			theme.setName(mPackageName);

			final ThemeManager themeManager = Application.getInstance().getThemeManager();
			themeManager.removeTheme(theme);
			reloadThemeList();
			// If the removed theme was the selected one, the current locker activity, when there
			// is one, drops its dynamic background.
			if (themeManager.getSelectedThemeName().equals(mPackageName)) {
				final LockerActivity activity2 = LockerActivity.getCurrentActivity();
				if (activity2 != null) {
					activity2.removeDynamicBackground();
				}
			}
		}
		// Reset after every result, so a later result with no new long press finds an empty name,
		// which isPackageInstalled treats as installed, and nothing is removed.
		mPackageName = "";
	}

	private boolean isPackageInstalled(final String packagename, final Context context) {
		// Null or empty names skip the lookup and count as installed, so onActivityResult removes
		// nothing when no package was remembered.
		if (!TextUtils.isEmpty(packagename)) {
			final PackageManager pm = context.getPackageManager();
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// and that is the only case that returns false.
				pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			} catch (final PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.settings.ThemeSettingsActivity");
		super.onStart();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * applies the new list of themes to the list adapter
	 */
	public void reloadThemeList() {
		final ThemeManager tm = Application.getInstance().getThemeManager();
		// Copying into a new list lets extra themes be appended without touching the collection
		// the manager returned.
		List<Theme> themes = Lists.newArrayList(tm.getInstalledThemes());
		if (ThemeManager.hasExtraThemes(this)) {
			themes.addAll(ThemeManager.getExtraThemes(this));
		}
		populateList(themes, tm);
	}

	private void populateList(final List<Theme> themes, final ThemeManager themeManager) {
		// A new adapter is built on each reload, and the click listener below reads themes from
		// that adapter.
		final ThemeListAdapter adapter = new ThemeListAdapter(this, themes, themeManager);
		themeListView.setAdapter(adapter);

		themeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Theme theme = adapter.getItem(position);
				final String packageName = theme.getPackageName();
				// The package comparison ignores case; for example, an enabled theme other than
				// the current one triggers a store search and closes, while the current theme or a
				// disabled one is activated.
				if (theme.isEnabled() && !packageName.equalsIgnoreCase(themeManager.getCurrentTheme().getPackageName())) {
					openPlayStoreSearch(packageName);
					finish();
				} else {
					theme.activate(ThemeSettingsActivity.this);
				}
			}
		});
		themeListView.setOnItemLongClickListener(itemLongClickListener);
	}

	/**
	 * shows the actions available for the selected theme
	 *
	 * @param theme
	 *            selected theme
	 * @return true if actions were shown
	 */
	public boolean showThemeActions(final Theme theme) {
		boolean showAction = false;
		final ArrayList<String> items = new ArrayList<String>();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(theme.getLabel());

		final List<SlimThemeCapability> handlersList = Lists.newArrayList();
		final EnumSet<SlimThemeCapability> capabilities = theme.getCapabilities();
		if (!capabilities.isEmpty()) {
			// Only DELETE passes this filter, so the dialog lists at most one item; a non-empty
			// capability set without DELETE still shows the titled dialog, with no items.
			for (SlimThemeCapability cap : SlimThemeCapability.values()) {
				if (capabilities.contains(cap) && cap.equals(SlimThemeCapability.DELETE)) {
					handlersList.add(cap);
					items.add(getString(cap.resId));
				}
			}

			final int size = items.size();
			final CharSequence[] itemsCS = items.toArray(new CharSequence[size]);
			builder.setItems(itemsCS, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					assert item < handlersList.size();
					// handlersList and items are filled in the same order, so the clicked index
					// maps to the capability whose label was shown.
					handlersList.get(item).handleAction(theme, ThemeSettingsActivity.this);
				}
			});
			(builder.create()).show();
			showAction = true;
            // Remembered so onActivityResult can check whether this package has since been
            // uninstalled.
            mPackageName = theme.getPackageName();
		}
		return showAction;
	}

	private void openPlayStoreSearch(final String packageName) {
		AppUtils.searchInPlayStore(this, buildPlayQuery(packageName));
	}

	private String buildPlayQuery(final String packageName) {
		// The package name is put into the resource format string to build the store search query.
		return String.format(getString(R.string.virtual_theme_gp_query_string), packageName);
	}

    public static Intent getLoadMoreThemesIntent(Context applicationContext, From from) {
        String methodDefault = applicationContext.getString(R.string.load_more_method_default);
        String methodGionee = applicationContext.getString(R.string.load_more_method_gionee);
        Intent intent;
        // The stored method is compared with two resource strings; any other value logs an error
        // and falls back to the store search intent.
        String method = Application.getInstance().getSettings().iconCache.loadMoreMethod.get();
        if (method.equals(methodDefault)) {
            intent = AppUtils.getSearchInMarketIntent2(applicationContext, "com.evririo.lockscreen.theme");
        } else if (method.equals(methodGionee)) {
            intent = new Intent();
            intent.setComponent(new ComponentName("gn.oversea.onlinewallpaper", "gn.oversea.onlinewallpaper.activities.StartListActivity"));
            intent.setAction("com.gionee.onlinewallpaper.SHOW_START_ACTIVITY");
            intent.putExtra("from", from.getExtra());
            ResolveInfo activity = applicationContext.getPackageManager().resolveActivity(intent, 0);
            // When no activity resolves for the explicit component, the method falls back to the
            // store search intent.
            if (activity == null) {
                Logger.w(TAG, "getLoadMoreThemesIntent - unresolved:" + intent);
                intent = AppUtils.getSearchInMarketIntent2(applicationContext, "com.evririo.lockscreen.theme");
            }
        } else {
            Logger.e(TAG, "getLoadMoreThemesIntent - unknown method: " + method);
            intent = AppUtils.getSearchInMarketIntent2(applicationContext, "com.evririo.lockscreen.theme");
        }
        // NEW_TASK lets the intent start when the caller passes an application context rather than
        // an activity, and NO_HISTORY keeps the launched activity out of the back stack once the
        // user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }
}
