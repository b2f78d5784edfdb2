package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.TestMediaStore;
import com.evririo.lockscreen.theme.Theme;
import com.evririo.lockscreen.widgets.AbstractWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings' theme and widget size screens and the bug report, opened from their rows in the
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void themeScreenListsTheThemesWithTheCurrentOne() {
        final PreferencesActivity settings = openSettings();
        final Intent started = click(settings, R.string.pref_select_theme_key).getNextStartedActivity();
        assertEquals(ThemeSettingsActivity.class.getName(), started.getComponent().getClassName());

        final ThemeSettingsActivity screen = Robolectric.buildActivity(ThemeSettingsActivity.class, started).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.settings_theme_list);
        final String current = Application.getInstance().getThemeManager().getCurrentTheme().getPackageName();
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= current.equals(((Theme) list.getAdapter().getItem(i)).getPackageName());
        }
        assertTrue("the current theme is listed", listed);

        // a tap on the current theme keeps it and the screen
        list.performItemClick(null, 0, 0);
        assertEquals(current, Application.getInstance().getThemeManager().getCurrentTheme().getPackageName());
    }

    @Test
    public void widgetSizeScreenSavesTheChangedSize() throws Exception {
        TestMediaStore.openLockScreen();    // the lock screen's widgets
        final PreferencesActivity settings = openSettings();
        final ShadowActivity.IntentForResult started =
                click(settings, R.string.setting_resize_widgets_key).getNextStartedActivityForResult();
        assertNotNull(started);

        final WidgetSettingActivity screen = Robolectric.buildActivity(WidgetSettingActivity.class, started.intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.widget_resize_list_view_id);
        assertTrue("the widgets that can be resized are listed", list.getAdapter().getCount() > 0);
        final AbstractWidget widget = (AbstractWidget) list.getAdapter().getItem(0);
        final int size = widget.getSizeFromPreference();
        final View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.pref_btn_left).performClick();
        row.findViewById(R.id.pref_btn_left).performClick();
        row.findViewById(R.id.pref_btn_right).performClick();
        assertEquals((size - 1) + "%", ((TextView) row.findViewById(R.id.widget_sizee_id)).getText().toString());
        assertEquals("not saved before Done", size, widget.getSizeFromPreference());

        screen.findViewById(R.id.button_done_id).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(size - 1, widget.getSizeFromPreference());
    }

    @Test
    public void bugReportIsMailedWithTheUsersText() throws Exception {
        final PreferencesActivity settings = openSettings();
        click(settings, R.string.setting_report_a_bug_key);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dfd_back_text)).setText("the clock is late");
        ((CheckBox) dialog.findViewById(R.id.include_sysinfo_checkbox)).setChecked(false);
        dialog.findViewById(R.id.dfd_send_button).performClick();
        assertTrue(TestMediaStore.await(() -> shadowOf(settings).peekNextStartedActivity() != null));

        final Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(Application.getInstance().getSettings().iconCache.mailForReports.get(),
                mail.getData().getSchemeSpecificPart());
        assertEquals("the clock is late", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static PreferencesActivity openSettings() {
        idle();
        final PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        return settings;
    }

    private static ShadowActivity click(PreferencesActivity settings, int keyId) {
        final Preference row = settings.findPreference(settings.getString(keyId));
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        idle();
        return shadowOf(settings);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
