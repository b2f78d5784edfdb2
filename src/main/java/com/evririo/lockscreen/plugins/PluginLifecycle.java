/*
 * Activity lifecycle and result callbacks that a plugin receives.
 */
package com.evririo.lockscreen.plugins;

import android.content.Intent;

public interface PluginLifecycle {
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onPause();

	public void onResume();

	public void onStop();
}
