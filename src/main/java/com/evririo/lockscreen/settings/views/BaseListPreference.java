/*
 * A single-choice list preference that builds and shows its own AlertDialog instead of using the
 * framework dialog, so it can keep a reference to it, restyle the Cancel button and hand its
 * window to a ScreenDimmer. The constructor asks the subclass for display labels, then values,
 * then the starting selection, in that order. Tapping a row records its index, reports a positive
 * click and dismisses; the superclass dismiss handling then calls onDialogClosed, which saves the
 * matching value. While the dialog is showing, an application lifecycle callback closes it if the
 * host activity is destroyed.
 */
package com.evririo.lockscreen.settings.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.views.fontManipulation.FontName;
import com.evririo.lockscreen.settings.views.fontManipulation.FontStyle;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;
import com.evririo.lockscreen.ui.utils.ScreenDimmer;
import com.evririo.lockscreen.utils.Logger;

public abstract class BaseListPreference extends ListPreference implements ScreenDimmerHolder {

    private static final String TAG = BaseListPreference.class.getSimpleName();
    /**
     * entries and entryValues are parallel: the label at position i stands for the value at
     * position i.
     */
    protected final String[] entries;
    protected final String[] entryValues;
    protected Context mContext;
    private ScreenDimmer screenDimmer;
    private AlertDialog alertDialog;
    /**
     * Index of the checked row in the open dialog; -1 when the stored value is not among
     * entryValues, and then no row is checked.
     */
    private int selectedIndex;
    /**
     * Registered in showDialog and unregistered in onDismiss, so it is active only while a dialog
     * is up.
     */
    private final Application.ActivityLifecycleCallbacks destroyCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the activity that owns this preference matters; dismissing here keeps the
            // dialog from outliving it.
            if (activity == getContext() && alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };

    public BaseListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // entries must be assigned before getLanguageValues runs, because a subclass may read it
        // to build the values.
        entries = getDisplayedKeys();
        setEntries(entries);
        entryValues = getLanguageValues();
        setEntryValues(entryValues);
        // Runs last so the subclass can search the finished entryValues when picking the starting
        // value.
        initLanguageIndex();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // For example, with values {"en","de"} and a stored "de", the "de" row starts checked; an
        // unknown value gives -1.
        selectedIndex = findIndexOfValue(getValue());
        setTitleView(builder);
        builder.setSingleChoiceItems(getAdapter(), selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedIndex != which) {
                    selectedIndex = which;
                    // Refreshes the preference only when the choice really changed; re-tapping the
                    // checked row skips this.
                    notifyChanged();
                }
                // Recording a positive click makes the dismiss that follows count as a positive
                // result, so onDialogClosed saves the choice.
                BaseListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // There is no OK button: tapping a row commits the choice at once.
        builder.setPositiveButton(null, null);
        // Back and outside touches do not close the dialog; only a row or the Cancel button does.
        builder.setCancelable(false);
    }

    @Override
    protected void onClick() {
        // Stops a second tap from stacking another dialog over one that is already showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            showDialog(null);
        }
    }

    /**
     * The same layout onCreateDialogView supplies is inflated again here and used as the dialog
     * title.
     */
    private void setTitleView(AlertDialog.Builder builder) {
        View layout = onCreateDialogView();
        TextView title = (TextView) layout.findViewById(R.id.styled_textview);
        title.setText(R.string.pref_screen_languages_title);
        builder.setCustomTitle(layout);
    }

    @Override
    protected View onCreateDialogView() {
        return LayoutInflater.from(mContext).inflate(R.layout.preference_dialog_button, null);
    }

    private ListAdapter getAdapter() {
        return new ArrayAdapter(mContext, R.layout.preference_single_choice_layout, entries);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        // A -1 index or missing values leaves the stored value as it was.
        if (positiveResult && selectedIndex >= 0 && entryValues != null) {
            String value = entryValues[selectedIndex].toString();
            // The change listener can veto the new value, in which case nothing is saved.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public void setDimmer(ScreenDimmer dimmer) {
        this.screenDimmer = dimmer;
    }

    @Override
    protected void showDialog(Bundle state) {

        Context context = getContext();

        // Cancel routes to this preference's button handler, which records a non-positive result.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setNegativeButton(R.string.cancel_btn, this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage("Error!");
        }

        // Adds the title and the list rows after the content view has been set.
        onPrepareDialogBuilder(builder);


        alertDialog = builder.create();
        if (state != null) {
            alertDialog.onRestoreInstanceState(state);
        }
        // This preference receives the dismiss so it can unregister the callback and restore the
        // dimmer.
        alertDialog.setOnDismissListener(this);
        // Buttons exist only once the dialog is shown, so the Cancel typeface is applied in the
        // show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog dialogBox = (AlertDialog) dialog;
                Button cancelButton = dialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setTypeface(new StyleFontCreator().createFont(FontName.Whitney, FontStyle.LIGHT).getInstance(mContext));
                alertDialog.getListView().requestLayout();

            }
        });
        alertDialog.show();
        // Lifecycle callbacks are reachable only through an Activity context; otherwise none are
        // registered.
        if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(destroyCallbacks);
        }

        Logger.i(TAG, "-> Showing Dialog");
        if (screenDimmer != null) {
            // The dimmer is given the dialog window only after show(), once the window exists.
            screenDimmer.attachWindow(alertDialog.getWindow());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger.i(TAG, "-> Dialog Closed");
        Activity activity;
        if (getContext() instanceof Activity){
            activity = (Activity)getContext();
        } else {
            activity = null;
        }
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(destroyCallbacks);
        }
        if (screenDimmer != null && activity != null) {
            screenDimmer.contextUpdated(activity);
            // Hands the dimmer back to the activity window now that the dialog window is gone.
            screenDimmer.attachWindow(activity.getWindow());
        }
        // Clearing the reference lets onClick open a new dialog next time.
        alertDialog = null;
    }

    /**
     * Labels shown in the list, in display order.
     */
    protected abstract String[] getDisplayedKeys();

    /**
     * Values parallel to getDisplayedKeys; it may read entries, which is already set.
     */
    protected abstract String[] getLanguageValues();

    /**
     * Chooses the starting value once entries and entryValues are both set.
     */
    protected abstract void initLanguageIndex();
}
