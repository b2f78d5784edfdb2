/*
 * Full-screen questionnaire asking whether the installed-apps list may be used. It is shown over
 * the lock screen and fades in on creation. The confirm button records ON and the dismiss button
 * records OFF through UserConsentManager; either one fades the screen out and finishes when the
 * animation ends. onResume closes the activity immediately once consent is already recorded, and
 * back presses are ignored.
 */
package com.evririo.lockscreen.userConsent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.ImmersiveMode;
import com.evririo.lockscreen.ui.utils.SystemUiImmersiveMode;
import com.google.firebase.perf.metrics.AppStartTrace;

public class UserConsentActivity extends BaseActivity2 implements View.OnClickListener {
    private ImmersiveMode statusBarStyler;
    private SharedPreferences preferences;
    /**
     * Duration of both the fade-in and the fade-out.
     */
    private final int timeoutMs = 1000;
    private FrameLayout rootLayout;
    private TextView dismissButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The class name is passed as a literal string, so it has to be kept in step with this
        // class.
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.userConsent.UserConsentActivity");
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent. The cast to FrameLayout.LayoutParams in applyInsetsPadding
        // therefore depends on the params the content parent assigns.
        rootLayout = (FrameLayout) LayoutInflater.from(Application.getInstance()).
                inflate(R.layout.activity_app_list_user_consent, null, false);
        setContentView(rootLayout);

        dismissButton = (TextView)findViewById(R.id.user_consent_dismiss);
        Button confirmationButton = (Button)findViewById(R.id.user_consent_confirmation_button);

        dismissButton.setOnClickListener(this);
        confirmationButton.setOnClickListener(this);

        rootLayout.setBackground(Application.getInstance().getThemeManager().getCurrentTheme().getBackground());
        fadeView(rootLayout, true, null);

        // The styler must exist before enableImmersiveMode is called further down.
        statusBarStyler = SystemUiImmersiveMode.createImmersiveMode(getWindow().getDecorView(), getWindow());
        applyInsetsPadding();
        // Same file that UserConsentManager reads, so the confirmation flag written in onClick
        // sits beside its keys.
        preferences = getSharedPreferences("user_consent_preferences_key", MODE_PRIVATE);
        statusBarStyler.enableImmersiveMode();
        GA.getInstance(Application.getInstance()).reportQuestionnaireImpression("installed_apps");
        // Lets the activity show over the keyguard and dismiss a keyguard that is not secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Passing a null listener clears any listener set by an earlier fade, so the fade-in never
     * finishes the activity.
     */
    private void fadeView(View view, boolean show, @Nullable Animator.AnimatorListener animatorListener) {
        view.animate().alpha(show ? 1.0f : 0.0f)
                .setDuration(timeoutMs)
                .setListener(animatorListener)
                .start();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.userConsent.UserConsentActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.userConsent.UserConsentActivity");
        super.onResume();
        // If an answer was already recorded, for example when the activity is brought back after a
        // choice, it closes at once.
        if(isConsentProcessed()) {
            finish();
        }
    }

    private boolean isConsentProcessed() {
        UserConsentManager userConsentManager = new UserConsentManager(this);
        return userConsentManager.isConsentProcessed();
    }

    /**
     * Only where immersive mode is supported. It sets a top margin equal to the system-window top
     * inset and returns the insets unconsumed, so the content sits below the status bar.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyInsetsPadding() {
        if(SystemUiImmersiveMode.isImmersiveSupported()) {
            View.OnApplyWindowInsetsListener listener = new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    params.topMargin = insets.getSystemWindowInsetTop();
                    return insets;
                }
            };
            rootLayout.setOnApplyWindowInsetsListener(listener);
        }
    }

    /**
     * applyAnswer always marks consent processed, but it changes the setting only while it is
     * still ASK.
     */
    private void recordChoice(OnOffAsk status) {
        new UserConsentManager(this).applyAnswer(status);
    }

    /**
     * Leaving the back press empty forces the user to pick one of the two buttons.
     */
    @Override
    public void onBackPressed() {
        // Prevent back button from doing anything
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_consent_confirmation_button:
                // Both buttons are disabled first, so a second tap during the fade cannot record or
                // report a choice again.
                view.setEnabled(false);
                dismissButton.setEnabled(false);
                // Shows the pressed style while the screen fades.
                view.setBackgroundResource(R.drawable.questionnaire_button_background_checked);
                ((Button)view).setTextColor(Color.WHITE);
                recordChoice(OnOffAsk.ON);
                // Only the confirm path writes this flag; the dismiss path leaves it untouched.
                preferences.edit()
                        .putBoolean("user_consent_was_confirmation_key", true)
                        .apply();
                GA.getInstance(this).reportQuestionnaireClick("installed_apps", "confirmation");
                fadeView(rootLayout, false, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });
                break;

            // Unlike confirmation, the report here comes before the choice is recorded, and no
            // preference flag is written.
            case R.id.user_consent_dismiss:
                view.setEnabled(false);
                findViewById(R.id.user_consent_confirmation_button).setEnabled(false);
                GA.getInstance(this).reportQuestionnaireClick("installed_apps", "No Thanks");
                recordChoice(OnOffAsk.OFF);
                fadeView(rootLayout, false, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                });
                break;
        }
    }
}
