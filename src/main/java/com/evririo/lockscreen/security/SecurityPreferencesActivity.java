/*
 * Preference screen for lock security, built from an XML resource. onCreate removes the
 * native-security entry outright and makes the disable-native-security entry open the system
 * screen for setting a new lock. onResume keeps that entry in step with whether the keyguard is
 * secure: it removes the entry when the keyguard is not secure, and recreates the activity to
 * bring the entry back once it is. Every finish, including back, launches LockerActivity in a new
 * task.
 */
package com.evririo.lockscreen.security;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.base.BasePreferenceActivity;
import com.evririo.lockscreen.go.R;
import com.google.firebase.perf.metrics.AppStartTrace;

public class SecurityPreferencesActivity extends BasePreferenceActivity {

	private Preference disableNativeSecurityPref;
	private PreferenceScreen securityCategory;
	private BroadcastReceiver unlockReceiver;
	// Marked as true once the disable-native-security preference is removed.
	private boolean prefRemoved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime(SecurityPreferencesActivity.class.getName());
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.security_preferences);
		securityCategory = (PreferenceScreen) findPreference(getString(R.string.settings_security_category_key));
		disableNativeSecurityPref = findPreference(getString(R.string.setting_disable_native_security_key));
		final Preference nativeSecurityPref = findPreference(getString(R.string.security_setting_native_security_key));

		disableNativeSecurityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference p) {
				// Opens the system flow for setting a PIN, pattern or password; returning true
				// marks the click as handled.
				startActivity(new Intent(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD));

				return true;
			}
		});

		securityCategory.removePreference(nativeSecurityPref);
	}

	@Override
	public void onResume(){
		AppStartTrace.setLauncherActivityOnResumeTime(SecurityPreferencesActivity.class.getName());
		super.onResume();
		final boolean keyguardSecure = DeviceLockState.isKeyguardSecure2(getApplicationContext());

		// if secured now while did not before
		if (keyguardSecure && prefRemoved) {
			recreate();
		}

		// device unsecured, need to remove the option for user
		else if (!keyguardSecure && !prefRemoved) {
			// prefRemoved keeps later resumes from removing the entry a second time.
			securityCategory.removePreference(disableNativeSecurityPref);
			prefRemoved = true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		if (unlockReceiver != null) {
			unregisterReceiver(unlockReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		// The new-task flag lets the locker start from this call even though this activity is
		// finishing.
		final Intent intent = new Intent(this, LockerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		super.finish();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime(SecurityPreferencesActivity.class.getName());
		super.onStart();
	}

}
