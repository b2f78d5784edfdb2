package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the starter gallery: icon, title, description, an on/off switch and a menu (settings,
 * explore). Lists the local starters and the gallery's, by title; {@link #getFilter()} matches the
 * words of the title and description (see {@link StarterItem#toString()}).
 */
public class StarterListAdapter extends ArrayAdapter<StarterItem> implements StarterListObserver {

    /** Names of the menu actions, as reported to the listener. */
    static final String ACTION_SETTINGS = "Settings";
    static final String ACTION_EXPLORE = "Explore";

    /**
     * What the host does with the user's actions on the rows.
     */
    public interface GalleryActionListener {
        void onPluginStatusChanged(StarterItem starterItem, boolean newEnableStatus);

        void onGalleryMenuClick(StarterItem relatedItem, String actionName);

        void onLaunchSettingsIntent(StarterItem starterItem);

        void onPluginAction(StarterItem starterItem);
    }

    /**
     * The popup with the actions of one row; one at a time.
     */
    public interface PopupMenuView {
        void show(View anchor, List<String> actionNames, List<String> actionTitles,
                  PopupMenu.OnMenuItemClickListener listener);

        void dismiss();
    }

    protected final StarterGalleryManager manager;
    protected final Comparator<StarterItem> comparator = new Comparator<StarterItem>() {
        @Override
        public int compare(StarterItem item, StarterItem item2) {
            return String.valueOf(item.getTitle()).compareToIgnoreCase(String.valueOf(item2.getTitle()));
        }
    };
    private final GalleryActionListener actionListener;
    private final PopupMenuView popupMenuView;
    private final LayoutInflater inflater;

    public StarterListAdapter(Context context, GalleryActionListener actionListener, StarterGalleryManager manager,
                              PopupMenuView popupMenuView) {
        super(context, 0, new ArrayList<StarterItem>());
        this.actionListener = actionListener;
        this.manager = manager;
        this.popupMenuView = popupMenuView;
        inflater = LayoutInflater.from(context);
        refresh();
    }

    /**
     * Shows the manager's local and gallery items again.
     */
    @Override
    public void refresh() {
        setNotifyOnChange(false);
        clear();
        addAll(manager.getLocalItems());
        addAll(manager.getDisplayedItems());
        sort(comparator);
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.starter_gallery_item, parent, false);
        }
        final StarterItem item = getItem(position);

        final ImageView icon = (ImageView) view.findViewById(R.id.starter_gallery_item_icon);
        icon.setImageDrawable(item.getIcon(new ImageViewTarget(icon)));
        ((TextView) view.findViewById(R.id.starter_gallery_item_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.starter_gallery_item_description)).setText(item.getDescription());

        final CompoundButton toggle = (CompoundButton) view.findViewById(R.id.starter_gallery_item_switch);
        // Detached while the recycled row is set, so only the user's flips are handled.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(item.isEnabled());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                manager.setStarterEnabled(item, isChecked);
                manager.setPersistEnabled(item, isChecked);
                actionListener.onPluginStatusChanged(item, isChecked);
                actionListener.onPluginAction(item);
            }
        });

        final View menu = view.findViewById(R.id.starter_gallery_item_menu);
        final boolean hasSettings = item.getSettingsIntent() != null;
        menu.setVisibility(hasSettings || item.isExplorable() ? View.VISIBLE : View.INVISIBLE);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v, item, hasSettings);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.onItemClicked(item);
                actionListener.onPluginAction(item);
            }
        });
        return view;
    }

    private void showMenu(View anchor, final StarterItem item, boolean hasSettings) {
        final List<String> names = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        if (hasSettings) {
            names.add(ACTION_SETTINGS);
            titles.add(getContext().getString(R.string.starter_gallery_menu_settings));
        }
        if (item.isExplorable()) {
            names.add(ACTION_EXPLORE);
            titles.add(getContext().getString(R.string.starter_gallery_menu_explore));
        }
        popupMenuView.show(anchor, names, titles, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final String action = names.get(menuItem.getItemId());
                if (ACTION_SETTINGS.equals(action)) {
                    actionListener.onLaunchSettingsIntent(item);
                    manager.openSettings(item);
                } else {
                    manager.explore(item);
                }
                actionListener.onGalleryMenuClick(item, action);
                actionListener.onPluginAction(item);
                return true;
            }
        });
    }
}
