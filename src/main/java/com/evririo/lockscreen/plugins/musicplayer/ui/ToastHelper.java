package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;

/**
 * Convenience class
 */
public class ToastHelper {
    private static Toast toast;
    private static TextView textView;

    public static void show(final String text) {
        // A new Toast and view are built on every call. This needs LockerActivity.getCurrentActivity()
        // to return an activity to inflate with.
        initialize();
        textView.setText(text);
        toast.show();
    }

    private static void initialize() {
        Activity activity = LockerActivity.getCurrentActivity();
        View layout = View.inflate(activity, R.layout.music_player_toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        textView = (TextView) layout.findViewById(android.support.v4.R.id.text);
        toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
    }
}
