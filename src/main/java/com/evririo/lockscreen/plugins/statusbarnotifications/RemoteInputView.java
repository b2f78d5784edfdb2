/*
 * Shows an inline text reply for a notification action that accepts RemoteInput. create inflates
 * the layout and stores the callback, onFinishInflate wires up the edit field and send button, and
 * bind attaches the inputs and PendingIntent and then clears the field. sendReply puts the typed
 * text under the input's result key in a fill-in Intent, shows progress, fires the PendingIntent
 * through KeyguardIntentHandler and calls onCancel. The nested RemoteEditText hides the view on
 * focus loss, on becoming not shown, or on Back release, and hide shrinks it with a circular
 * reveal when it can before calling onSubmit.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.go.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
public class RemoteInputView extends RelativeLayout implements TextWatcher, View.OnClickListener {

    private static final String TAG = RemoteInputView.class.getSimpleName();

    private Context mContext;
    private RemoteEditText editText;
    private View sendButton;
    private ProgressBar progressBar;

    private PendingIntent pendingIntent;
    /**
     * Holds every input of the action and is passed whole to addResultsToIntent, although only
     * remoteInput's key receives text.
     */
    private RemoteInput[] remoteInputs;
    private RemoteInput remoteInput;
    private RemoteInputCallback callback;

    private int revealCenterX;
    private int revealCenterY;
    private float revealRadius;
    /**
     * Only disableAutoHide sets this, and hide calls it at its end, so after the first hide every
     * later hide returns at once.
     */
    private boolean hidingDisabled;

    public RemoteInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout is inflated with attachToRoot false so the caller adds the view itself; the
     * callback and context are set after onFinishInflate has already run.
     */
    public static RemoteInputView create(Context context, ViewGroup root, RemoteInputCallback callback) {
        RemoteInputView view = (RemoteInputView) LayoutInflater.from(context)
                .inflate(R.layout.sb_notification_action_remote_input, root, false);

        view.callback = callback;
        view.mContext = context;
        return view;
    }

    /**
     * remoteInput must be non-null because getLabel is called on it; reset re-enables a field that
     * a previous send disabled.
     */
    public void bind(final RemoteInput[] remoteInputs, final RemoteInput remoteInput, PendingIntent pendingIntent) {
        this.remoteInputs = remoteInputs;
        this.remoteInput = remoteInput;
        this.pendingIntent = pendingIntent;
        this.editText.setHint(remoteInput.getLabel());
        reset();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.progress);

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        // The layout's first child must be a RemoteEditText, otherwise this cast throws.
        editText = (RemoteEditText) getChildAt(0);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the IME sent an editor action rather than an Enter key event;
                // key events return false and keep their default handling.
                boolean sendByAction = event == null
                        && (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND);

                if (sendByAction) {
                    if (editText.length() > 0) {
                        sendReply();
                    }
                    // The action is consumed even when the field is empty, so an empty field
                    // swallows it without sending.
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(this);
        // The field starts unfocusable, with no cursor and no background, until showAndFocus
        // enables it.
        editText.setInnerFocusable(false);
        editText.owner = this;
    }

    /**
     * The radius is stored as a float for both reveal directions; it stays 0 until this is called,
     * and 0 makes hide skip the animation.
     */
    public void setRevealParams(int cx, int cy, int radius) {
        revealCenterX = cx;
        revealCenterY = cy;
        revealRadius = radius;
    }

    public void disableAutoHide() {
        hidingDisabled = true;
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            sendReply();
        }
    }

    private void reset() {
        editText.getText().clear();
        editText.setEnabled(true);
        sendButton.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
        updateSendButton();
    }

    private void updateSendButton() {
        // An empty field disables the button, for example right after reset clears it.
        sendButton.setEnabled(editText.getText().length() != 0);
    }

    private void sendReply() {
        Bundle results = new Bundle();
        results.putString(remoteInput.getResultKey(), editText.getText().toString());

        // A new fill-in Intent that carries only the results bundle, attached to the PendingIntent
        // when it is sent.
        Intent fillInIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RemoteInput.addResultsToIntent(remoteInputs, fillInIntent, results);

        // Locks the input while the reply is in flight and stops the keyboard from reopening when
        // the input connection is recreated.
        editText.setEnabled(false);
        sendButton.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        editText.showKeyboardOnConnect = false;

        // Only a system app on API 25 or later reports the creator package and uid to
        // ShortcutManager, through a method looked up by reflection; if that fails, the error is
        // logged and the reply is still sent.
        if (Application.getInstance().isSystemApp() && Build.VERSION.SDK_INT >= 25) {
            try {
                ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
                //Invoke ShortcutManager.onApplicationActive(String, int) via reflection
                Method method = shortcutManager.getClass().getMethod("onApplicationActive", String.class, int.class);
                method.invoke(shortcutManager, pendingIntent.getCreatorPackage(), pendingIntent.getCreatorUid());
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
        }

        // Sends with request code 0 and the fill-in Intent, going through the app's
        // KeyguardIntentHandler instead of calling send directly.
        Application.getInstance().getService(KeyguardIntentHandler.class)
                .sendPendingIntentConsideringKeyguard(pendingIntent, 0, fillInIntent);

        // The view is not hidden here: the field stays disabled with progress showing until the
        // callback acts or bind resets it.
        callback.onCancel(this);
    }

    public void animateShow() {
        // The expanding reveal plays only when the view was not already visible and on API 21 or
        // later; otherwise the view just appears.
        if (getVisibility() != VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator animator = ViewAnimationUtils.createCircularReveal(this,
                        revealCenterX, revealCenterY, 0f, revealRadius);
                animator.setDuration(200L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
            }
        }
        showAndFocus();
    }

    /**
     * setInnerFocusable(true) also requests focus and restores the background, and the flag makes
     * the next input connection open the keyboard.
     */
    public void showAndFocus() {
        setVisibility(VISIBLE);
        editText.setInnerFocusable(true);
        editText.showKeyboardOnConnect = true;
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
        updateSendButton();
    }

    private void hide(boolean animate) {
        if (hidingDisabled)
            return;
        // The view hides instantly when no animation is wanted, when the API is below 21, or when
        // no radius was set. Otherwise it shrinks from revealRadius to 0 over 200 ms, and only
        // then hides and calls onSubmit.
        if (!animate || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || revealRadius <= 0) {
            setVisibility(INVISIBLE);
            callback.onSubmit(this);
        } else {
            Animator animator = ViewAnimationUtils.createCircularReveal(this,
                    revealCenterX, revealCenterY, revealRadius, 0f);
            animator.setDuration(200L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(INVISIBLE);
                    callback.onSubmit(RemoteInputView.this);
                }
            });
            animator.start();
        }
        // Set right after starting, so focus or visibility changes during the animation cannot
        // start a second hide.
        disableAutoHide();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSendButton();
    }

    public static class RemoteEditText extends AppCompatEditText {

        /**
         * The background is captured at construction so setInnerFocusable can remove it and later
         * put it back.
         */
        private final Drawable mBackground;
        /**
         * Armed by showAndFocus and cleared on send or dismiss; onCreateInputConnection reads it.
         */
        boolean showKeyboardOnConnect;

        private RemoteInputView owner;

        public RemoteEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            mBackground = getBackground();
        }

        private void dismissInput(boolean animate) {
            // The guard skips a field that is disabled (a send is in progress) or already
            // unfocusable (already dismissed), so one dismissal cannot run twice.
            if (isFocusable() && isEnabled()) {
                setInnerFocusable(false);
                if (owner != null) {
                    owner.hide(animate);
                }
                showKeyboardOnConnect = false;
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // isShown is false when this view or any ancestor is not visible, for example after
            // the owner sets itself INVISIBLE.
            if (!isShown()) {
                dismissInput(false);
            }
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            if (!focused) {
                dismissInput(true);
            }
        }

        @Override
        public void getFocusedRect(Rect r) {
            super.getFocusedRect(r);
            // Reports the field's whole visible height at the current scroll rather than only the
            // cursor's line.
            r.top = getScrollY();
            r.bottom = getScrollY() + (getBottom() - getTop());
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Eat the DOWN event here to prevent any default behavior.
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Back on release dismisses the field with animation, pairing with the DOWN event that
            // onKeyDown consumes.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismissInput(true);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back released while the IME is open hides the owner, but super still runs so the IME
            // can close too; owner must already be set by onFinishInflate.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                setInnerFocusable(false);
                owner.hide(true);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);

            // The keyboard opens only when showAndFocus armed it; posting waits until the
            // connection is returned, and flag 1 is InputMethodManager.SHOW_IMPLICIT.
            if (showKeyboardOnConnect && inputConnection != null) {
                final InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            inputMethodManager.viewClicked(RemoteEditText.this);
                            inputMethodManager.showSoftInput(RemoteEditText.this, 1);
                        }
                    });
                }
            }
            return inputConnection;
        }

        @Override
        public void onCommitCompletion(CompletionInfo text) {
            // A chosen completion replaces the whole text, and the cursor moves to its end.
            clearComposingText();
            setText(text.getText());
            setSelection(getText().length());
        }

        /**
         * Focusability, cursor and background change together, and enabling also requests focus.
         */
        void setInnerFocusable(boolean focusable) {
            setFocusableInTouchMode(focusable);
            setFocusable(focusable);
            setCursorVisible(focusable);

            if (focusable) {
                requestFocus();
                setBackground(mBackground);
            } else {
                setBackground(null);
            }
        }

    }

}
