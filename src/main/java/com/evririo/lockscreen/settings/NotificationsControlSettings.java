package com.evririo.lockscreen.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.ui.DimmerHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the notifications on the lock screen on and off: those of each plugin, and those of
 * external sites.
 */
public class NotificationsControlSettings extends DimmerHost {

    private final List<ILockScreenPlugin> plugins = new ArrayList<>();
    private ExternalSiteSetting externalSites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notifications_control_title);
        setContentView(R.layout.notifications_control_layout);

        plugins.addAll(PluginsController.getDefaultInstance().getPluginList());
        externalSites = new ExternalSiteSetting(getApplicationContext());

        // One row per plugin, then external sites last.
        final List<String> names = new ArrayList<>();
        for (ILockScreenPlugin plugin : plugins) {
            names.add(plugin.getName());
        }
        names.add(externalSites.getName());

        final ListView list = (ListView) findViewById(R.id.notifications_control_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < plugins.size(); i++) {
            list.setItemChecked(i, PluginSettings.isNotificationEnabled(this, plugins.get(i)));
        }
        list.setItemChecked(plugins.size(), externalSites.isEnabled());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final boolean enabled = list.isItemChecked(position);
                if (position < plugins.size()) {
                    final ILockScreenPlugin plugin = plugins.get(position);
                    PluginSettings.setNotificationEnabled(NotificationsControlSettings.this, plugin, enabled);
                    plugin.setNotificationEnabled(enabled);
                } else {
                    externalSites.setEnabled(enabled);
                }
            }
        });
    }
}
