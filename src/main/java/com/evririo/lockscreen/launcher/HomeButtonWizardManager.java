/*
 * Drives a wizard that gets this app's Launcher activity set as the default home screen, then
 * records which other home app to open after unlock. One shared instance shows one guide dialog
 * per step, chained through dialog callbacks and through activity results that the host activity
 * must pass to onActivityResult; the request codes route back into showStep. Cancelling or
 * skipping the guides and the picker calls the registered LauncherChoiceListener with false. The
 * picked launcher goes both into Launcher.afterUnlockIntent and into default shared preferences
 * under "launcher_after_unlock", where Launcher reads it on restart.
 */
package com.evririo.lockscreen.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.collect.Lists;

import java.util.List;

public class HomeButtonWizardManager implements DialogInterface.OnCancelListener {


  /**
   * An eagerly created singleton whose fields outlive each wizard run, so currentDialog and
   * launcherList hold the most recent dialog and query.
   */
  private static HomeButtonWizardManager instance = new HomeButtonWizardManager();
  private Intent launcherIntent = null;
  private ComponentName componentName = null;
  private LauncherChoiceListener listener = null;
  private List<ResolveInfo> launcherList;
  private Dialog currentDialog;
 

  private HomeButtonWizardManager() {
    // This home intent is used both to query launchers and to start the home chooser from the
    // wizard; Launcher checks the "is_from_setings" extra and simply closes when it is opened this
    // way.
    launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    launcherIntent.putExtra("is_from_setings", true);
  }

   

  public static HomeButtonWizardManager getInstance() {
    return instance;
  }

  public void showWizard(Activity activity, boolean onResume) {
    // From onResume the wizard starts at step 3, the adaptive choice, otherwise at step 1. The
    // same flag reaches showClearGuideDialog as afterClear.
    showStep(activity, onResume ? 3 : 1, onResume);
  }

  /**
   * Steps: 0 - set default launcher guide, 1 - clear defaults guide, 2 - launcher picker,
   * 3 - choose between 0 and 1 by the current default launcher state.
   */
  void showStep(Activity activity, int step, boolean isShowResultToast) {
    switch(step) {
      case 0:
        showSetDefaultLauncherDialog(activity);
        break;
      case 1:
        showClearGuideDialog(activity, isShowResultToast);
        break;
      case 2:
        showLauncherPickerDialog(activity);
        break;
      case 3:
        // Step 0 is chosen when no default home is set or exactly one home activity exists,
        // otherwise step 1. Example: a default is set and three home activities exist, so the size
        // is 3, and step 1, the clear guide, is shown.
        showStepAdaptive(activity, !LauncherUtils.hasDefaultLauncher(activity) || LauncherUtils.getHomeActivities(activity).size() == 1 ? 0 : 1, isShowResultToast);
        break;
      default:
        break;
    }
  }

  private void showStepAdaptive(Activity activity,int step, boolean isShowResultToast) {
    // isDialogSupported always returns true, so this path always shows the confirm dialog first
    // and reaches the chosen step only when its continue button is pressed.
    if (isDialogSupported(activity)) {
      showConfirmDialog(activity, step, isShowResultToast);
    } else {
      showStep(activity, step, isShowResultToast);
    }
  }

  private void showConfirmDialog(final Activity activity, final int step, final boolean isShowResultToast) {

    // The chosen step runs from the onDismiss hook, which GeneralGuideDialog calls only on
    // continue; back goes to this manager's onCancel instead.
    currentDialog = new GeneralGuideDialog(activity) {
      public void onDismiss() {
        showStep(activity, step, isShowResultToast);
      }
    };

    currentDialog.setOnCancelListener(this);
    currentDialog.show();
  }

  private boolean isDialogSupported(Activity activity) {
    return true;
  }

