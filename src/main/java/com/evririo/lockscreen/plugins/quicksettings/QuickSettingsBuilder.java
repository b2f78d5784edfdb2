/*
 * Builds a three-column grid of quick settings tiles and keeps each tile in step with device
 * state. buildView inflates the container, loads the on/off drawables and adds a tile for each
 * available feature: wifi, search, sound mode, bluetooth, selfie and flashlight. It then wraps
 * everything in a QuickSettingsPanel and must run before the other methods have any tile to act
 * on. Each tile is stored in itemLayouts under its view id and carries an ItemHolder tag, so later
 * updates find it by id. The wifi and bluetooth animation flags are shared by
 * setAnimationDrawable, updateItem, the reset methods and setLoadingVisible, and together they
 * decide whether the panel reports itself as animated.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginNotificationContext;
import com.evririo.lockscreen.plugins.quicksettings.flashlight.BaseFlashlightHandler;
import com.evririo.lockscreen.plugins.quicksettings.flashlight.FlashlightHandler;
import com.evririo.lockscreen.plugins.search.persistent.SearchPersistence;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.sliderPlugin.LoadingView;
import com.evririo.lockscreen.ui.viewWithTouch.ChildGridLayout;
import com.evririo.lockscreen.ui.viewWithTouch.ChildRelativeLayout;
import com.evririo.lockscreen.ui.viewWithTouch.ChildImageView;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

import java.util.Hashtable;
import java.util.Map;

/**
 * As the flashlight callback, it refreshes the flashlight tile, posts or cancels its notification
 * and toggles flashlight and selfie tile visibility; it ignores the flash support result.
 */
public class QuickSettingsBuilder implements BaseFlashlightHandler.FlashlightCallback,  FlashlightController.FlashSupportCallback{

    /**
     * Set as the tag of every tile layout, so updates reach the icon and label without a view
     * search; createItem fills its fields directly.
     */
    static class ItemHolder {
        private ChildImageView icon;
        private TextView label;

        public ChildImageView getIcon() {
            return icon;
        }

        public TextView getLabel() {
            return label;
        }
    }

    private static final String TAG = "QuickSettingsBuilder";

    private QuickSettingsController mQuickSettings;
    private ChildGridLayout gridLayout;

    private QuickSettingsPanel panel;
    private LoadingView loadingView;
    private FrameLayout container;

    /**
     * True while the matching tile shows an AnimationDrawable; set in setAnimationDrawable,
     * cleared in updateItem or the reset methods, and OR-ed into the panel's animated flag.
     */
    private boolean wifiAnimating = false;
    private boolean bluetoothAnimating = false;

    private final FlashlightHandler controller;
    private Drawable wifiOnIcon;
    private Drawable wifiOffIcon;
    private Drawable bluetoothOnIcon;
    private Drawable bluetoothOffIcon;
    private Drawable normalModeIcon;
    private Drawable vibrateModeIcon;
    private Drawable muteModeIcon;
    private Drawable flashlightOnIcon;
    private Drawable flashlightOffIcon;

    private Drawable searchOnIcon;
    private Drawable searchOffIcon;

    private Drawable selfieOnIcon;
    private Drawable selfieOffIcon;

    /**
     * First icons given to the wifi and bluetooth tiles; they are replaced by enabled-state
     * drawables only after an animation ends or a reset.
     */
    private StateListDrawable wifiStateIcon;
    private StateListDrawable bluetoothStateIcon;

    private final Typefaces typefaces;
    /**
     * Tile layouts keyed by view id. A later createItem with the same id overwrites the entry, so
     * lookups return the most recently built tile.
     */
    private final Map<Integer, ChildRelativeLayout> itemLayouts = new Hashtable<>();
    private final Resources res;

