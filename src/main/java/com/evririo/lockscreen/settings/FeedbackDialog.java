package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.brilerex.plugin.util.DeviceInfo;

/**
 * Shows a dialog that allows the user to choose if they would like to send
 * us feedback, and sends an email if they click on the appropriate button in
 * the dialog.
 */
public class FeedbackDialog extends Dialog implements DialogInterface.OnKeyListener {
    /**
     * Builds the optional system-info block off the UI thread. It then opens the mail chooser in
     * onPostExecute, on the UI thread.
     */
    public static class FeedbackEmailTask extends AsyncTask<Object, Object, Object> {
        private Activity mActivity;
        private String body;
        private String recipient;
        private String versionInfo;
        private String subjectPrefix;

        @Override
        protected Object doInBackground(final Object[] params) {
            // The caller must pass an array created as Boolean[]. Element 0 says whether to
            // include system info.
            return buildBody((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(final Object params) {
            sendEmail((String) params);
        }

        /**
         * @param activity the activity that is currently visible to the user
         * @param bodyText the initial text shown in the email body
         * @param recipientEmail the email of the recipient to send this email to
         */
        public FeedbackEmailTask(final Activity activity, final String bodyText, final String recipientEmail, final String versionInfo) {
            mActivity = activity;
            body = bodyText;
            recipient = recipientEmail;
            this.versionInfo = versionInfo;
            subjectPrefix = mActivity.getString(R.string.dfd_subject);
        }

        /**
         * Same as the other constructor, but replaces the default dfd_subject prefix.
         */
        public FeedbackEmailTask(final Activity activity, final String bodyText, final String recipientEmail, final String versionInfo, final String subjectPrefix) {
            this(activity, bodyText, recipientEmail, versionInfo);
            this.subjectPrefix = subjectPrefix;
        }

        /**
         * @return the string that should be sent as the bottom part of the email body
         */
        protected String buildBody(final Boolean... params) {
            // Four blank lines separate the user's text from the device details. When the flag is
            // false, only the user's text is sent.
            String result = params[0] ? "\n\n\n\n" + DeviceInfo.getSystemInfo() : "";

            return result;
        }

        protected void sendEmail(final String fullBody) {
            super.onPostExecute(fullBody);
            // ACTION_SENDTO with a mailto: URI limits handlers to mail apps. The recipient is
            // URI-encoded so characters such as '+' survive.
            final Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
                    + Uri.encode(recipient)));
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(mActivity));
            mailIntent.putExtra(Intent.EXTRA_TEXT, body + fullBody);

            try {
                mActivity.startActivity(Intent.createChooser(mailIntent,
                        mActivity.getString(R.string.setting_send_mail)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.dfd_no_email_clients), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * With prefix P, version V and variant X: an empty variant gives "P V", left-to-right
         * gives "P V - X", and right-to-left gives "X - P V".
         */
        private String buildSubject(Context context) {
            StringBuilder sb = new StringBuilder();
            String variant = context.getResources().getString(R.string.contact_us_feedback_variant);
            if (TextUtils.isEmpty(variant)) {
                sb.append(subjectPrefix).append(" ").append(versionInfo);
                return sb.toString();
            } else {
                // Configuration.getLayoutDirection requires API 17 or later.
                if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    sb.append(variant).append(" - ").append(subjectPrefix).append(" ").append(versionInfo);
                    return sb.toString();
                }
                sb.append(subjectPrefix).append(" ").append(versionInfo).append(" ").append("- ").append(variant);
                return sb.toString();
            }

        }
    };

    protected static final String TAG = FeedbackDialog.class.getName();
    private String description;
    private boolean includeSystemInfo;
    private PreferencesActivity activity;
    private String recipientEmail;
    /**
     * A null extraInfo is kept as "". It becomes the task's versionInfo in the subject.
     */
    private String extraInfo = "";
    /**
     * When true, Send and Close also finish the owning PreferencesActivity after dismissing. Back
     * only dismisses.
     */
    private final boolean finishActivity;

    /**
     * Creates an instance of the feedback dialog.
     *
     * @param activity the activity that created this dialog
     * @param includeSysInfo whether or not to include system information in the email
     * @param descriptionText the text to show in the description view within the dialog
     * @param extraInfo text appended to the email subject
     * @param recipientEmail the email of the recipient to send the feedback email to
     */
    public FeedbackDialog(final PreferencesActivity activity, final boolean includeSysInfo, final String descriptionText,
            final String extraInfo, final String recipientEmail, final boolean finishActivity) {
        super(activity);

        this.activity = activity;
        description = descriptionText;
        includeSystemInfo = includeSysInfo;
        this.recipientEmail = recipientEmail;

        if (extraInfo != null) {
            this.extraInfo = extraInfo;
        }
        this.finishActivity = finishActivity;
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside does not dismiss. Only the buttons and the back key close the dialog.
        setCanceledOnTouchOutside(false);

        // Set the content view of the dialog
        setContentView(R.layout.deactivating_feedback_dialog);

        // Make the dialog be full-width
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        // Set the description for the dialog
        if ((description != null) && (description.length() > 0)) {
            final TextView deactivatingText = (TextView) findViewById(R.id.dfd_description_text);
            deactivatingText.setText(description);
        }

        // Assign the button handlers for the dialog
        final Button sendButton = (Button) findViewById(R.id.dfd_send_button);
        final Button closeButton = (Button) findViewById(R.id.dfd_close_button);
        final EditText feedbackText = (EditText) findViewById(R.id.dfd_back_text);
        final CheckBox includeCheckbox = (CheckBox) findViewById(R.id.include_sysinfo_checkbox);
        // Starts from the constructor's value. The listener below keeps the field in sync, so Send
        // uses the state at tap time.
        includeCheckbox.setChecked(includeSystemInfo);

        sendButton.setText(activity.getString(R.string.dfd_send));
        closeButton.setText(activity.getString(R.string.dfd_close));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Send the feedback email with all the necessary information in it
                ExecutorsController.INSTANCE.executeTask(new FeedbackEmailTask(activity,
                        feedbackText.getEditableText().toString(), recipientEmail, extraInfo),
                        new Boolean[]{includeSystemInfo});
                FeedbackDialog.this.dismiss();
                if (finishActivity) {
                    Logger.d(TAG, "onCreate() - Send Button - calling finish on PreferencesActivity!");
                    activity.finish();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FeedbackDialog.this.dismiss();
                if (finishActivity) {
                    Logger.d(TAG, "onCreate() - Close button - calling finish on PrefrencesActivity!");
                    activity.finish();
                }
            }
        });

        includeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    includeSystemInfo = true;
                } else {
                    includeSystemInfo = false;
                }
            }
        });

        setOnKeyListener(this);
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        boolean consumed = false;

        // Consumes back and only dismisses. finishActivity is not honoured on this path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consumed = true;
            dialog.dismiss();
        }

        return consumed;
    }
}
