/*
 * Promotion strategy that asks for the first-install permission group once, when the app resumes.
 * A stored "permission_first_run" flag gates it, falling back to a resource-backed preference
 * until the flag is written. promptFirstInstall requests any missing permissions and then clears
 * the flag, so shouldPromotePermissions returns false afterwards.
 */
package com.evririo.lockscreen.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.PromotionStrategy;
import com.evririo.lockscreen.ui.utils.ShowStrategiesController;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

public class FirstInstallPromotion implements PromotionStrategy {

	private Resource<Boolean> shouldPromote;
	private SharedPreferences mPreferences;

	public FirstInstallPromotion(Context context) {
		this(
			PreferenceFactory.booleanPreferenceFromRes(
				context, R.string.should_promote_permissions_request_key, R.bool.should_promote_permissions_request,
				DebouncedQueues.provisionedFilter),
			PreferenceManager.getDefaultSharedPreferences(context)
		);
	}

	private FirstInstallPromotion(Resource<Boolean> shouldPromote, SharedPreferences mPreferences){
		this.shouldPromote = shouldPromote;
		this.mPreferences = mPreferences;
	}

	@Override
	public boolean shouldPromotePermissions() {
		// The stored flag wins when present; otherwise the resource preference decides. Below API
		// 23 (M), where runtime permissions do not exist, the result is always false, for example
		// on API 22 even with the flag true.
		return mPreferences.getBoolean("permission_first_run", shouldPromote.get())
				&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@Override
	public void promptFirstInstall(Activity activity) {
		PermissionChecker permissionChecker = PermissionChecker.getInstance();
		// Requests only when hasPermissions reports the group as not held; the flag is cleared
		// either way.
		if (!permissionChecker.hasPermissions(PermissionsGroup.FIRST_INSTALL)) {
			permissionChecker.requestPermissions(PermissionRequestReason.FIRST_INSTALL, PermissionsGroup.FIRST_INSTALL);
		}
		// The first run is over: later resumes leave the turn to the other strategies.
		mPreferences.edit().putBoolean("permission_first_run", false).apply();
	}

	@Override
	public ShowStrategiesController.StrategyTrigger getTrigger() {
		return ShowStrategiesController.StrategyTrigger.AppResumed;
	}
}
