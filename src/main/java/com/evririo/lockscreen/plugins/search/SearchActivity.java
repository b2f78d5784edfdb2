/*
 * Runs a search screen made of an edit box, clear and voice buttons, and one fragment area that
 * switches between a suggestions fragment and a results fragment. Typing is debounced through a
 * Handler: each text change cancels the pending message and schedules a suggestions search 500 ms
 * later, unless the text equals currentQuery. A query submitted by the Enter or search key, by the
 * icon, or by voice sets currentQuery, writes it into the box, shows the results fragment, records
 * it in SearchDatabase and hides the keyboard. As the SearchHost, the activity gives fragments the
 * provider, the query and the suggestions controller. finish() only starts SearchAnimator's
 * slide-out, and the activity actually closes in onCollapse.
 */
package com.evririo.lockscreen.plugins.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.evririo.lockscreen.base.BaseFragmentActivity;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.search.persistent.SearchDatabase;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.plugins.search.suggestions.SuggestionController;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.SystemUiImmersiveMode;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing search bar and suggestion lists.
 */
public class SearchActivity extends BaseFragmentActivity implements Handler.Callback, View.OnClickListener, SearchHost,
		SearchAnimator.AnimatorCallback, LanguageReceiver.LanguagesCallback {

	private EditText searchEditText;
	private View clearTextButton;
	private View voiceSearchButton;

	/**
	 * query that was entered or autocompleted
	 */
	private String currentQuery;
	/**
	 * contains fragment showing suggestions lists
	 */
	private SuggestionsFragment suggestionsFragment;
	/**
	 * contains last query results fragment
	 */
	private ResultsFragment resultsFragment;
	/**
	 * animation helper
	 */
	private SearchAnimator animationHelper;

	/**
	 * search plugin owning this activity
	 */
	private SearchPlugin searchPlugin;

	/**
	 * X offset of main views from their final position.
	 * used to play the click animation.
	 */
	private int animationOffsetX;

	/**
	 * Y offset of main views from their final position.
	 * used to play the click animation.
	 */
	private int animationOffsetY;

	/**
	 * Created in onCreate with this activity as its callback, so every delayed step (suggestion
	 * search, voice submit, keyboard show) runs in handleMessage on the thread that created it.
	 */
	private Handler mHandler;

    /**
     * Read from the launching intent's EXTRA_SEARCH_PROVIDER extra, and stays null when the intent
     * carries no extras.
     */
    private SearchProviderEntity searchProvider;

	/**
	 * Passed to the entry animation, and true when SearchPlugin launched the screen from
	 * openStarterFromEntry.
	 */
	private boolean fromSearchEntry;

    private SuggestionController suggestionsManager;

	/**
	 * Must be set to true before {@link #onResume()} to play entry animation.
	 */
	private boolean pendingStartAnimation = true;

	/**
	 * When false, the next request to show the keyboard is skipped.
	 */
	private boolean keyboardShowEnabled = true;

	/**
	 * Input source is the way by which a query came.
	 */
	private String inputSource = "Native";

	/**
	 * Whether the next text change is reported as typing.
	 */
	private boolean reportTyping = true;


	/**
	 * Filled either from the stored preference or later by onLanguagesReceived; while it is null,
	 * the speech intent carries no EXTRA_LANGUAGE.
	 */
	private String voiceLanguage;

	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean eventHandled = false;
			// Only the key-up event submits, so one press searches once, and the key-down event
			// returns false and keeps its default handling.
			if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchTypedText();
					eventHandled = true;
				}
			}
			return eventHandled;
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only leading whitespace is stripped: "  news " becomes "news ", and an all-space
			// text becomes empty, which shows the voice button instead of the clear button.
			String text = s.toString().replaceAll("^\\s+", "");
			if (text.length() == 0) {
				clearTextButton.setVisibility(View.GONE);
				voiceSearchButton.setVisibility(View.VISIBLE);
			} else {
				clearTextButton.setVisibility(View.VISIBLE);
				voiceSearchButton.setVisibility(View.GONE);
			}
			// Cancelling the earlier message debounces typing, so typing "abc" quickly runs a
			// single search for "abc" 500 ms after the last change.
			mHandler.removeMessages(MSG_SEARCH_TEXT_CHANGED);
			// Text equal to currentQuery schedules no search; submitQuery and setQueryHint use
			// this to set text in the box without a suggestions refresh.
			if (currentQuery == null || !currentQuery.equals(text)) {
				Message msg = mHandler.obtainMessage(MSG_SEARCH_TEXT_CHANGED, text);
				mHandler.sendMessageDelayed(msg, REFRESH_SEARCH_DELAY_MILLIS);
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
            // One-shot flag: it is reset to true in onResume and showSuggestions and cleared after
            // the first report, and submitQuery and voice submission clear it before setting text
            // themselves.
            if (reportTyping) {
				GA.getInstance(getApplicationContext()).reportTyping(SearchPlugin.class.getCanonicalName(), searchProvider.getName(), "Typing");
                reportTyping = false;
            }
		}
	};

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focusing the box while results are shown switches back to the suggestions fragment.
			if (hasFocus && !(getVisibleFragment() instanceof SuggestionsFragment)) {
				showSuggestions();
			}
		}
	};

    private View.OnClickListener searchIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			searchTypedText();
		}
	};

	/**
	 * Message codes handled in handleMessage.
	 */
	private static final int MSG_SEARCH_TEXT_CHANGED = 1;
	private static final int MSG_SUBMIT_VOICE_QUERY = 2;
	private static final int MSG_DELAYED_SHOW_KEYBOARD = 3;

	private View mainContainer;


	/**
	 * Request code matched in onActivityResult for the speech recognizer result.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
	private static final long REFRESH_SEARCH_DELAY_MILLIS = 500;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(getClass().getCanonicalName());
		mHandler = new Handler(this);
        searchPlugin = PluginsController.getDefaultInstance().getSearchPlugin();
		// With no extras, the offsets stay 0, fromSearchEntry stays false and searchProvider stays
		// null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			animationOffsetX = extras.getInt(SearchPlugin.EXTRA_START_ANIMATION_OFFSET_X, 0);
			animationOffsetY = extras.getInt(SearchPlugin.EXTRA_START_ANIMATION_OFFSET_Y, 0);
			fromSearchEntry = extras.getBoolean(SearchPlugin.EXTRA_FROM_SEARCH_ENTRY, false);
			searchProvider = extras.getParcelable(SearchPlugin.EXTRA_SEARCH_PROVIDER);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_starter_layout);

        clearTextButton = findViewById(R.id.clear_text_btn);
        clearTextButton.setOnClickListener(this);

		voiceSearchButton = findViewById(R.id.voice_search_btn);
        voiceSearchButton.setOnClickListener(this);
		// The voice button starts hidden when the device has no speech recognizer.
		voiceSearchButton.setVisibility(AppUtils.canRecognizeSpeech(this)?View.VISIBLE:View.GONE);

		searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchEditText.setOnKeyListener(keyListener);
		searchEditText.addTextChangedListener(mTextWatcher);
		searchEditText.setOnFocusChangeListener(focusListener);

		// The controller exists before the first fragment is attached; search(null) asks for the
		// initial page with no query.
		suggestionsManager = new SuggestionController(this, this);
		suggestionsManager.search(null);
		showSuggestions(); // initial page

		mainContainer = findViewById(R.id.search_starter_main_container);
		ImageView iconView = (ImageView) findViewById(R.id.search_icon);
		iconView.setOnClickListener(searchIconClickListener);
		iconView.setImageDrawable(searchPlugin.getExpandedSliderIcon());

		// This activity is the animator's callback and receives onExpand when the entry animation
		// opens and onCollapse when the slide-out ends.
		animationHelper = new SearchAnimator(getApplicationContext(), mainContainer, iconView, this);

		// specify the requested language for voice search
		detectVoiceLanguage();

		SystemUiImmersiveMode.applyNavigationBarColor(getWindow());
	}

	/**
	 * A stored language preference wins; otherwise the language is found asynchronously through an
	 * ordered ACTION_GET_LANGUAGE_DETAILS broadcast whose final result reaches
	 * onLanguagesReceived.
	 */
	private void detectVoiceLanguage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String voiceLanguagePreference = prefs.getString(
				getString(R.string.voice_recognition_language_settings_key), null);

		if (voiceLanguagePreference != null) {
			voiceLanguage = voiceLanguagePreference;
		} else {
			LanguageReceiver languageReceiver = new LanguageReceiver();
			languageReceiver.setCallback(this);
			Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
			boolean containsQuickSearchBox = false;
			// If the package whose name is matched here is installed, the broadcast is limited to
			// that package; otherwise it goes to any receiver.
			for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
				if(info.packageName.contains("com.google.android.googlequicksearchbox")) {
					Logger.d(getClass().getSimpleName(), info.packageName + ", " + info.versionName);
					containsQuickSearchBox = true;
					detailsIntent.setPackage("com.google.android.googlequicksearchbox");
				}
			}
			Logger.d(getClass().getSimpleName(), "Did You Find Google Quick Search Box " + containsQuickSearchBox);
			sendOrderedBroadcast(detailsIntent, null, languageReceiver, null,
					Activity.RESULT_OK, null, null);
		}
	}

	@Override
	public void onLanguagesReceived(List<String> languages, List<String> order) {
		// The device locale is turned into a dash-separated tag, so "en_US" becomes "en-US"; it is
		// used only if the recognizer listed it, otherwise the default language resource is used.
		String defaultLanguage = AppUtils.getLocale(getResources().getConfiguration()).toString().replaceAll("_", "-");
		if(languages != null && languages.contains(defaultLanguage)) {
			voiceLanguage = defaultLanguage;
		} else {
			voiceLanguage = getString(R.string.default_voice_search_language);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindow().getDecorView().requestLayout();
	}

	@Override
	public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(getClass().getCanonicalName());
		super.onStart();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The fullscreen flag is set or cleared on each start, so a change to the hide-status-bar
		// setting takes effect when the screen is shown again.
		boolean hideStatusBar = prefs.getBoolean(getString(R.string.setting_hide_status_bar), false);

		Window window = getWindow();
		if (hideStatusBar) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Paired with removeHolder in onStop, so the activity is registered with WebViewManager
		// only while it is started.
		WebViewManager.getInstance().addHolder(this);
	}

	@Override
	public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(getClass().getCanonicalName());
		super.onResume();
		// Lets the first keystroke after returning to the screen be reported again.
		reportTyping = true;
		// The entry animation plays on the first resume only, because the flag is cleared right
		// after it starts.
		if (pendingStartAnimation) {
			View iconHolder = findViewById(R.id.search_starter_search_box_container);
			View listHolder = findViewById(R.id.search_starter_fragment_container);
			animationHelper.startEntryAnimation(iconHolder, listHolder, animationOffsetX, animationOffsetY,
					fromSearchEntry);
			pendingStartAnimation = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		WebViewManager.getInstance().removeHolder(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending keyboard and suggestion messages are dropped so they do not reach views or the
		// controller after destruction.
		mHandler.removeMessages(MSG_DELAYED_SHOW_KEYBOARD);
		mHandler.removeMessages(MSG_SEARCH_TEXT_CHANGED);
		suggestionsManager.destroy();
	}

	@Override
	public SuggestionController getSuggestionsController() {
		return suggestionsManager;
	}

	@Override
	public SearchProviderEntity getProviderEntity() {
		return searchProvider;
	}

	@Override
	public String getQueryText() {
		return currentQuery;
	}

	@Override
	public void hideKeyboard() {
		// Besides hiding the soft keyboard, this clears focus from the box, so a later focus gain
		// brings back the suggestions fragment.
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		searchEditText.clearFocus();
	}

	@Override
	public void showKeyboard() {
		// Suppression is one-shot: the voice button sets the flag to false, the next call is
		// skipped, and the flag is set back to true for the call after it.
		if (keyboardShowEnabled) {
			mHandler.sendEmptyMessageDelayed(MSG_DELAYED_SHOW_KEYBOARD, 100);
		}
		keyboardShowEnabled = true;
	}

	@Override
	public ILockScreenPlugin getPlugin() {
		return searchPlugin;
	}

	public void showSuggestions() {
		// The suggestions fragment is created once and reused on every switch back.
		if (suggestionsFragment == null) {
			suggestionsFragment = new SuggestionsFragment();
		}
		attachFragment(suggestionsFragment);
		reportTyping = true;
	}

	@Override
	public void submitQuery(String text) {
		// A submit is ignored while the results fragment is already visible.
		if (!(getVisibleFragment() instanceof ResultsFragment)) {
			if (resultsFragment == null) {
				resultsFragment = new ResultsFragment();
			}

			// The results fragment shows currentQuery. It is set before setText, so the text
			// watcher schedules no suggestions search for this text.
			currentQuery = text;
			// avoid resetting focus
			if (!searchEditText.getText().toString().equals(text)) {
                // typing is not reported for text set here
                reportTyping = false;
				searchEditText.clearFocus();
				searchEditText.setText(text);
			}
			attachFragment(resultsFragment);
			// Each submitted query is stored in the search history.
			SearchDatabase.getInstance(getApplicationContext()).recordQuery(text);
			hideKeyboard();
		}
	}

	@Override
	public void clearQuery() {
		// Asks for confirmation first; on yes it clears the history and runs the search again for
		// currentQuery so the shown list refreshes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clear_search_history).setMessage(R.string.clear_history_confirmation_message)
				.setPositiveButton(R.string.clear_history_dialog_yes_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						suggestionsManager.clearHistory();
						suggestionsManager.search(currentQuery);
						GA.getInstance(getApplicationContext()).sendEvent("Configure Search", "Clear History", "", "");
					}
				}).setNegativeButton(R.string.clear_history_dialog_no_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// just close the dialog
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void setQueryText(String source) {
		inputSource = source;
	}

	@Override
	public String getProviderUrl() {
		return inputSource;
	}

	@Override
	public void setQueryHint(String query) {
		currentQuery = query;
	}

	/**
	 * The replace is not added to the back stack, so the back key never returns to the previous
	 * fragment.
	 */
	private void attachFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.search_starter_fragment_container, fragment);
		transaction.setCustomAnimations(0, 0);
		transaction.commit();
	}

	/**
	 * Returns the fragment which is currently visible over this activity.
	 */
	public Fragment getVisibleFragment() {
		// Returns the first visible fragment in the manager's list, or null when the list is null
		// or none is visible.
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment.isVisible()) {
					return fragment;
				}
			}
		}
		return null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		switch (msg.what) {
		case MSG_SEARCH_TEXT_CHANGED:
			// msg.obj is the text from the watcher with leading whitespace stripped.
			suggestionsManager.search(msg.obj.toString());
			result = true;
			break;
		case MSG_SUBMIT_VOICE_QUERY:
            // Keeps the recognized text that submitQuery writes into the box from being reported
            // as typing.
            reportTyping = false;
			submitQuery(msg.obj.toString());
			result = true;
			break;
		case MSG_DELAYED_SHOW_KEYBOARD:
			// Focus is requested first so the soft keyboard attaches to the search box.
			searchEditText.requestFocus();
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(searchEditText, 0);
			result = true;
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// let the results fragment have a chance to handle the back key
		// event first
		if (keyCode == KeyEvent.KEYCODE_BACK && resultsFragment != null && resultsFragment.isAdded()) {
			if (resultsFragment.handleBackButton()) {
				return true;
			}
		}

		// The default back handling ends in finish(), which here starts the slide-out.
		return super.onKeyDown(keyCode, event); // default behavior
	}

	/**
	 * Triggers the slide-out animation instead of finishing immediately.
	 */
	@Override
	public void finish() {
		// The real finish happens in onCollapse once the animation ends.
		animationHelper.slideOut();
	}

	@Override
	public void onCollapse() {
		// Runs when SearchAnimator ends the slide-out, and the zero transition keeps the system
		// animation from playing over it.
		super.finish(); // default finish implementation
		overridePendingTransition(0, 0); // no animation
	}

	@Override
	public void onExpand() {
		// Shows the keyboard after the entry animation expands, unless the one-shot suppression is
		// set.
		showKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_text_btn:
			// Clearing the text also fires the text watcher, which swaps the buttons back and
			// schedules a search for empty text.
			searchEditText.setText(null);
			if (!(getVisibleFragment() instanceof SuggestionsFragment)) {
				showSuggestions();
			}
			break;
		case R.id.voice_search_btn:
			if (!AppUtils.canRecognizeSpeech(this)) {
				Assert.fail("voice button clicked without speech recognition available");
			} else {
				// don't show keyboard after STT
				keyboardShowEnabled = false;
				hideKeyboard();
				Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Only one recognition result is requested, and onActivityResult uses it.
				speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				if(voiceLanguage != null) {
					speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLanguage);
				}
				startActivityForResult(speechIntent, VOICE_RECOGNITION_REQUEST_CODE);
				GA.getInstance(getApplicationContext()).reportTyping(SearchPlugin.class.getCanonicalName(),
						searchProvider.getName(), "Voice");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful recognizer result with at least one match submits, and the first match
		// is used.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				String searchQuery = matches.get(0);
				setQueryText("Native");
				Message msg = mHandler.obtainMessage(MSG_SUBMIT_VOICE_QUERY, searchQuery);
				// The query is submitted through MSG_SUBMIT_VOICE_QUERY after a 2 ms delay instead
				// of being called here directly.
				mHandler.sendMessageDelayed(msg, 2);
			}
		}
	}

	/**
	 * Submits the box text without leading whitespace and ignores empty or all-space input, so "
	 * news" submits "news".
	 */
	private void searchTypedText() {
        String input = searchEditText.getText().toString();
        input = input.replaceAll("^\\s+", "");
        if (!input.isEmpty()) {
	        setQueryText("Native");
            submitQuery(input);
        }
	}
}