  private void showClearGuideDialog(final Activity activity, final boolean afterClear) {

    currentDialog = new ClearGuideDialog(activity, afterClear) {

      @Override
      protected void onOkClicked(Context ctx) {
        // Opens the current default launcher's app details so the user can clear its defaults. The
        // request code tells onActivityResult what follows: hbw__set_launcher_after_clear when
        // afterClear is true, otherwise hbw__launcher_was_cleared, which onActivityResult has no
        // case for.
        openAppSettings(activity, LauncherUtils.getDefaultLauncherPackage(activity), afterClear ? R.id.hbw__set_launcher_after_clear : R.id.hbw__launcher_was_cleared);
      }

      protected void onCancelClicked(Context ctx) {
        // Skip reports a cancelled choice to the listener; GuideDialog's click handler then
        // dismisses the dialog.
        HomeButtonWizardManager.this.onCancel(this);
      };
    };

    currentDialog.setCancelable(true);
    currentDialog.setOnCancelListener(this);
    currentDialog.show();
  }

  public void showLauncherPickerDialog(Activity activity) {
    AlertDialog dialog = createLauncherPickerDialog(activity);
    dialog.setOnCancelListener(this);
    dialog.show();
  }

  public List<ResolveInfo> queryLauncherActivities(Activity activity, PackageManager pm) {
    // This app's Launcher component is passed as the specific entry, which the platform lists
    // ahead of the other activities that match the home intent.
    List<ResolveInfo> ret = pm.queryIntentActivityOptions(getLauncherComponent(activity), null, launcherIntent, 0);
    List<String> ex_launcher = Lists.newArrayList(activity.getResources().getStringArray(R.array.exclude_launchers));

      // The loop walks backwards so that removing index i does not shift entries still to be
      // visited. Each activity whose class name equals an entry of exclude_launchers is dropped,
      // and break stops after the first match. Example: three results with the last one excluded
      // means index 2 is removed, then indexes 1 and 0 are checked.
      for (int i=ret.size()-1; i>=0; i--) {
          for(int j=0; j< ex_launcher.size(); j++) {
              ActivityInfo ai = ret.get(i).activityInfo;
              if (ex_launcher.get(j).equals(ai.name)) {
                  ret.remove(i);
                  break;
              }
          }
      }
     return ret;
  }

