/*
 * Shows a full-width rating prompt whose layout switches on the star rating. A rating above 4
 * hides the feedback fields and schedules a delayed store redirect through mHandler, while a lower
 * rating shows a message field and an optional email field. The send, later, no-thanks and cancel
 * buttons each record an outcome through SmartRateUsHelper, and all but cancel also report to GA,
 * before the dialog closes. The "opened_form_bundle_key" extra picks form 1 or 2. The form decides
 * whether the primary controls show, which source string goes with every report, and whether back
 * postpones the prompt or reports "back".
 */
package com.evririo.lockscreen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.accounts.AccountEmailHelper;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.AppUtils;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Creates the Smart Rate Us Dialog and shows it to the customer
 */
public class SmartRateUsDialog extends BaseActivity2 implements Handler.Callback, View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    private SharedPreferences mPreferences;
    private View primaryControlsContainer;
    private View redirectToPlayContainer;
    private View messageContainer;
    private RatingBar ratingBar;
    private EditText messageText;
    private EditText mailText;
    private View disclaimerText;
    /**
     * Form selector read from the intent extra; it stays 1 when the extra is absent, and only the
     * value 2 changes layout and report behavior.
     */
    private int openedForm = 1;
    /**
     * Source label sent with each GA report; it switches to "SettingsMenu" when the dialog opens
     * as form 2.
     */
    private String analyticsSource = "HomeScreenNotification";
    /**
     * Created in onCreate with this activity as its callback, so message 1 posted here is handled
     * in handleMessage on the thread that created the dialog.
     */
    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.settings.SmartRateUsDialog");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close it, so only the buttons or the back key end the
        // dialog.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.smart_rate_us_layout);

        // Setting the width to MATCH_PARENT after setContentView lets the prompt span the screen
        // width.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        mHandler = new Handler(this);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When this flag has been set, the title is replaced with an HTML-formatted alternative;
        // otherwise the layout's own title stays.
        boolean isUpdated = mPreferences.getBoolean(getString(R.string.smart_rate_us_is_start_updated_key), false);
        if (isUpdated) {
            TextView titleTextView = (TextView) findViewById(android.support.v4.R.id.title);
            CharSequence smartRateUsTitle = AppUtils.fromHtml(getString(R.string.smart_rate_us_title_updated));
            titleTextView.setText(smartRateUsTitle, TextView.BufferType.SPANNABLE);
        }

        // initViews runs first because it sets openedForm, which onBackPressed, finish and every
        // report's source depend on.
        initViews();
        bindListeners();
    }

    @Override
    public void onBackPressed() {
        // The base implementation finishes the activity, so the finish() override below runs
        // before the postpone call.
        super.onBackPressed();
        // In form 1, back postpones the prompt without sending a report; in form 2, finish() sends
        // the "back" report instead.
        if (openedForm == 1) {
            SmartRateUsHelper.postponeRateUs(getApplicationContext());
		}
	}

	@Override
	public void finish() {
		super.finish();
        // Dropping pending message 1 stops a scheduled store redirect and rating report from
        // running after the dialog has closed.
        if (mHandler != null) {
            mHandler.removeMessages(1);
        }
        // This runs on every close path, so in form 2 a "back" report follows whichever button or
        // key closed the dialog.
        if (openedForm == 2) {
            GA.getInstance(getApplicationContext()).reportSmartRateUs("back", "", "", analyticsSource);
        }
    }

    private void initViews() {
        primaryControlsContainer = findViewById(R.id.primary_controls_container);
        redirectToPlayContainer = findViewById(R.id.redirect_to_play_container);
        messageContainer = findViewById(R.id.message_container);
        // Without an extras bundle, form 1 and the "HomeScreenNotification" source stay in place.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            openedForm = extras.getInt("opened_form_bundle_key", 1);
            if (openedForm == 2) {
                primaryControlsContainer.setVisibility(View.GONE);
                analyticsSource = "SettingsMenu";
            }
        }
    }

    private void bindListeners() {
        findViewById(R.id.later_btn).setOnClickListener(this);
        findViewById(R.id.no_thanks_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.send_btn).setOnClickListener(this);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
        messageText = (EditText) findViewById(android.support.design.R.id.message);
        mailText = (EditText) findViewById(R.id.mail);
        disclaimerText = findViewById(R.id.disclaimer_text);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Any rating change, including one not made by the user, hides the primary controls for
        // the rest of the dialog's life.
        primaryControlsContainer.setVisibility(View.GONE);
        final int MIN_RATING_TO_REDIRECT_TO_PLAY = 4;
        // Only ratings strictly above 4 redirect: a 5 schedules message 1 after 3000 ms and hides
        // the feedback fields, while a 4 shows them.
        if (rating > MIN_RATING_TO_REDIRECT_TO_PLAY) {
            final int REDIRECT_TO_PLAY_DELAY_MILLIS = 3000;
            // Removing first restarts the 3000 ms delay on each high rating instead of queueing
            // several redirects.
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, REDIRECT_TO_PLAY_DELAY_MILLIS);
            redirectToPlayContainer.setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.GONE);
            disclaimerText.setVisibility(View.GONE);
            hideKeyboard();
        } else {
            // Dropping to 4 or below within the delay cancels the pending redirect.
            mHandler.removeMessages(1);
            redirectToPlayContainer.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
            disclaimerText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn:
                // A false result means the email failed validation; the toast is already shown and
                // the dialog stays open so the user can correct the address.
                if (submitRating(true)) {
                    Toast.makeText(this, R.string.smart_rate_us_rated_toast_message, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case R.id.no_thanks_btn:
                // There is no break here: "no thanks" reports first, then shares the
                // decline-and-close path with cancel, which sends no report of its own.
                GA.getInstance(getApplicationContext()).reportSmartRateUs("no thanks", "", "", analyticsSource);
                // falls through
            case R.id.cancel_btn:
                SmartRateUsHelper.declineRateUs(getApplicationContext());
                finish();
                break;
            case R.id.later_btn:
                GA.getInstance(getApplicationContext()).reportSmartRateUs("later", "", "", analyticsSource);
                SmartRateUsHelper.postponeRateUs(getApplicationContext());
                finish();
                break;
        }
    }

    private boolean submitRating(boolean withFeedback) {
        // The float rating is truncated, so 4.5 is reported as 4.
        int rating = (int) ratingBar.getRating();
        String ratingString = String.valueOf(rating);
        if (withFeedback) {
            String message = messageText.getText().toString();
            String mail = mailText.getText().toString();

            // Email is optional: an empty field skips the check, but a non-empty one must match
            // the pattern, or nothing is reported or saved.
            if (!mail.isEmpty() && !AccountEmailHelper.EMAIL_PATTERN.matcher(mail).matches()) {
                Toast.makeText(getApplicationContext(), R.string.bad_mail_error_message, Toast.LENGTH_SHORT).show();
                return false;
            }

            // The email task runs only when there is a message; its subject comes from a resource
            // and the rating goes in parentheses, e.g. "(3)". An empty message still gets the
            // "feedback" report below.
            if (!message.isEmpty()) {
                CacheManager cacheManager = Application.getInstance().getSettings();
                FeedbackDialog.FeedbackEmailTask emailTask = new FeedbackDialog.FeedbackEmailTask(this, message, cacheManager.iconCache.feedbackAddress.get(), "(" + rating + ")", getString(R.string.smart_rate_us_mail_subject));
                ExecutorsController.INSTANCE.executeTask(emailTask, new Boolean[]{true});
            }

            GA.getInstance(getApplicationContext()).reportSmartRateUs("feedback", ratingString, mail + "##" + message, analyticsSource);
        }
        // Reached both from send and from the timed redirect, so each successful submit sends a
        // "rank" report and marks the prompt as rated.
        GA.getInstance(getApplicationContext()).reportSmartRateUs("rank", ratingString, "", analyticsSource);
        SmartRateUsHelper.setRated(getApplicationContext());
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        // Message 1 comes only from onRatingChanged after the delay; it opens the store and then
        // records the rating without feedback.
        if (msg.what == 1) {
            SmartRateUsHelper.redirectToPlay(getApplicationContext());
            submitRating(false);
        } else {
            handled = false;
        }
        return handled;
    }

    private void hideKeyboard() {
        // The message field's window token is used to dismiss the soft keyboard when the layout
        // switches away from the feedback fields.
        View view = findViewById(android.support.design.R.id.message);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.settings.SmartRateUsDialog");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.settings.SmartRateUsDialog");
        super.onStart();
    }
}
