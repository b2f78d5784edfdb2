/*
 * A search box text field that can report submissions to GA. Any editor action listener set on it
 * is wrapped. After the original listener handles an action, the wrapper reports a native Yahoo
 * search only when reporting is switched on, the listener returned true and the text is not empty.
 */
package com.evririo.lockscreen.plugins.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.statistics.GA;

/**
 * Edit text used by the Yahoo search box, extended with the ability
 * to report search key presses to statistics.
 */
public class YahooSearchEditText extends EditText {

    /**
     * Off by default, so nothing is reported until setEnableOnSearchKeyPressReporting(true) is
     * called.
     */
    private boolean reportingEnabled = false;

    public YahooSearchEditText(Context context) {
        super(context);
    }

    public YahooSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YahooSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnEditorActionListener(OnEditorActionListener l) {
        // The wrapping happens on every set, so the reporting also applies to listeners installed
        // by other code, such as the search SDK.
        super.setOnEditorActionListener(new EditorActionWrapper(l));
    }

    public void setEnableOnSearchKeyPressReporting(boolean enableOnSearchKeyPressReporting) {
        this.reportingEnabled = enableOnSearchKeyPressReporting;
    }

    private class EditorActionWrapper implements OnEditorActionListener {

        private OnEditorActionListener listener;

        public EditorActionWrapper(OnEditorActionListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = listener.onEditorAction(v, actionId, event);
            // Read after the listener runs, so it reflects any change the listener made to the
            // text. It is not trimmed, so spaces alone count as a query.
            String query = YahooSearchEditText.this.getText().toString();
            if (reportingEnabled && result && !query.isEmpty()) {
                ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getSearchPlugin();
                GA.getInstance(getContext()).reportPluginSearch(plugin.getPluginId(),
                        SearchProviderEntity.ProviderName.YAHOO.toString(),
                        "Native",
                        "NA");
            }
            return result;
        }
    }
}
