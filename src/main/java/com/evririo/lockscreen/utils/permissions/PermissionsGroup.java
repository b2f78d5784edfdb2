/*
 * Enumerates the permission sets the app requests together, each constant pairing a list of
 * Android permission names with a handler for the combined result and a feature id. Callers look
 * groups up by permission through getByPermission. After a request, each group's
 * onRequestPermissionsResult reacts, typically opening the feature on success or showing a toast
 * on denial through notifyUserOnFailure. The toast text comes from PermissionsHelper and names
 * only permissions still missing and no longer eligible for a rationale, while
 * checkAndUpdateNeverAskAgainDeny records such permissions in preferences.
 */
package com.evririo.lockscreen.utils.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.evririo.lockscreen.CameraActivity;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.background.BackgroundPickerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.gallery.PersonalGalleryPlugin;
import com.evririo.lockscreen.plugins.quicksettings.QuickSettingsController;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Group of permissions for the feature. Gathers the same permissions into one
 * batch for prompting the user.
 */
public enum PermissionsGroup implements Serializable {

    /**
     * The result is ignored; the list spans storage, phone, camera, contacts and location so that
     * one prompt covers the first-run request.
     */
    FIRST_INSTALL (android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
        }

        @Override
        protected String getFeatureId() {
            return LockerActivity.class.getSimpleName();
        }
    },
    /**
     * A narrower set with both storage and both location permissions, reporting the same
     * LockerActivity feature id as FIRST_INSTALL.
     */
    FIRST_INSTALL_PARTIAL(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION) {
        @Override
        void onRequestPermissionsResult(final boolean granted, final PermissionRequestReason reason, final Activity activity) {
            PreferenceManager.getDefaultSharedPreferences(activity);
        }

        @Override
        protected String getFeatureId() {
            return LockerActivity.class.getSimpleName();
        }
    },
    SELFIE(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            // Results of a first-install request are ignored here, so a batch grant does not open
            // the camera.
            if (reason != PermissionRequestReason.FIRST_INSTALL) {
                if (granted) {
                    // With no current locker activity a grant does nothing; with one, the camera
                    // opens and the quick settings plugin is moved to position 0.
                    final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
                    if (lockerActivity != null) {
                        final PluginsController instance = PluginsController.getDefaultInstance();
                        final ILockScreenPlugin plugin = instance.getQuickSettingsPlugin();
                        if (granted) {
                            Intent i = new Intent(activity, CameraActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(i);
                        }
                        lockerActivity.setPluginPosition(plugin.getPluginId(), 0, false);
                    }
                } else {
                    notifyUserOnFailure(activity);
                }
            }
        }
        @Override
        protected String getFeatureId() {
            return CameraActivity.class.getSimpleName();
        }
    },
    /**
     * Custom flash toggle needs CAMERA permission to work
     */
    FLASH(android.Manifest.permission.CAMERA) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            // As with SELFIE, a first-install outcome is skipped. A grant is fed to the quick
            // settings plugin as activity result request 1, result 0, with no data. A denial
            // clears the plugin layout flag on the current locker activity, if any, and shows the
            // toast.
            if (reason != PermissionRequestReason.FIRST_INSTALL) {
                if (granted) {
                    PluginsController.getDefaultInstance().getQuickSettingsPlugin().onActivityResult(1, 0, null);
                } else {
                    final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
                    if (lockerActivity != null) {
                        lockerActivity.setPluginLayoutFlag(false);
                    }
                    notifyUserOnFailure(activity);
                }
            }
        }

        @Override
        protected String getFeatureId() {
            return QuickSettingsController.class.getSimpleName();
        }
    },

    /**
     * Only a denial has an effect; GALLERY_FROM_STARTER_SETTINGS below behaves the same way and
     * shares its feature id.
     */
    GALLERY(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            if (!granted) {
                notifyUserOnFailure(activity);
            }
        }

        @Override
        protected String getFeatureId() {
            return PersonalGalleryPlugin.class.getSimpleName();
        }
    },
    /**
     * Gallery from Starter Settings needs READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions
     */
    GALLERY_FROM_STARTER_SETTINGS(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            if (!granted) {
                notifyUserOnFailure(activity);
            }
        }

        @Override
        protected String getFeatureId() {
            return PersonalGalleryPlugin.class.getSimpleName();
        }
    },

    /**
     * Coarse location permission group.
     */
    ACCESS_COARSE_LOCATION(android.Manifest.permission.ACCESS_COARSE_LOCATION) {
        // The result is ignored and the feature id is null; READ_EXTERNAL_STORAGE and
        // WRITE_CONTACTS also return null ids.
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
        }

        @Override
        protected String getFeatureId() {
            return null;
        }
    },
    /**
     * Location permissions for the WebView plugin
     */
    WEBVIEW_PLUGIN(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            if (!granted) {
                notifyUserOnFailure(activity);
            }
            // The request time is updated whether or not the permissions were granted.
            WebViewPlugin.updateLastPermissionRequestTime();
        }

        @Override
        protected String getFeatureId() {
            return WebViewPlugin.class.getSimpleName();
        }
    },

    /**
     * Read access to external storage
     */
    READ_EXTERNAL_STORAGE(android.Manifest.permission.READ_EXTERNAL_STORAGE) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            if (!granted) {
                notifyUserOnFailure(activity);
            }
        }

        @Override
        protected String getFeatureId() {
            return null;
        }
    },

    /**
     * Phone state and call permissions
     */
    READ_PHONE_STATE(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE) {
        // The result is ignored. READ_PHONE_STATE, CALL_SMS_NOTIF and
        // NOTIFICATION_SELECTION_SETTINGS all report PreferencesActivity as their feature id.
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
        }

        @Override
        protected String getFeatureId() {
            return PreferencesActivity.class.getSimpleName();
        }
    },
    /**
     * Same contacts pair as NOTIFICATION_SELECTION_SETTINGS, listed in the other order, but this
     * group only reacts to a denial.
     */
    CALL_SMS_NOTIF(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CONTACTS) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            if (!granted) {
                notifyUserOnFailure(activity);
            }
        }

        @Override
        protected String getFeatureId() {
            return PreferencesActivity.class.getSimpleName();
        }
    },
    /**
     * Single-permission group with an ignored result and a null feature id.
     */
    WRITE_CONTACTS(android.Manifest.permission.WRITE_CONTACTS) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
        }

        @Override
        protected String getFeatureId() {
            return null;
        }
    },

    /**
     * Background picker. Needs read/write storage access
     */
    BACKGROUND_PICKER_ACTIVITY(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            // The picker is opened only after storage access is granted, and through AppUtils
            // rather than a direct startActivity.
            if (granted) {
                Logger.d(TAG, "open background picker activity!");
                GA.getInstance(activity).reportSelectBackground();
                AppUtils.dispatchIntent(activity, new Intent(activity, BackgroundPickerActivity.class));
            } else {
                notifyUserOnFailure(activity);
            }
        }

        @Override
        protected String getFeatureId() {
            return BackgroundPickerActivity.class.getSimpleName();
        }
    },
    /**
     * Starts PreferencesActivity with this action after every result, granted or not.
     */
    NOTIFICATION_SELECTION_SETTINGS(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS) {
        @Override
        void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity) {
            Intent startNewTaskIntent = new Intent(activity, PreferencesActivity.class);
            startNewTaskIntent.setAction("PERMISSIONS_DIALOG_DISMISSED_KEY");
            activity.startActivity(startNewTaskIntent);
        }

        @Override
        protected String getFeatureId() {
            return PreferencesActivity.class.getSimpleName();
        }
    };

    /**
     * Static fields of an enum are initialized after its constants, but TAG is only read when a
     * handler runs, and by then it is set.
     */
    private static final String TAG = PermissionsGroup.class.getSimpleName();

    private final List<String> permissions;

    /**
     * The first permission is mandatory and the rest are optional; a null varargs array adds
     * nothing. The list is wrapped as unmodifiable, so getPermissions hands out a view that
     * callers cannot change.
     */
    PermissionsGroup(@NonNull final String permission, @Nullable final String... morePermissions) {
        List<String> list = new ArrayList<>();
        list.add(permission);
        if (morePermissions != null) {
            list.addAll(Arrays.asList(morePermissions));
        }
        permissions = Collections.unmodifiableList(list);
    }

    /**
     * Scans every constant and returns all groups listing the permission, in declaration order.
     * For example, CAMERA yields FIRST_INSTALL, SELFIE and FLASH, and an unknown permission yields
     * an empty set.
     */
    public static EnumSet<PermissionsGroup> getByPermission(String permission) {
        EnumSet<PermissionsGroup> set = EnumSet.noneOf(PermissionsGroup.class);
        for (PermissionsGroup group : values()) {
            if (group.getPermissions().contains(permission)) {
                set.add(group);
            }
        }
        return set;
    }

    /**
     * Uses a new helper per call. The string lists labels only for permissions of this group that
     * are not held and for which no rationale should be shown, joined by commas.
     */
    protected String getPermissionStringRepresentation(Activity activity) {
        return new PermissionsHelper().buildPermissionMessage(this, activity);
    }

    /**
     * Returns the same unmodifiable list each time; any attempt to add or remove throws
     * UnsupportedOperationException.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    protected abstract String getFeatureId();

    abstract void onRequestPermissionsResult(boolean granted, PermissionRequestReason reason, Activity activity);

    /**
     * A comma in the label string signals several labels. For GALLERY with both storage
     * permissions permanently denied, both map to the same storage label, so one label results and
     * the singular message is shown. A plain first denial, where a rationale is still due, gives
     * an empty string and no toast.
     */
    protected void notifyUserOnFailure(Activity activity) {
        String permissionStringRepresentation = getPermissionStringRepresentation(activity);
        if (TextUtils.isEmpty(permissionStringRepresentation)) {
            Logger.d(TAG, "notifyUserOnFailure() - permissions string is empty! No need to show user! Return!");
        } else if (permissionStringRepresentation.contains(",")) {
            Toast.makeText(
                activity,
                activity.getString(
                        R.string.android_m_permission_needed_plurals_toast_message,
                        permissionStringRepresentation
                ),
                Toast.LENGTH_LONG
            ).show();
        } else {
            Toast.makeText(
                activity,
                activity.getString(
                        R.string.android_m_permission_needed_toast_message,
                        permissionStringRepresentation
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Marked for API 23 because Activity.shouldShowRequestPermissionRationale exists only from M.
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    protected void checkAndUpdateNeverAskAgainDeny(final PermissionsGroup groupToGrant, final Activity activity) {
        for (String permissionFromGroup : groupToGrant.getPermissions()) {
            boolean neverAskAgain = !activity.shouldShowRequestPermissionRationale(permissionFromGroup);
            if (neverAskAgain) {
                PermissionsHelper permissionsHelper = new PermissionsHelper();
                permissionsHelper.saveNeverAskAgain(permissionFromGroup, activity, true);
            }
        }
    }
    
}