    /**
     * The controller gets this builder as its callback, so flashlight events arrive here;
     * resources come from the application, not from the context passed to buildView.
     */
    public QuickSettingsBuilder(QuickSettingsController quickSettings) {
        this.mQuickSettings = quickSettings;
        typefaces = StyleFontCreator.createDefault();
        res = Application.getInstance().getResources();
        controller = BaseFlashlightHandler.createHandler(this, Application.getInstance());
    }

    public FlashlightHandler getController() {
        return controller;
    }

    /**
     * Sets container, loadingView, gridLayout and panel, and refills itemLayouts. Each tile is
     * added and then updated right away, and that order matters: updateItem returns early for any
     * id not yet in itemLayouts.
     */
    QuickSettingsPanel buildView(Context context) {
        container = (FrameLayout) LayoutInflater.from(context).inflate(
                R.layout.quick_settings_container_layout, null, false);
        loadingView = (LoadingView) container.findViewById(R.id.dots_loading_view);

        gridLayout = new ChildGridLayout(context);
        gridLayout.setMinRowNumber(3);
        gridLayout.setColumnNumber(3);
        gridLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // One dimension pads only the top and the right; the left and bottom padding stay at zero.
        int horizontalPadding = (int) context.getResources().getDimension(R.dimen.quick_settings_container_padding);
        gridLayout.setPadding(0, horizontalPadding,
                horizontalPadding, 0);

        wifiOnIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_wifi));
        wifiOffIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_wifi_disabled));
        bluetoothOnIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_bluetooth));
        bluetoothOffIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_bluetooth_disabled));
        normalModeIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_normal));
        muteModeIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_mute));
        vibrateModeIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_vibrate));
        flashlightOnIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_flashlight));
        flashlightOffIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_flashlight_disabled));

        searchOnIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_search_on));
        searchOffIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_search_off));

        selfieOnIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_selfiey_on));
        selfieOffIcon = PreloadedDrawables.getDrawable(res.getString(R.string.drawable_icon_qs_selfiey_off));



        // Picks by press state alone: off image normally, on image while pressed, whatever the
        // actual wifi state is. Bluetooth below is built the same way.
        wifiStateIcon = new StateListDrawable();
        wifiStateIcon.addState(new int[]{-android.R.attr.state_pressed}, wifiOffIcon);
        wifiStateIcon.addState(new int[]{android.R.attr.state_pressed}, wifiOnIcon);

        bluetoothStateIcon = new StateListDrawable();
        bluetoothStateIcon.addState(new int[]{-android.R.attr.state_pressed}, bluetoothOffIcon);
        bluetoothStateIcon.addState(new int[]{android.R.attr.state_pressed}, bluetoothOnIcon);

        WifiManager wifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A tile is added only when its system service or adapter exists, so on a device without
        // bluetooth no bluetooth tile is ever built or updated.
        if (wifiManager != null) {
            addItemWithDrawable(context, R.id.wifi_quick_setting, wifiStateIcon, R.string.wifi_title,gridLayout);
            // The wifi state is read once here; later changes have to arrive through updateItem.
            updateItem(R.id.wifi_quick_setting, wifiManager.isWifiEnabled(), 0);
        }

        // The search tile is updated with false, but updateItem gives search an enabled-state
        // drawable and skips setEnabled for it, so that flag is not applied.
        if (SearchPersistence.isSearchEnabled(context)) {
            addItemWithIcon(context, R.id.search_quick_setting, R.drawable.drawable_qs_search, R.string.search_title_default_value,gridLayout);
            updateItem(R.id.search_quick_setting, false, 0);
        }

        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            addItemWithIcon(context, R.id.sound_mode_quick_setting, R.drawable.drawable_qs_sound_mode, R.string.normal_mode_title,gridLayout);
            // The ringer mode is passed as mode, which updateItem reads only for this tile to pick
            // the icon and label.
            updateItem(R.id.sound_mode_quick_setting, true, audioManager.getRingerMode());
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            addItemWithDrawable(context, R.id.bluetooth_quick_setting, bluetoothStateIcon, R.string.bluetooth_title,gridLayout);
            updateItem(R.id.bluetooth_quick_setting, bluetoothAdapter.isEnabled(), 0);
        }

        // Added without any capability check; onReinitDone later shows or hides it once camera
        // permission and flash availability are known.
        addItemWithIcon(context, R.id.selfie_quick_setting, R.drawable.drawable_qs_selfie, R.string.selfie_title,gridLayout);
        updateItem(R.id.selfie_quick_setting, false, 0);

        // With the config flag on, no flashlight tile exists, so setFlashlightVisible and
        // flashlight updates find no entry and do nothing.
        if (!AppUtils.isConfigFlagEnabled()) {
            synchronized (itemLayouts) {
                // The check prevents a second flashlight tile in the current grid, while a fresh
                // grid from a repeated run on the same builder still gets its own tile.
                if (!itemLayouts.containsKey(R.id.flashlight_quick_setting)
                        || itemLayouts.get(R.id.flashlight_quick_setting).getParent() != gridLayout) {
                    // The container was inflated from the context passed to buildView, so its
                    // context is that same context.
                    addItemWithIcon(container.getContext(),
                            R.id.flashlight_quick_setting,
                            R.drawable.drawable_qs_flashlight,
                            R.string.flashlight_title, gridLayout);
                    updateItem(R.id.flashlight_quick_setting, false, 0);
                }
            }
        } else {
            Logger.d(TAG, "initializeSettings: hasFlash=%s");
        }

        // Index 0 places the grid before the container's other children, such as the loading view,
        // so it is drawn beneath them.
        container.addView(gridLayout, 0);

        panel = new QuickSettingsPanel(context, container);

        return panel;
    }

    /**
     * Does nothing until buildView has set loadingView. The panel stays animated while either tile
     * animates, even when the dots are hidden. The surface is then invalidated so the change is
     * drawn.
     */
    void setLoadingVisible(boolean isVisible) {
        if (loadingView != null) {
            panel.setAnimated2(wifiAnimating || bluetoothAnimating || isVisible);
            if (isVisible) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation();
            } else {
                loadingView.setVisibility(View.INVISIBLE);
                loadingView.stopAnimation();
            }
            SurfaceView sView = SurfaceView.getInstance();
            if (sView != null) {
                sView.invalidateView();
            }
        }
    }

    /**
     * Returns whatever the controller's applyFlashMode reports, with this builder as callback; the
     * annotation marks it for worker threads, not the UI thread.
     */
    @WorkerThread
    public boolean isFlashlightOn() {
        return controller.applyFlashMode(this);
    }

    public boolean isFlashAvailable() {
        return controller.isFlashAvailable();
    }

    /**
     * Flashlight visibility depends on the FLASH permission group, while selfie visibility checks
     * only the CAMERA permission.
     */
    private boolean hasFlashPermission() {
        return PermissionChecker.getInstance().isGroupGranted(PermissionsGroup.FLASH);
    }

    private boolean hasCameraPermission() {

        return PermissionChecker.getInstance().isPermissionGranted(Manifest.permission.CAMERA);
    }



    /**
     * Passes a null state drawable, which makes createItem load the icon from the resource id.
     */
    private ChildRelativeLayout addItemWithIcon(Context context, int id, int iconResId, int titleResId, ViewGroup root) {
        return createItem(context, id, null, iconResId, titleResId, root);
    }

    /**
     * The -1 icon id is never read, because every caller passes a non-null state drawable.
     */
    private void addItemWithDrawable(Context context, int id, Drawable stateIcon, int titleResId, ViewGroup root) {
        createItem(context, id, stateIcon,-1, titleResId, root);
    }

    /**
     * Inflates with root only for layout params, then adds the item itself after registering it.
     * The label keeps its string resource id as its tag so update() can reload the text. Clicks go
     * to the QuickSettingsController given to the constructor, and the id set here tells tiles
     * apart.
     */
    private ChildRelativeLayout createItem(Context context, int id, Drawable stateIcon, int iconResId, int titleResId, ViewGroup root) {
        ChildRelativeLayout item = (ChildRelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.quick_settings_layout, root, false);
        item.setId(id);
        ChildImageView image = (ChildImageView) item.findViewById(R.id.quick_settings_image_view);
        if (stateIcon != null) {
            image.setImageDrawable(stateIcon);
        } else {
            image.setImageResource(iconResId);
        }

        TextView title = (TextView) item.findViewById(R.id.quick_settings_text_view);
        title.setTypeface(typefaces.getInstance(context));
        title.setText(titleResId);
        title.setTag(titleResId);

        ItemHolder holder = new ItemHolder();
        holder.icon = image;
        holder.label = title;

        item.setTag(holder);

        item.getGestureController().setClickListener(mQuickSettings);

        // Replaces any earlier tile with this id, so after a rebuild the map points at the new
        // grid's views.
        itemLayouts.put(id, item);

        root.addView(item);

        return item;
    }

    /**
     * Expects a tile made by createItem, whose tag is an ItemHolder. Only wifi and bluetooth set
     * an animating flag; for any other id, the next updateItem of that tile recomputes the panel
     * flag from the two flags alone.
     */
    void setAnimationDrawable(View item, AnimationDrawable drawable) {
        ItemHolder imageHolder = (ItemHolder) item.getTag();
        ChildImageView imageView = imageHolder.getIcon();
        imageView.setImageDrawable(drawable);
        ((AnimationDrawable) imageView.getDrawable()).start();

        int id = item.getId();
        if (id == R.id.wifi_quick_setting) {
            wifiAnimating = true;
        } else if (id == R.id.bluetooth_quick_setting) {
            bluetoothAnimating = true;
        }
        if (panel != null) {
            panel.setAnimated2(true);
        }
    }

    /**
     * An empty state set matches any state, so it must come after the pressed entry, since
     * StateListDrawable uses the first matching entry.
     */
    private StateListDrawable pressedStateDrawable(Drawable pressedDrawable, Drawable normalDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{}, normalDrawable);
        return drawable;
    }

    /**
     * Chooses its image from the view's enabled state, which updateItem sets through setEnabled,
     * so the icon switches without swapping the drawable.
     */
    private StateListDrawable enabledStateDrawable(Drawable enabledDrawable, Drawable disabledDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
        drawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
        return drawable;
    }

    /**
     * Ends a running animation, applies per-tile icons, then sets the enabled state so
     * enabled-state drawables pick their image. Unknown ids return silently; mode is read only for
     * sound mode, and an unmatched ringer mode leaves its icon and label unchanged. Example:
     * updateItem(wifi, true, 0) after setAnimationDrawable stops the animation, installs the
     * on/off drawable, clears wifiAnimating and shows wifiOnIcon.
     */
    public void updateItem(int id, boolean enable, int mode) {
        ChildRelativeLayout layout = itemLayouts.get(id);
        if (layout == null) {
            return;
        }

        ItemHolder imageHolder = (ItemHolder) layout.getTag();
        if (imageHolder.getIcon().getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) imageHolder.getIcon().getDrawable()).stop();
            if (id == R.id.wifi_quick_setting) {
                imageHolder.getIcon().setImageDrawable(enabledStateDrawable(wifiOnIcon, wifiOffIcon));
                wifiAnimating = false;
            } else if (id == R.id.bluetooth_quick_setting) {
                imageHolder.getIcon().setImageDrawable(enabledStateDrawable(bluetoothOnIcon, bluetoothOffIcon));
                bluetoothAnimating = false;
            }
            if (panel != null) {
                // Recomputed from both flags, so the panel stays animated while the other tile is
                // still animating.
                panel.setAnimated2(wifiAnimating || bluetoothAnimating);
            }
        }

        if (id == R.id.sound_mode_quick_setting) {
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                imageHolder.getIcon().setImageDrawable(normalModeIcon);
                imageHolder.getIcon().setEnabled(true);
                imageHolder.getIcon().setSelected(true);
                imageHolder.getLabel().setText(R.string.normal_mode_title);
            } else if (mode == AudioManager.RINGER_MODE_SILENT) {
                imageHolder.getIcon().setImageDrawable(muteModeIcon);
                imageHolder.getIcon().setEnabled(false);
                imageHolder.getIcon().setSelected(false);
                imageHolder.getLabel().setText(R.string.mute_sound_title);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                imageHolder.getIcon().setImageDrawable(vibrateModeIcon);
                imageHolder.getIcon().setEnabled(true);
                imageHolder.getIcon().setSelected(false);
                imageHolder.getLabel().setText(R.string.vibrate_mode_title);
            }
        }

        if (id == R.id.flashlight_quick_setting) {
            imageHolder.getIcon().setImageDrawable(enabledStateDrawable(flashlightOnIcon, flashlightOffIcon));
        } else if (id == R.id.selfie_quick_setting) {
            imageHolder.getIcon().setImageDrawable(pressedStateDrawable(selfieOnIcon, selfieOnIcon));
        }

        // Search keeps its current enabled state; every other tile, sound mode included after its
        // per-mode setup, ends with setEnabled(enable).
        if (id ==R.id.search_quick_setting){
            imageHolder.getIcon().setImageDrawable(enabledStateDrawable(searchOnIcon, searchOffIcon));

        } else {
            imageHolder.getIcon().setEnabled(enable);
        }

        // Redraws the surface so the change shows; skipped when no surface instance exists.
        SurfaceView sView = SurfaceView.getInstance();
        if (sView != null) {
            sView.invalidateView();
        }
    }

    /**
     * Unlike updateItem, it neither stops the old drawable, recomputes the panel flag nor calls
     * setEnabled, so the image follows the tile's current enabled state.
     */
    protected void resetBluetooth() {
        ItemHolder holder = findItem(R.id.bluetooth_quick_setting);
        if (holder != null) {
            holder.getIcon().setImageDrawable(enabledStateDrawable(bluetoothOnIcon, bluetoothOffIcon));
            bluetoothAnimating = false;
        }
    }

    /**
     * Uses the on image for both states, so the selfie icon looks the same whether enabled or not.
     */
    protected void resetSelfie() {
            ItemHolder holder = findItem(R.id.selfie_quick_setting);
            holder.getIcon().setImageDrawable(enabledStateDrawable(selfieOnIcon, selfieOnIcon));
    }

    protected void resetWifi() {
        ItemHolder holder = findItem(R.id.wifi_quick_setting);
        if (holder != null) {
            holder.getIcon().setImageDrawable(enabledStateDrawable(wifiOnIcon, wifiOffIcon));
            wifiAnimating = false;
        }
    }

    /**
     * Returns null when no tile with that id has been built.
     */
    private ItemHolder findItem(final int id) {
        ChildRelativeLayout layout = itemLayouts.get(id);
        return layout == null ? null : (ItemHolder) layout.getTag();

    }

    /**
     * Ignores setting and mode and refreshes the flashlight tile with the reported enabled flag.
     */
    @Override
    public void onQuickSettingUpdated(int setting, boolean enabled, int mode) {
        updateItem(R.id.flashlight_quick_setting, enabled, 0);
    }

    /**
     * Tapping the notification reopens LockerActivity, bringing an existing instance forward. Its
     * action broadcasts the turn-off action to FlashLightNotificationReciever. A fixed
     * notification id lets onFlashlightOff cancel it and makes repeat calls replace it.
     */
    @Override
    public void onFlashlightOn(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent toStartLocker = new Intent(context, LockerActivity.class);
        toStartLocker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toStartLocker.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        toStartLocker.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent defaultContentIntent = PendingIntent.getActivity(context,
                1073741824,
                toStartLocker,
                0);

        Intent intent = new Intent(context, FlashLightNotificationReciever.class);
        intent.setAction(context.getString(R.string.action_turn_off_flashlight));
        PendingIntent pendingIntentYes = PendingIntent.getBroadcast(context,1073741824,intent,0);


        final Notification.Builder builder;
        // From API 26 (SDK_INT above 25) the builder takes a channel id; a
        // PluginNotificationContext is constructed first and not kept.
        if (Build.VERSION.SDK_INT > 25) {
            new PluginNotificationContext(context);
            builder = new Notification.Builder(context, "11aa78ec-fc80-11e7-8450-fea9aa178066");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon_flashlight_statusbar)
                .setContentTitle(context.getString(R.string.flashlight_notification_title))
                .setContentText(context.getString(R.string.flashlight_notification_text))
                .setContentIntent(defaultContentIntent)
                .setAutoCancel(false)
                .addAction(R.drawable.icon_poweroff_statusbar, context.getString(R.string.flashlight_notification_turn_off), pendingIntentYes);

        notificationManager.notify(R.id.qs_flashlight_notification, builder.build());
    }

    @Override
    public void onFlashlightOff(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancel(R.id.qs_flashlight_notification);
        } catch (Exception e) {
            Logger.d(TAG, "hideFlashlightNotification try to cancel not active notification");
        }
    }

    @Override
    public void onFlashSupportResult(boolean flashAvailable) {
        //do nothing
    }

    /**
     * For each known tile id, reloads the label text from the resource id stored in the label's
     * tag and reapplies the current typeface. Ids with no built tile, or whose tag is not an
     * ItemHolder, are skipped.
     */
    public void update(){
        int [] ids = {R.id.wifi_quick_setting,R.id.sound_mode_quick_setting,
                    R.id.bluetooth_quick_setting, R.id.airplane_mode_quick_setting,R.id.flashlight_quick_setting,
                R.id.selfie_quick_setting, R.id.search_quick_setting};
        Object tag;

        for(int id : ids){
            ChildRelativeLayout item = itemLayouts.get(id);
            if (item==null){
                continue;
            }
            tag = item.getTag();
            if (!(tag instanceof ItemHolder)){
                continue;
            }
            TextView label = ((ItemHolder)tag).label;

            tag = label.getTag();

            // Labels made by createItem always carry an Integer tag, so the else branch runs only
            // if something else replaced that tag.
            if (tag instanceof Integer) {
                label.setText((int)tag);
            } else{
                throw new AssertionError();
            }
            // update font
            label.setTypeface(typefaces.getInstance(label.getContext()));


        }
    }

    /**
     * Without camera permission the selfie tile keeps its current visibility; with it, the tile
     * shows only when flash is available.
     */
    @Override
    public void onReinitDone() {
        if (hasCameraPermission()){
            setSelfieVisible(isFlashAvailable());
        }
    }

    /**
     * Without the flash permission group nothing changes; otherwise the flashlight tile's
     * visibility follows isEnabled.
     */
    @Override
    public void onFlashlightStateChanged(boolean isEnabled) {
        if (hasFlashPermission()) {
            setFlashlightVisible(isEnabled);
        }
    }

    /**
     * Posted to the UI thread so any thread can call it; after the visibility change, the tile is
     * refreshed with the controller's current flashlight state.
     */
    private void setFlashlightVisible(final boolean isVisible){
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChildRelativeLayout item = itemLayouts.get(R.id.flashlight_quick_setting);
                if (item != null) {
                    item.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                    updateItem(R.id.flashlight_quick_setting, controller.isFlashlightOn(), 0);
                }
            }
        });
    }

    /**
     * Same pattern as setFlashlightVisible, but refreshes the selfie tile with enable set to
     * false.
     */
    private void setSelfieVisible(final boolean isVisible){
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChildRelativeLayout item = itemLayouts.get(R.id.selfie_quick_setting);
                if (item != null) {
                    item.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                    updateItem(R.id.selfie_quick_setting,  false, 0);
                }
            }
        });
    }
}
