package com.evririo.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.background.BackgroundPickerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.startergallery.StarterGalleryActivity;
import com.evririo.lockscreen.settings.ThemeSettingsActivity;
import com.evririo.lockscreen.settings.WidgetSettingActivity;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionRequestReason;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;

import java.util.Arrays;
import java.util.List;

/**
 * Rows of the sliding customization menu: a title and an icon each, and a tap opens the screen of
 * the row. A row's screen follows its place in R.array.customization_prefs_labels (themes,
 * wallpaper, starters, widgets, search, settings), whatever rows are hidden. The titles are read
 * again when the app's language changes.
 */
class PersonalCustomizationAdapter extends ArrayAdapter<Pair<String, BitmapResolver.DrawableTarget>>
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int THEMES = 0;
    private static final int WALLPAPER = 1;
    private static final int STARTERS = 2;
    private static final int WIDGETS = 3;
    private static final int SEARCH = 4;
    private static final int SETTINGS = 5;

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * Index of each row in the labels array.
     */
    private final int[] itemIndices;
    private final String[] titles;
    private boolean started;
    private boolean labelsOutdated;

    PersonalCustomizationAdapter(@NonNull Activity activity,
                                 @NonNull List<Pair<String, BitmapResolver.DrawableTarget>> items) {
        super(activity, R.layout.sliding_menu_row, items);
        this.activity = activity;
        final List<String> labels = Arrays.asList(
                activity.getResources().getStringArray(R.array.customization_prefs_labels));
        itemIndices = new int[items.size()];
        titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            titles[i] = items.get(i).first;
            itemIndices[i] = labels.indexOf(titles[i]);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reads the row titles from the resources, in the current language.
     */
    void refreshMenuLabels() {
        final String[] labels = activity.getResources().getStringArray(R.array.customization_prefs_labels);
        for (int i = 0; i < titles.length; i++) {
            if (itemIndices[i] >= 0 && itemIndices[i] < labels.length) {
                titles[i] = labels[itemIndices[i]];
            }
        }
        labelsOutdated = false;
        notifyDataSetChanged();
    }

    void onStart() {
        started = true;
        if (labelsOutdated) {
            refreshMenuLabels();
        }
    }

    void onStop() {
        started = false;
    }

    void unregisterPrefsListener() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (activity.getString(R.string.pref_screen_languages_key).equals(key)) {
            if (started) {
                refreshMenuLabels();
            } else {
                labelsOutdated = true;
            }
        }
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.sliding_menu_row, parent, false);
        ((TextView) row.findViewById(R.id.menu_row_title)).setText(titles[position]);
        ((ImageView) row.findViewById(R.id.menu_row_icon))
                .setImageDrawable(getItem(position).second.createDrawable(null));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(itemIndices[position]);
            }
        });
        return row;
    }

    private void open(int item) {
        switch (item) {
            case THEMES:
                startScreen(ThemeSettingsActivity.class);
                break;
            case WALLPAPER:
                final PermissionChecker permissionChecker = PermissionChecker.getInstance();
                if (permissionChecker.isGranted(PermissionsGroup.BACKGROUND_PICKER_ACTIVITY)) {
                    AppUtils.dispatchIntent(activity, new Intent(activity, BackgroundPickerActivity.class));
                } else {
                    permissionChecker.request(PermissionRequestReason.USE_FEATURE,
                            PermissionsGroup.BACKGROUND_PICKER_ACTIVITY);
                }
                break;
            case STARTERS:
                startScreen(StarterGalleryActivity.class);
                break;
            case WIDGETS:
                startScreen(WidgetSettingActivity.class);
                break;
            case SEARCH:
                PluginsController.getDefaultInstance().getSearchPlugin().openStarterFromEntry("SlidingMenu");
                break;
            case SETTINGS:
                startScreen(PreferencesActivity.class);
                break;
            default:
                break;
        }
    }

    private void startScreen(Class<? extends Activity> screen) {
        Intent intent = new Intent(activity, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
