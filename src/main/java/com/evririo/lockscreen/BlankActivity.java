/*
 * Records Firebase app-start trace times in onCreate, onStart and onResume, logs its creation, and
 * finishes during onCreate, so it shows no screen of its own.
 */
package com.evririo.lockscreen;

import android.os.Bundle;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

public class BlankActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The timestamp is taken before BaseActivity2's onCreate runs.
		AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.BlankActivity");
		super.onCreate(savedInstanceState);

		Logger.d(BlankActivity.class.getSimpleName(), "onCreate");
		
		finish();
	}
	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.BlankActivity");
		super.onResume();
	}
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.BlankActivity");
		super.onStart();
	}
}
