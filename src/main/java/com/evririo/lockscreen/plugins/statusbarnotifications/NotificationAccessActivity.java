/*
 * Shows a one-off dialog about enabling notification access, with a preview image as its content.
 * The activity finishes when the dialog is cancelled or confirmed. onCreate, onStart and onResume
 * each record their time with Firebase Performance's AppStartTrace before calling super, using
 * this class's full name.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;
import com.google.firebase.perf.metrics.AppStartTrace;

public class NotificationAccessActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp is taken before super.onCreate, so the base activity's setup falls inside
        // the measured span.
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.plugins.statusbarnotifications.NotificationAccessActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.plugins.statusbarnotifications.NotificationAccessActivity");
        super.onResume();
        // The dialog is rebuilt and shown on every resume, so coming back to this activity brings
        // it up again. The themed wrapper applies the NotificationAccessDialog style to the dialog
        // only.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NotificationAccessDialog);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctw);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.enable_notification_access_preview);
        dialogBuilder.setTitle(R.string.enable_start_notification_access_title)
            .setView(imageView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    NotificationAccessActivity.this.finish();
                }
            })
            .setPositiveButton(R.string.notification_acces_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The dialog is dismissed before finishing, so it is not left attached to a
                    // finishing activity.
                    dialog.dismiss();
                    NotificationAccessActivity.this.finish();
                }
            });
        // Shown through AppUtils rather than calling show() on the builder directly.
        AppUtils.showDialogSafe(dialogBuilder);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.plugins.statusbarnotifications.NotificationAccessActivity");
        super.onStart();
    }
}
