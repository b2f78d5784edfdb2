package com.evririo.lockscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evririo.lockscreen.base.BaseActivity2;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * An activity that handles evririo-start:// links
 * and forwards them to {@link com.evririo.lockscreen.WebBasedConfigurationHandler WebBasedConfigurationHandler}.
 */
public class LaunchIntentReceivingActivity extends BaseActivity2
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.LaunchIntentReceivingActivity");
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// A missing intent or missing data gives an empty string, which matches neither check
		// below.
		String link = intent != null && intent.getData() != null ? intent.getData().toString() : "";
		if (link.startsWith("evririo-start://")) {
			String value = link.replace("evririo-start://", "");

			Intent service = new Intent(this, WebBasedConfigurationHandler.class);
			service.setData(Uri.parse(value));
			startService(service);
		}
		// Checked separately from the prefix test, so one link can both start the service and open
		// the locker in a new task.
		if(link.contains("themeVersion"))
		{
			Intent lockerIntent = new Intent(LaunchIntentReceivingActivity.this, LockerActivity.class);
			lockerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(lockerIntent);
		}
		finish();
	}
	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.LaunchIntentReceivingActivity");
		super.onResume();
	}
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.LaunchIntentReceivingActivity");
		super.onStart();
	}
}
