package com.evririo.lockscreen.disable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Turning the lock screen off for a while: the follow-up dialog of the settings schedules the
 * re-enabling with WorkManager, and the work turns the lock screen on again when the time is up.
 */
@RunWith(RobolectricTestRunner.class)
public class DisableStartPostponeDialogTest {

    private final Application app = Application.getInstance();


    private List<WorkInfo> reenableWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(DisableStartManager.TAG).get(10, TimeUnit.SECONDS);
    }

    private PreferencesActivity disableFor(int periodId) {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.onLockScreenDisabled();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DisableStartPostponeDialog);
        ((RadioGroup) dialog.findViewById(R.id.period_of_time_group)).check(periodId);
        dialog.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void disabledForADayThenReenabledByWorkManager() throws Exception {
        long before = System.currentTimeMillis();
        PreferencesActivity settings = disableFor(R.id.disable_start_for_1_day_id);
        assertTrue(settings.isFinishing());
        assertEquals(ActivationMode.DISABLED, app.getActivationMode());
        long trigger = DisableStartManager.getTriggerTime(app);
        assertTrue(trigger - before >= TimeUnit.DAYS.toMillis(1) && trigger - before < TimeUnit.DAYS.toMillis(1) + 60_000);

        WorkInfo work = reenableWork().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);

        // When the delay is over, the system's job (or WorkManager's own timer) starts the work.
        workManager.startWork(work.getId().toString());
        for (int i = 0; i < 100 && app.getActivationMode() != ActivationMode.ACTIVE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ActivationMode.ACTIVE, app.getActivationMode());
        // Turning the lock screen on cancels the pending re-enable, here the running work itself.
        assertTrue(reenableWork().get(0).getState().isFinished());
        assertEquals(-1, DisableStartManager.getTriggerTime(app));
    }

    @Test
    public void turningTheLockScreenOnCancelsTheReenabling() throws Exception {
        disableFor(R.id.disable_start_for_5_hours_id);
        app.setLockerEnabled(ActivationMode.ACTIVE, Application.From.SETTINGS, false);
        assertEquals(WorkInfo.State.CANCELLED, reenableWork().get(0).getState());
        assertEquals(-1, DisableStartManager.getTriggerTime(app));
    }

    @Test
    public void afterARestartPastTheTimeTheLockScreenIsOnAtOnce() throws Exception {
        disableFor(R.id.disable_start_for_5_hours_id);
        // The device was off when the time came; the stored time is what survives the restart.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(
                app.getString(R.string.disable_start_for_limited_period_trigger_timestamp_key),
                System.currentTimeMillis() - 1000).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivationMode.ACTIVE, app.getActivationMode());
    }
}
