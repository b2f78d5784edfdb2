package com.evririo.lockscreen.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Checks runtime permissions and requests the missing ones of a {@link PermissionsGroup} through
 * {@link PermissionsActivity}, whose result is handed back to the group.
 */
public class PermissionChecker {
    private static final String TAG = PermissionChecker.class.getSimpleName();

    /**
     * Receives the result of the permission dialog shown by {@link PermissionsActivity}.
     */
    public interface Callback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private static final class Holder {
        private static final PermissionChecker INSTANCE = new PermissionChecker(Application.getInstance());
    }

    private final Context context;

    /**
     * The group of the last request, whose handler gets the next result.
     */
    private volatile PermissionsGroup lastRequested;

    PermissionChecker(@NonNull final Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PermissionChecker getInstance() {
        return Holder.INSTANCE;
    }

    public boolean isPermissionGranted(final String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermission(final String permission) {
        return isPermissionGranted(permission);
    }

    public boolean isGranted(final String permission) {
        return isPermissionGranted(permission);
    }

    /**
     * @return true when every permission of the group is granted
     */
    public boolean isGroupGranted(@NonNull final PermissionsGroup group) {
        return getMissingPermissions(group).isEmpty();
    }

    public boolean hasPermission(@NonNull final PermissionsGroup group) {
        return isGroupGranted(group);
    }

    public boolean hasPermissions(@NonNull final PermissionsGroup group) {
        return isGroupGranted(group);
    }

    public boolean isGranted(@NonNull final PermissionsGroup group) {
        return isGroupGranted(group);
    }

    /**
     * Shows the permission dialog for the permissions of the group that are not granted yet.
     * Nothing is shown when all of them are granted.
     */
    public void requestPermissions(@NonNull final PermissionRequestReason reason, @NonNull final PermissionsGroup group) {
        final List<String> missing = getMissingPermissions(group);
        if (missing.isEmpty()) {
            Logger.logFormatted(TAG, "requestPermissions: %s already granted", group);
            return;
        }
        lastRequested = group;
        final Intent intent = new Intent(context, PermissionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_reason", reason.getCode());
        intent.putExtra("extra_permissions", missing.toArray(new String[missing.size()]));
        context.startActivity(intent);
    }

    public void requestPermission(@NonNull final PermissionRequestReason reason, @NonNull final PermissionsGroup group) {
        requestPermissions(reason, group);
    }

    public void request(@NonNull final PermissionRequestReason reason, @NonNull final PermissionsGroup group) {
        requestPermissions(reason, group);
    }

    /**
     * @return the callback that hands the dialog result of the given activity to the requested group
     */
    public Callback callbackFor(@NonNull final Activity activity) {
        return new Callback() {
            @Override
            public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
                handleResult(activity, requestCode, permissions, grantResults);
            }
        };
    }

    void handleResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        final PermissionRequestReason reason = PermissionRequestReason.fromCode(requestCode);
        PermissionsGroup group = lastRequested;
        if (group == null && permissions != null && permissions.length > 0) {
            final EnumSet<PermissionsGroup> groups = PermissionsGroup.getByPermission(permissions[0]);
            group = groups.isEmpty() ? null : groups.iterator().next();
        }
        if (reason == null || group == null) {
            Logger.logFormatted(TAG, "handleResult: unknown request code=%d or group=%s", requestCode, group);
            return;
        }
        lastRequested = null;
        // An empty result means the dialog was cancelled: nothing was granted.
        boolean allGranted = grantResults != null && grantResults.length > 0;
        final GA ga = GA.getInstance(activity);
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            final boolean granted = grantResults != null && i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            allGranted &= granted;
            ga.reportPermission(permissions[i], granted, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M, "");
        }
        if (!allGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            group.checkAndUpdateNeverAskAgainDeny(group, activity);
        }
        group.onRequestPermissionsResult(allGranted, reason, activity);
    }

    private List<String> getMissingPermissions(final PermissionsGroup group) {
        final List<String> missing = new ArrayList<>();
        for (String permission : group.getPermissions()) {
            if (!isPermissionGranted(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
