/*
 * A home-screen activity that forwards a home press to the launcher the user chose, then finishes.
 * On create it loads the saved launcher intent from preferences into the shared static
 * afterUnlockIntent. routeLauncher then takes one of four paths: start the saved launcher, close
 * when opened from the wizard, bring the locker forward when it is showing, or show the launcher
 * chooser. routeLauncher runs again in onResume.
 */
package com.evririo.lockscreen.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.ScreenBroadCastReciever;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.net.URISyntaxException;

public class Launcher extends BaseActivity2 {

    /**
     * Shared with HomeButtonWizardManager, which replaces it when the user picks a launcher. Until
     * a saved choice replaces it, it is a generic home intent.
     */
    static Intent afterUnlockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private SharedPreferences preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(Launcher.class.getName());
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Logger.d("CT_LAUNCHER", "sp.contains(LAUNCHER_AFTER_UNLOCK_KEY): " + preferences.contains("launcher_after_unlock"));
        if (preferences.contains("launcher_after_unlock")) {
            try {
                // If parsing fails, the previous intent stays in place and only a warning is
                // logged.
                afterUnlockIntent = parseAfterUnlockIntent();
            } catch (final URISyntaxException e) {
                Logger.w("CT_LAUNCHER", "Problem parsing Intent Uri: " + preferences.getString("launcher_after_unlock", null), e);
            }
        }
        routeLauncher();
        finish();
    }

    /**
     * Read the previously set Intent from the saved configurations.
     * @return the saved after unlock Intent.
     * @throws URISyntaxException
     */
    private Intent parseAfterUnlockIntent() throws URISyntaxException {
        // The stored string is the toUri(0) form written by HomeButtonWizardManager. The added
        // flags start the launcher in its own task with no transition animation.
        return Intent.parseUri(preferences.getString("launcher_after_unlock", null), 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    private void routeLauncher() {
        //Choose intent
        //Look for saved intent after launcher choice
        if (preferences.contains("launcher_after_unlock") && afterUnlockIntent == null) {
            try {
                afterUnlockIntent = parseAfterUnlockIntent();
            } catch (final URISyntaxException e) {
                Logger.w("CT_LAUNCHER", "Problem parsing Intent Uri: " + preferences.getString("launcher_after_unlock", null), e);
            }
        }
        ResolveInfo afterUnlockActivity = null;
        if (afterUnlockIntent != null) {
            //Resolve the intent to Activity
            afterUnlockActivity = getPackageManager().resolveActivity(afterUnlockIntent, 0);
        }
        //Take the saved launcher if it is not this app
        if (!LockerActivity.isShowing() && !isFromSettings() && afterUnlockActivity != null &&
            (afterUnlockActivity.activityInfo.packageName.compareTo(getPackageName()) != 0) &&
            preferences.contains("launcher_after_unlock")) {
            Logger.d("CT_LAUNCHER", "case 1");
            // case 1: initial start: run the saved launcher after a delay, if it can be resolved then
           if (ScreenBroadCastReciever.consumeInitialFlag()) {
                ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getPackageManager().resolveActivity(afterUnlockIntent, 0) != null) {
                            // A negative request code makes startActivityForResult behave like
                            // startActivity, so no result comes back.
                            startActivityForResult(afterUnlockIntent, -1);
                            overridePendingTransition(0, 0);
                        }
                    }
                }, 1000);
                return;

            // case 2: run the saved launcher right away
            } else {
                startActivityForResult(afterUnlockIntent, -1);
                overridePendingTransition(0, 0);
            }
            //opened from the settings: just close
        } else if(isFromSettings()){
            finish();
        }else if (LockerActivity.isShowing()) {
            //case 3: Locker is already shown
            Logger.d("CT_LAUNCHER", "case 3");
            Intent lockerIntent = new Intent(Launcher.this, LockerActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                              Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                              Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(lockerIntent);
            overridePendingTransition(0, 0);
            return;
        }else {
            //case 4: Launcher is unknown
            Logger.d("CT_LAUNCHER", "case 4");
            LauncherUtils.showLauncherChooser(this);
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // This only updates getIntent so that isFromSettings sees the newest intent; routing then
        // happens in onResume.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(Launcher.class.getName());
        super.onResume();
        // Routing runs on every resume, in addition to the pass in onCreate.
        routeLauncher();
    }

    private boolean isFromSettings(){
        Intent intent = getIntent();
        // The extra key matches the one HomeButtonWizardManager puts on its home intent; a missing
        // extra counts as false.
        return intent!=null && intent.getBooleanExtra("is_from_setings", false);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(Launcher.class.getName());
        super.onStart();
    }
}
