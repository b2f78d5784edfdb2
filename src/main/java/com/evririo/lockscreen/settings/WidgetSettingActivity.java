/*
 * Lists the widgets that users may scale, each with minus and plus buttons that change a percent
 * size held in memory. The sizes array is indexed in step with the filtered widget list, and the
 * adapter's buttons write into it by row position. Done saves each size to its widget's
 * preference, applies the style and reports the changed widget names; Reset restores the defaults
 * and reloads the sizes. Holding a button repeats the step every 100 ms until the finger lifts.
 * Unsaved sizes survive recreation through saved state.
 */
package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.DimmerHost;
import com.evririo.lockscreen.widgets.AbstractWidget;
import com.evririo.lockscreen.widgets.WidgetManager;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Menu activity that presents available widget sizes
 */
public class WidgetSettingActivity extends DimmerHost {
    private final static String TAG = WidgetSettingActivity.class.getSimpleName();
    /**
     * Reads and writes the activity's sizes array by row position, so sizes and widgets must keep
     * the same length and order.
     */
    class WidgetAdapter extends ArrayAdapter<AbstractWidget> {
        private List<AbstractWidget> widgets;
        private Context mContext;
        public WidgetAdapter(final Context context, final List<AbstractWidget> widgets) {
            super(context, R.layout.widget_size_item, widgets);
            mContext = context;
            this.widgets = widgets;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final String name = widgets.get(position).getName();
            if (name == null) {
                return null;
            }

            // A recycled row gets fresh listeners and tags on each bind, so it always acts on its
            // current position.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_size_item, null);
            }

            final TextView headline = (TextView) convertView.findViewById(R.id.widget_name_id);
            final TextView sizeTxt = (TextView) convertView.findViewById(R.id.widget_sizee_id);
            headline.setText(name);
            // Shows the unsaved value from sizes, not the stored preference.
            sizeTxt.setText(sizes[position] + "%");
            // A new listener is created on each bind, and each listener has its own Handler.
            final ResizeListener listener = new ResizeListener();
            final ImageButton decButton = (ImageButton) convertView.findViewById(R.id.pref_btn_left);
            final ImageButton incButton = (ImageButton) convertView.findViewById(R.id.pref_btn_right);
            decButton.setOnClickListener(listener);
            incButton.setOnClickListener(listener);
            decButton.setOnLongClickListener(listener);
            decButton.setOnTouchListener(listener);
            incButton.setOnLongClickListener(listener);
            incButton.setOnTouchListener(listener);
            decButton.setTag(position);
            incButton.setTag(position);
            // The row's size TextView is stored under an id key, so the listener can update that
            // row without searching the view tree.
            decButton.setTag(R.id.widget_sizee_id, sizeTxt);
            incButton.setTag(R.id.widget_sizee_id, sizeTxt);

            return convertView;
        }
        /** Listens and handles user interaction on +/- buttons */
        private final class ResizeListener implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
            @Override
            public void onClick(final View view) {
                final Integer tagPosition = (Integer) view.getTag();
                final TextView sizeTxt = (TextView) view.getTag(R.id.widget_sizee_id);
                // Other view ids leave the value unchanged, but it is still clamped and the widget
                // is still marked as changed.
                int newValue = sizes[tagPosition];
                switch (view.getId()) {
                case R.id.pref_btn_left:
                    newValue--;
                    break;
                case R.id.pref_btn_right:
                    newValue++;
                    break;
                }
                //rounding percent (200%->200%, 199.9%->199%) of max widget size
                final int maxSize = Math.min(maxPercent, (int) (widgets.get(tagPosition).getMaxScaleValue() * 100));
                // The value is clamped to 0 at the low end, so pressing minus at 0 leaves it at 0.
                if (newValue <= 0) {
                    newValue = 0;
                } else if (newValue > maxSize) {
                    newValue = maxSize;
                }
                // The name is recorded even when clamping left the value unchanged; the set keeps
                // one copy of each name.
                changedNames.add(widgets.get(tagPosition).getName());
                sizes[tagPosition] = newValue;
                sizeTxt.setText(newValue + "%");
            }

            @Override
            public boolean onLongClick(final View v) {
                resizing = true;
                postDelayedUpdate(v);
                // Returning true consumes the long press, so releasing the button does not also
                // fire onClick.
                return true;
            }