  public AlertDialog createLauncherPickerDialog(final Activity activity) {

    PackageManager pm = activity.getPackageManager();
    // Kept in a field because the click listener reads it later; each new picker replaces it.
    launcherList = queryLauncherActivities(activity, pm);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder
            .setSingleChoiceItems(new LauncherListAdapter(activity, pm, launcherList), 0, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Tapping an item saves it at once and closes the picker; there is no separate
                // confirm button.
                if (launcherList!=null && launcherList.get(which) != null){
                  ResolveInfo launcherToUse = launcherList.get(which);
                  saveLauncherAfterUnlock(launcherToUse, activity);
                  dialog.dismiss();
                }
              }
            })
            .setTitle(activity.getString(R.string.hbw__set_launcher_after_unlock_dialog_title));

    return builder.create();
  }

  public void saveLauncherAfterUnlock(ResolveInfo resolveInfo, Context context){
    ActivityInfo activityInfo = resolveInfo.activityInfo;
    // An explicit component from the chosen activity makes the home intent start that app
    // directly.
    ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    intent.setComponent(name);
    Logger.d("HomeButtonWizardManager", "Got the following intent: " + intent);
    // toUri(0) is the form stored below, which Launcher later reads back with Intent.parseUri.
    Logger.d("HomeButtonWizardManager", "i.toUri(0): " + intent.toUri(0));

    //saving the after unlock intent in the launcher class
    Launcher.afterUnlockIntent = intent;

    //saving the after unlock intent also to shared preferences for the restart case
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // apply writes in the background, while the static field serves the running process until the
    // preference is read again on restart.
    editor.putString("launcher_after_unlock", intent.toUri(0));
    editor.apply();
  }

  /*
   * Shows the guide for setting this app's launcher component as the default one.
   */
  private void showSetDefaultLauncherDialog(final Activity activity) {

    currentDialog = new SetDefaultLauncherDialog(activity) {

      protected void onCancelClicked(Context ctx) {
        HomeButtonWizardManager.this.onCancel(this);
      };

      @Override
      protected void onOkClicked(Context ctx) {
        PackageManager pm = activity.getPackageManager();
        pm.setComponentEnabledSetting(getLauncherComponent(activity), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(getLauncherComponent(activity), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The request code hbw__set_launcher_after_unlock_id lets onActivityResult open the picker
        // once this app is the default.
        activity.startActivityForResult(launcherIntent, R.id.hbw__set_launcher_after_unlock_id);
      }
    };
    currentDialog.setOnCancelListener(this);
    currentDialog.show();

  }

  public ComponentName getLauncherComponent(Context context) {
    // Built once from the application context and cached, so later calls ignore their context
    // argument.
    if (componentName == null) {
        componentName = new ComponentName(context.getApplicationContext(), Launcher.class);
    }
    return componentName;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case R.id.hbw__set_launcher_after_clear:
        // After returning from the app settings, a remaining default with other than one home
        // activity means the old default was not cleared, and nothing more is shown. Otherwise
        // step 0, the set-default guide, follows.
        if (LauncherUtils.hasDefaultLauncher(activity) && LauncherUtils.getHomeActivities(activity).size() != 1) {
          //That means the entry still exist
          break;
        }
        showStep(activity, 0, false);
        break;
      case R.id.hbw__set_launcher_after_unlock_id:
        // The picker, step 2, opens only when this app's launcher became the default.
        if (LauncherUtils.isOwnLauncherDefault(activity)) {
          showStep(activity, 2, false);
        }
        break;
      default:
        break;
    }
  }

  public void setListener(LauncherChoiceListener listener) {
    this.listener = listener;

  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Every cancel or skip reports false. The listener is optional; while it is null, nothing is
    // notified.
    if (listener!=null) {
      listener.onChoice(false);
    }
  }

  /**
   * Opens the application details settings of the given package.
   */
  @SuppressLint("InlinedApi")
  private void openAppSettings(Activity activity, String currentPkgName, int compoment_id) {
    Intent intent = new Intent();
    int sdkVersion = Build.VERSION.SDK_INT;
    // API 9 and up use the public application-details settings action with a package URI. Older
    // releases start the settings app's InstalledAppDetails activity directly, passing the package
    // under "pkg" on API 8 and under "com.android.settings.ApplicationPkgName" before that.
    if (sdkVersion >= 9) {
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", currentPkgName, null));
    } else {
      final String appPkgName = (sdkVersion == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
      intent.setAction(Intent.ACTION_VIEW);
      intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
      intent.putExtra(appPkgName, currentPkgName);
    }
    activity.startActivityForResult(intent, compoment_id);
  }

  /**
   * Rows inflate hbw__row only when no convertView can be reused, and each row is bound to the
   * app's label and icon loaded through the PackageManager.
   */
  private static class LauncherListAdapter extends ArrayAdapter<ResolveInfo> {

    private PackageManager pm = null;
    private Activity activity=null;

    LauncherListAdapter(Activity activity, PackageManager pm, List<ResolveInfo> apps) {
      super(activity, android.R.layout.activity_list_item, apps);
      this.activity=activity;
      this.pm = pm;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflateRow(parent);
      }

      bindRow(position, convertView);

      return convertView;
    }

    private View inflateRow(ViewGroup parent) {
      return (activity.getLayoutInflater().inflate(R.layout.hbw__row, parent, false));
    }

    private void bindRow(int position, View row) {
      TextView label = (TextView) row.findViewById(R.id.hbw__label);
      final ResolveInfo ri = getItem(position);
      label.setText(ri.loadLabel(pm));
      ImageView icon = (ImageView) row.findViewById(R.id.hbw__icon);
      icon.setImageDrawable(ri.loadIcon(pm));

    }
  }

  public static void disableLauncherComponent(Context context) {
    // Disables the same cached Launcher component that the wizard enables and offers as home.
    context.getPackageManager().setComponentEnabledSetting(HomeButtonWizardManager.getInstance().getLauncherComponent(context), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
  }

}
