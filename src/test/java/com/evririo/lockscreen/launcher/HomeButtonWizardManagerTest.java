package com.evririo.lockscreen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home-button settings: the wizard makes the app the home screen, and the user picks the home
 * app to go to after unlocking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeButtonWizardManagerTest.OptionsPackageManager.class)
public class HomeButtonWizardManagerTest {

    /** Robolectric answers queryIntentActivityOptions with null; the system lists the matches. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class OptionsPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics,
                                                              Intent intent, int flags) {
            return queryIntentActivities(intent, flags);
        }
    }

    private static final ComponentName OTHER_HOME = LauncherTest.OTHER_HOME;

    private final Application app = Application.getInstance();
    private PreferencesActivity settings;

    @Before
    public void openSettings() {
        LauncherTest.installOtherHome(app);
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private void tap(int key) {
        settings.findPreference(settings.getString(key)).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the other home app in the wizard's list. */
    private void pickOtherHome() {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        shadowOf(picker).clickOnItem(0);
        assertEquals(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(OTHER_HOME)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).toUri(0),
                PreferenceManager.getDefaultSharedPreferences(app).getString("launcher_after_unlock", null));
    }

    @Test
    public void homeAppAfterUnlockIsPicked() {
        tap(R.string.setting_set_launcher_after_unlock_key);
        pickOtherHome();
    }

    @Test
    public void wizardMakesTheAppTheHomeScreen() {
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, Launcher.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        tap(R.string.setting_enable_home_button_solution_key);

        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.hbw__alert_dialog_continue_button).performClick();
        Dialog setDefault = ShadowDialog.getLatestDialog();
        assertTrue(setDefault instanceof SetDefaultLauncherDialog);
        setDefault.findViewById(R.id.alert_dialog_btn_ok).performClick();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, Launcher.class)));
        ShadowActivity.IntentForResult home = shadowOf(settings).getNextStartedActivityForResult();
        assertTrue(home.intent.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.intent.getBooleanExtra("is_from_setings", false));

        // The user chose this app as the home app; next the home app after unlock is asked for.
        ComponentName own = new ComponentName(app, Launcher.class);
        app.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{own, OTHER_HOME}, own);
        shadowOf(settings).receiveResult(home.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TwoStatePreference) settings.findPreference(
                settings.getString(R.string.setting_enable_home_button_solution_key))).isChecked());
        pickOtherHome();
    }

    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
