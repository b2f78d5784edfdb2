/*
 * A plain ListPreference that only adds ScreenDimmer handling: once the framework shows the
 * dialog, its window is given to the dimmer, and on dismissal the dimmer is pointed back at the
 * host activity and its window. Without a dimmer, or when the context is not an Activity, it
 * behaves like an ordinary ListPreference.
 */
package com.evririo.lockscreen.settings.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.evririo.lockscreen.ui.utils.ScreenDimmer;
import com.evririo.lockscreen.utils.Logger;

public class MyListPreference extends ListPreference implements ScreenDimmerHolder {
    private ScreenDimmer screenDimmer;

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDimmer(ScreenDimmer dimmer) {
        this.screenDimmer = dimmer;
    }

    @Override
    protected void showDialog(Bundle state) {
        // super must run first because getDialog returns null until the dialog has been created.
        super.showDialog(state);
        Logger.i("MyListPreference", "-> Showing Dialog");
        if (screenDimmer != null) {
            screenDimmer.attachWindow(getDialog().getWindow());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger.i("MyListPreference", "-> Dialog Closed");
        Activity activity;
        if (getContext() instanceof Activity){
            activity = (Activity)getContext();
        } else {
            activity = null;
        }
        // Both are needed: the dimmer is moved back only when there is an activity window to
        // attach to.
        if (screenDimmer != null && activity != null) {
            screenDimmer.contextUpdated(activity);
            screenDimmer.attachWindow(activity.getWindow());
        }
    }
}
