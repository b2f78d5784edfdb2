/*
 * The base for the wizard's guide dialogs: a title-less, full-width dialog with a title, a
 * description, an optional extra view, and skip and ok buttons whose texts come from overridable
 * getters. Subclasses set additionalView and cancelButtonVisible in their constructors, because
 * initViews reads both only once, during onCreate. Ok calls onOkClicked with the owner activity
 * and skip calls onCancelClicked with the dialog context; each listener then dismisses the dialog.
 */
package com.evririo.lockscreen.launcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Typefaces;

public abstract class GuideDialog extends Dialog {

  protected Button okButton;
  protected TextView mTitleView;
  protected TextView descriptionView;
  protected Button cancelButton;
  protected View additionalView;

  /**
   * This is read only in initViews, so changing it after the dialog has been created does not
   * change the shown button.
   */
  protected boolean cancelButtonVisible = true;

  public static boolean autoShown = false;

  public GuideDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.hb_dialog);
    setCancelable(true);
    setCanceledOnTouchOutside(false);
    initViews();
  }

  protected void initViews() {
    // Null means no extra content, and the layout's extra-view container stays empty.
    if (additionalView != null) {
      LinearLayout layout = (LinearLayout) findViewById(R.id.alert_dialog_additional_view);
      layout.setGravity(Gravity.CENTER);
      layout.addView(additionalView);
    }

    Typeface typeFace = Typefaces.WhitneyLight.getInstance(getContext());

    mTitleView = (TextView) findViewById(R.id.alert_dialog_title);
    mTitleView.setTypeface(typeFace);

    descriptionView = (TextView) findViewById(R.id.alert_dialog_description);
    descriptionView.setTypeface(typeFace);

    cancelButton = (Button) findViewById(R.id.alert_dialog_btn_cancel);
    cancelButton.setTypeface(typeFace);

    okButton = (Button) findViewById(R.id.alert_dialog_btn_ok);
    okButton.setTypeface(typeFace);

    if (!cancelButtonVisible) {
      cancelButton.setVisibility(View.GONE);
    }

    final Context dialogContext = getContext();

    mTitleView.setText(getTitle(dialogContext));
    descriptionView.setText(getDescription(dialogContext));

    cancelButton.setText(getSkipButtonText(dialogContext));
    okButton.setText(getNextButtonText(dialogContext));

    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The hook gets the owner activity here, not the dialog context that the skip path
        // receives.
        onOkClicked(getOwnerActivity());
        // dismiss runs after the hook, so a hook that starts an activity does so while the dialog
        // is still up.
        dismiss();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onCancelClicked(dialogContext);
        dismiss();
      }
    });

    // Widens the window to the full screen width. The cast holds because a Window's attributes are
    // WindowManager.LayoutParams.
    ViewGroup.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes((WindowManager.LayoutParams) params);

  }

  protected String getNextButtonText(Context context) {
    return context.getString(R.string.cld_next);
  }

  protected String getSkipButtonText(Context context) {
    return context.getString(R.string.cld_skip);
  }

  protected abstract String getTitle(Context context);
  protected abstract String getDescription(Context context);


  /**
   * The default skip behaviour only closes the dialog; the manager's subclasses override it to
   * report a cancelled choice instead.
   */
  protected void onCancelClicked(Context ctx) {
    dismiss();
  }

  protected abstract void onOkClicked(Context ctx);
}
