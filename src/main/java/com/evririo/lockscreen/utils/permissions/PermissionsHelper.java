/*
 * Maps Android permission names to localized category labels and uses them for two jobs. One is
 * building the comma-joined list of permanently refused permissions shown in denial toasts. The
 * other is storing per-label never-ask-again flags in the default shared preferences. Labels live
 * in a static map that loadPermissionLabels fills on first use, so every helper instance shares
 * them.
 */
package com.evririo.lockscreen.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionsHelper {
    private static final String TAG = PermissionsHelper.class.getSimpleName();
    /**
     * Shared across instances. Once filled, it keeps the strings from the context that filled it,
     * because later calls read the resources but skip the puts.
     */
    private static HashMap<String, String> permissionLabels = new HashMap<String, String>();

    private void loadPermissionLabels(Context context) {
        // read R.string labels
        String STORAGE = context.getString(R.string.android_m_permission_STORAGE);
        String SMS = context.getString(R.string.android_m_permission_SMS);
        String PHONE = context.getString(R.string.android_m_permission_PHONE);
        String CAMERA = context.getString(R.string.android_m_permission_CAMERA);
        String CONTACTS = context.getString(R.string.android_m_permission_CONTACTS);
        String LOCATION = context.getString(R.string.android_m_permission_LOCATION);

        //update HashMap if not filled yet
        if (permissionLabels == null || permissionLabels.size() < 1) {
            permissionLabels.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE);
            permissionLabels.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE);
            permissionLabels.put(android.Manifest.permission.CALL_PHONE, PHONE);
            permissionLabels.put(android.Manifest.permission.READ_PHONE_STATE, PHONE);
            permissionLabels.put(android.Manifest.permission.SEND_SMS, SMS);
            permissionLabels.put(android.Manifest.permission.RECEIVE_SMS, SMS);
            permissionLabels.put(android.Manifest.permission.READ_SMS, SMS);
            permissionLabels.put(android.Manifest.permission.RECEIVE_WAP_PUSH, SMS);
            permissionLabels.put(android.Manifest.permission.RECEIVE_MMS, SMS);
            permissionLabels.put(android.Manifest.permission.CAMERA, CAMERA);
            permissionLabels.put(android.Manifest.permission.READ_CONTACTS, CONTACTS);
            permissionLabels.put(android.Manifest.permission.WRITE_CONTACTS, CONTACTS);
            permissionLabels.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, LOCATION);
            permissionLabels.put(android.Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);
        }
    }

    /**
     * Builds string that describes permissions that should be granted
     *
     * @param permissionsGroup    group of permission required for some feature
     * @param activity  activity to obtain string from R.strings (for labels)
     *
     * if there is more than one label returned string will be in form
     * "label1,label2"
     *
     * @return string represenation
     */
    public String buildPermissionMessage(PermissionsGroup permissionsGroup, Activity activity) {
        boolean collector = false;
        Set<String> set = new HashSet<String>();
        List<String> permissionsList = permissionsGroup.getPermissions();
        final PermissionChecker permissionChecker = PermissionChecker.getInstance();
        for (String permission : permissionsList) {
            // A permission is listed only when it is not held and the system would show no
            // rationale for it, as after a denial marked never ask again. The HashSet merges
            // permissions that share a label.
            boolean result = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (!permissionChecker.hasPermission(permission) && result) {
                set.add(getPermissionLabel(permission, activity));
            }
        }

        //collect elements from set into single String
        StringBuffer message = new StringBuffer();
        // HashSet iteration decides the label order. With storage and location both missing, the
        // result is the two labels in either order, joined by one comma.
        for (String label : set) {
            message.append(label).append(",");
            collector = true;
        }

        // remove last "," sign if message collects some label
        if (!TextUtils.isEmpty(message) && collector) message.deleteCharAt(message.length() - 1);
        return message.toString();
    }

    /**
     * Fills the map if needed, then returns the label, or null for a permission the map does not
     * hold.
     */
    public String getPermissionLabel(String permission, Context context) {
        loadPermissionLabels(context);
        return permissionLabels.get(permission);
    }

    /**
     * Saves information about if the user has selected NEVER_ASK_AGAIN
     */
    public void saveNeverAskAgain(String permission, Context context, boolean value) {
        // The key is built from the label, so READ_ and WRITE_EXTERNAL_STORAGE share one flag, as
        // do the two contacts permissions. The log shows the stored value before the write,
        // defaulting to the new value when absent, and apply writes asynchronously.
        final String permissionLabel = getPermissionLabel(permission, context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Logger.logFormatted(TAG, "saveNeverAskAgainResponse() - %s = %s", "IS_NEVER_ASK_AGAIN_" + permissionLabel,
                preferences.getBoolean("IS_NEVER_ASK_AGAIN_" + permissionLabel, value));
        editor.putBoolean("IS_NEVER_ASK_AGAIN_" + permissionLabel, value);
        editor.apply();
    }
}