            private void postDelayedUpdate(final View view) {
                if (!resizing) {
                    clean();
                } else {
                    // Each message carries the button; handleMessage applies one step and posts
                    // again, giving about ten steps a second while the button is held.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(0, view), 100);
                }
            }

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The flag belongs to the activity, so lifting any button stops the repeating.
                    resizing = false;
                    break;
                }
                // Returns false so the button still detects clicks and long presses.
                return false;
            }

            private void clean() {
                mHandler.removeMessages(0);
            }

            /** Processes resizing */
            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (msg.what == 0) {
                        if (!resizing) {
                            clean();
                        } else {
                            final View v = (View) msg.obj;
                            onClick(v);
                            postDelayedUpdate(v);
                        }
                    }
                }
            };
        }
    }


    private final WidgetSettingActivity self = this;

    /**
     * Sizes in percent, one for each row of the filtered widget list.
     */
    private int[] sizes;
    private List<AbstractWidget> widgets;
    private int maxPercent = 200;
    private boolean resizing;
    private GA analytics = null;
    /**
     * Each widget whose size was stepped is reported once when Done is pressed.
     */
    private Set<String> changedNames = new HashSet<String>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(WidgetSettingActivity.class.getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_size_layout);
        setTitle(getString(R.string.setting_resize_widgets_title));

        final ListView list = (ListView) findViewById(R.id.widget_resize_list_view_id);

        widgets = WidgetManager.getWidgets();
        // With no widget list, the screen closes at once with RESULT_OK.
        if (widgets == null) {
            setResult(Activity.RESULT_OK);
            finish(); 
        } else {
            // Removes widgets that users may not scale from the list WidgetManager returned,
            // before the adapter and the sizes array are built from it.
            for (Iterator<AbstractWidget> iterator = widgets.iterator(); iterator.hasNext();) {
                final AbstractWidget widget = iterator.next();
                if (!widget.isScalableByUser()) {
                    iterator.remove();
                }
            }
            final WidgetAdapter adapter = new WidgetAdapter(self, widgets);
            list.setAdapter(adapter);

            final Button doneButton = (Button) findViewById(R.id.button_done_id);
            final Button resetButton = (Button) findViewById(R.id.button_reset_id);
            analytics = GA.getInstance(this);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Stops any repeating step before the sizes are saved.
                    resizing = false;
                    // Saves every size, not only the changed ones.
                    for (int i = 0; i < sizes.length; i++) {
                        final int curSize = sizes[i];
                        final AbstractWidget w = widgets.get(i);
                        w.saveSizeToPreference(curSize);
                        w.updateStyle();
                    }
                    if (changedNames.size() != 0) {
                        for (String name : changedNames) {
                            analytics.reportWidgetSize(name);
                        }
                    }
                    analytics.reportWidgetSize("Done");
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    resizing = false;
                    // The widgets write their defaults to preferences themselves, so edits not yet
                    // saved are lost. The names already recorded stay for the next Done.
                    for (AbstractWidget widget : widgets) {
                        widget.restoreDefaultSizes();
                        widget.updateStyle();
                    }
                    loadSizesFromPreferences();
                    adapter.notifyDataSetChanged();
                    analytics.reportWidgetSize("Reset");
                }
            });

            // Built here, after the listeners are set, but that is soon enough because the
            // listeners run only after onCreate returns.
            sizes = new int[widgets.size()];
            loadSizesFromPreferences();
        }
    }

    private void loadSizesFromPreferences() {
        for (int i = 0; i < widgets.size(); i++) {
            final AbstractWidget widget = widgets.get(i);
            sizes[i] = widget.getSizeFromPreference();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putIntArray("sizeArray", sizes);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the restored array replaces the values loaded from preferences
        // and keeps edits not yet saved.
        sizes = savedInstanceState.getIntArray("sizeArray");
    }

    @Override
    public void onResume() {
        // Records the resume time before the superclass call.
        AppStartTrace.setLauncherActivityOnResumeTime(WidgetSettingActivity.class.getName());
        super.onResume();
    }
    @Override
    protected void onStart() {
        // Records the start time before the superclass call.
        AppStartTrace.setLauncherActivityOnStartTime(WidgetSettingActivity.class.getName());
        super.onStart();
    }
}
