/*
 * Settings screen for one web view plugin, selected by a starter name from the launching intent.
 * It shows the plugin header with an enable checkbox and lists the plugin's URL configs from
 * WebUrlStore when there is more than one. A long press on the header adds a new URL config. The
 * header checkbox and the per-config checkboxes keep each other in step through the enabled count.
 * Edits stay in memory, flagged by hasChanges, until onPause or a new URL writes them back and
 * asks the plugin to reload on the queue executor.
 */
package com.evririo.lockscreen.plugins.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.webview.config.SetterConfig;
import com.evririo.lockscreen.plugins.webview.config.WebUrlStore;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.List;

public class WebViewSettingsActivity extends BaseActivity2 {

    /**
     * Plugin key from the intent; every plugin lookup in this screen uses it.
     */
    private String mStarterName;

    private BaseAdapter adapter;

    private ListView configsList;
    private ImageView pluginIcon;
    private TextView pluginName;
    private TextView pluginDescription;
    private CheckBox enableCheckBox;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Working copy of the configs: toggles change it in memory, and reloadItems replaces it from
     * the store.
     */
    private List<SetterConfig> items = new ArrayList<>();
    /**
     * Set by any config change and not cleared after saving, so each later pause saves again.
     */
    private boolean hasChanges = false;
    private SharedPreferences mSharedPreferences;
    private String mKey;
    private Typefaces typefaces = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.plugins.webview.WebViewSettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_properties_activity);
        typefaces = StyleFontCreator.createDefault();

        // Must run before the plugin lookup, because it reads mStarterName from the intent.
        initialize();

        final ILockScreenPlugin pluginByKey =
                PluginsController.getDefaultInstance().getPluginByKey(mStarterName);

        // An unknown key closes the screen before any view is bound.
        if (pluginByKey == null) {
            finish();
            return;
        }

        // The title is taken from the plugin only for WebViewPlugin instances.
        if (pluginByKey instanceof WebViewPlugin) {
            setTitle(pluginByKey.getName());
        }

        // Preferences must be set before isPluginEnabled and the toggle handlers read them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        updatePluginKey();
        // The listener has to exist before bindPluginView attaches it to the header checkbox.
        createCheckedListener();
        bindPluginView();
    }

    @Override
    public void onPause() {

        // Saves edited configs, then has the plugin reload off the main thread.
        if (hasChanges) {
            WebUrlStore
                    .getInstance(getApplicationContext())
                    .updateConfigs(items);

            updatePluginState();
        }
        super.onPause();
    }

    private void updatePluginState() {
        // The plugin is looked up again when the task runs, and only a WebViewPlugin reloads.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final ILockScreenPlugin plugin =
                                PluginsController.getDefaultInstance().getPluginByKey(
                                        mStarterName);
                        if (plugin instanceof WebViewPlugin) {
                            ((WebViewPlugin) plugin).updateData();
                        }
                    }
                }
        );
    }

    private void initialize() {
        final Intent intent = getIntent();
        if (intent != null) {
            mStarterName = intent.getStringExtra("com.evririo.lockscreen.plugins.STARTER_NAME_KEY");
        }

        configsList = (ListView) findViewById(R.id.configs_list);
        reloadItems();
    }

    private void reloadItems() {

        // Without a starter name, the current list, initially empty, is kept.
        if (mStarterName != null) {
            items = WebUrlStore.getInstance(getApplicationContext())
                    .getSettingsConfigs(mStarterName);
        }

        // With a single config or none, the list is hidden, and the adapter from an earlier load
        // is kept.
        if (items.size() > 1) {
            adapter = new SettingsAdapter();
            configsList.setAdapter(adapter);
            configsList.setVisibility(View.VISIBLE);
        } else {
            configsList.setVisibility(View.GONE);
        }
    }

    private void updatePluginKey() {
        final ILockScreenPlugin pluginByKey =
                PluginsController.getDefaultInstance().getPluginByKey(mStarterName);
        // Other plugin types get an empty key, so mKey is never null after this and
        // hasNoPrefsOrKey depends only on the preferences.
        if (pluginByKey instanceof WebViewPlugin) {
            mKey = pluginByKey.getPluginEnabledKeyByPackage();
        } else {
            mKey = "";
        }
    }

    private boolean hasNoPrefsOrKey() {
        return mSharedPreferences == null || mKey == null;
    }

    private void bindPluginView() throws Resources.NotFoundException {
        final View pluginLayout = findViewById(R.id.enable_plugin);
        final ILockScreenPlugin pluginByKey =
                PluginsController.getDefaultInstance().getPluginByKey(mStarterName);
        pluginIcon = (ImageView) pluginLayout.findViewById(R.id.plugin_icon);
        ImageViewTarget bitmapTarget = new ImageViewTarget(pluginIcon);
        pluginIcon.setImageDrawable(pluginByKey.getIcon(bitmapTarget));

        pluginName = (TextView) pluginLayout.findViewById(R.id.plugin_name);
        String value = pluginByKey != null ? pluginByKey.getName() : "WebView";
        pluginName.setText(value);
        pluginDescription = (TextView) pluginLayout.findViewById(R.id.plugin_description);
        value = pluginByKey != null ? pluginByKey.getDescription()
                : "Choose widgets";
        pluginDescription.setText(value);
        enableCheckBox = (CheckBox) pluginLayout.findViewById(R.id.plugin_enable);
        // The box is checked before the listener is attached, so setting the initial state does
        // not call onPluginToggled.
        final boolean pluginEnabled = isPluginEnabled();
        enableCheckBox.setChecked(pluginEnabled);
        enableCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                showAddUrlDialog();
                // false leaves the long press unconsumed after the dialog opens.
                return false;

            }
        };
        pluginLayout.setOnLongClickListener(longClickListener);
    }

    private boolean isPluginEnabled() {
        // Missing preferences count as disabled, as does an absent stored value.
        return !hasNoPrefsOrKey() ? mSharedPreferences.getBoolean(mKey, false) : false;
    }

    private void createCheckedListener() {
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                onPluginToggled(isChecked);
            }
        };
    }

    /**
     * Counts configs whose enabled flag is set; an empty list gives 0.
     */
    private int countEnabledItems() {
        int count = 0;
        for (SetterConfig item : items) {
            count = item.isEnabled() ? count + 1 : count;
        }
        return count;
    }

    private void onPluginToggled(final boolean isChecked) {

        if (!hasNoPrefsOrKey()) {

            final int enabled = countEnabledItems();

            // Turning the plugin on while no config is enabled enables them all. For example,
            // three disabled configs all become enabled, the change is flagged and the list
            // redraws.
            if (enabled == 0 && isChecked) {
                for (SetterConfig item : items) {
                    item.setEnabled(true);
                }
                hasChanges = true;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            final ILockScreenPlugin pluginByKey =
                    PluginsController.getDefaultInstance().getPluginByKey(mStarterName);

            // The enabled state is stored through PluginSettings and is also set on the plugin
            // object.
            PluginSettings.setPluginEnabled(getApplicationContext(), pluginByKey,
                    isChecked, true);

            pluginByKey.setEnabled(isChecked);
        }
    }

    private void showAddUrlDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_urls_dialog_title);
        final LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.add_webview_url_dialog_layout, null, false);

        builder.setView(view);

        // The negative button has no listener, so it only dismisses.
        builder.setNegativeButton(R.string.cld_skip, null);
        builder.setPositiveButton(R.string.ls_dismiss_button_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The inflated view is passed on so saveNewUrl can read its three inputs.
                        saveNewUrl(view);
                    }
                });

        AppUtils.showDialogSafe(builder);
    }

    private void saveNewUrl(final View view) {

        // One toast serves both checks; its text is swapped when the screen number fails to parse.
        final Toast toast = Toast.makeText(WebViewSettingsActivity.this,
                R.string.toast_url_cant_be_empty, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);

        final EditText urlTitleInput = (EditText) view.findViewById(R.id.url_title_input);
        final EditText urlInput = (EditText) view.findViewById(R.id.url_input);
        final EditText urlScreenInput = (EditText) view.findViewById(R.id.url_screen_input);

        final String title = urlTitleInput.getText().toString();
        final String url = urlInput.getText().toString();
        final String screen = urlScreenInput.getText().toString();

        int iScreen;

        // An empty URL shows the toast and saves nothing; the title may be empty.
        if (url.isEmpty()) {
            toast.show();
        } else {
            try {
                // The screen field must be a whole number: "2" gives 2, while "" or "2a" show the
                // number toast and return.
                final Integer parsed = Integer.parseInt(screen);
                iScreen = parsed.intValue();
            } catch (final NumberFormatException e) {
                toast.setText(R.string.toast_screen_should_be_number);
                toast.show();
                return;
            }

            final SetterConfig entity = new SetterConfig();
            entity.setStarterName(mStarterName);
            entity.setTitle(title);
            entity.setUrl(url);
            entity.setScreen(iScreen);

            // Pending toggles are written first, because reloadItems below replaces items with the
            // store's contents and would drop them.
            if (hasChanges) {
                WebUrlStore.getInstance(getApplicationContext())
                        .updateConfigs(items);
            }

            final List<SetterConfig> entities = new ArrayList<>();
            entities.add(entity);
            WebUrlStore.getInstance(getApplicationContext())
                    .addConfigs(entities);

            // Reloading makes the list visible once the new entry brings the count above one.
            reloadItems();
            updatePluginState();
        }
    }

    @Override
    protected void onResume() {
        // Records the resume time for the Firebase startup trace before the normal lifecycle call.
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.plugins.webview.WebViewSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.plugins.webview.WebViewSettingsActivity");
        super.onStart();
    }

    private class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Rows read items by position directly, so getItem and getItemId carry no data.
         */
        @Override
        public Object getItem(final int i) {
            return null;
        }

        @Override
        public long getItemId(final int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View rowView, final ViewGroup viewGroup) {
            SettingsViewHolder holder;
            // A new row is inflated with its child views cached in a holder; a recycled row reuses
            // the holder from its tag.
            if (rowView == null) {
                rowView = getLayoutInflater()
                        .inflate(R.layout.setting_plugin_item, null, false);
                holder = new SettingsViewHolder();
                holder.enableBox = (CheckBox) rowView.findViewById(R.id.plugin_enable);
                holder.nameView = (TextView) rowView.findViewById(R.id.plugin_name);
                holder.descriptionView = (TextView) rowView.findViewById(R.id.plugin_description);
                holder.iconView = (ImageView) rowView.findViewById(R.id.plugin_icon);
                holder.separatorView = rowView.findViewById(R.id.plugin_separator);
                rowView.setTag(holder);
            } else {
                holder = (SettingsViewHolder) rowView.getTag();
            }

            holder.separatorView.setVisibility(View.GONE);

            final SetterConfig item = items.get(i);
            holder.nameView.setText(item.getTitle());
            // Configs that are not toggleable show a disabled title and checkbox.
            holder.nameView.setEnabled(item.isToggle());
            holder.descriptionView.setText(item.getDescription());

            if (!TextUtils.isEmpty(item.getIcon())) {
                BitmapResolver.getInstance().getPicasso()
                        .load(item.getIcon())
                        .into(holder.iconView);
            } else {
                // Clears any icon left on a recycled row.
                holder.iconView.setImageDrawable(null);
            }
            // The old listener belongs to whatever item this row showed before; detaching it stops
            // setChecked from changing that item.
            holder.enableBox.setOnCheckedChangeListener(null);
            holder.enableBox.setEnabled(item.isToggle());
            holder.enableBox.setChecked(item.isEnabled());

            holder.enableBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView,
                                                     final boolean isChecked) {
                            item.setEnabled(isChecked);
                            hasChanges = true;
                            // The count is taken after this item's change has been applied.
                            int count = countEnabledItems();

                            // Enabling the first config checks the header and stores the enabled
                            // key, and disabling the last one clears both. For example, with two
                            // configs both off, checking one makes the count 1 and checks the
                            // header.
                            if (count == 1 && isChecked) {
                                persistEnabled(isChecked);
                            }

                            if (count == 0 && !isChecked) {
                                persistEnabled(isChecked);
                            }

                        }
                    });

            holder.nameView.setTypeface(typefaces.getInstance(rowView.getContext()));
            holder.descriptionView.setTypeface(typefaces.getInstance(rowView.getContext()));
            return rowView;
        }

        private void persistEnabled(final boolean isChecked) {
            // If this changes the header checkbox, its listener also runs onPluginToggled. The
            // count is then non-zero when enabling, so no mass enable happens.
            enableCheckBox.setChecked(isChecked);
            final SharedPreferences.Editor edit = mSharedPreferences.edit();
            // The enabled key is also written here directly.
            edit.putBoolean(mKey, isChecked);
            edit.apply();
        }

        private class SettingsViewHolder {
            CheckBox enableBox;
            TextView nameView;
            TextView descriptionView;
            ImageView iconView;
            View separatorView;
        }
    }
}
