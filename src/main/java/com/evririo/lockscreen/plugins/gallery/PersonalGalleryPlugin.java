/*
 * A lockscreen plugin that shows images the user picked. They are stored in the "personal_images"
 * preferences as an image_count plus indexed filename_, id_ and angle_ keys. updatePluginState
 * reloads those keys into mImageDataList, which getChild and getScreenInfo read under the same
 * lock. There is one screen per image plus a trailing add-image screen, and none at all without
 * the gallery permission. Taps on the add-image screen either request that permission or open
 * GalleryActivity. Expand and collapse advance mNeedToCallStoragePermission, so the permission is
 * also asked for when the plugin is first expanded.
 */
package com.evririo.lockscreen.plugins.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.ConnectionState;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.PluginViewFactory;
import com.evririo.lockscreen.plugins.ValueHolder;
import com.evririo.lockscreen.plugins.gallery.picker.GalleryActivity;
import com.evririo.lockscreen.plugins.gallery.picker.store.GalleryMediaStore;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.ListChild;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionPluginState;
import com.evririo.lockscreen.utils.permissions.PermissionRequestReason;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery plugin
 */
public class PersonalGalleryPlugin extends AbstractPlugin implements View.OnClickListener {

    private final static String TAG = PersonalGalleryPlugin.class.getSimpleName();
    /**
     * Rebuilt only by updatePluginState. Until it runs the list is empty, and every screen shows
     * the add-image child.
     */
    private final List<ImageData> mImageDataList = new ArrayList<>();
    private int mImageCount = 0;
    /**
     * Advanced by onExpand, and by onCollapse only while not paused; onClick sets it directly
     * after requesting the permission.
     */
    private PermissionPluginState mNeedToCallStoragePermission;
    private boolean mIsPaused;

    /*
    Reference to SharedPreferences for plugin data
     */
    private SharedPreferences mPersonalGalleryPref;
    private final PermissionChecker mPermissionsManager;

    @NonNull
    public static SharedPreferences getPersonalGallerySharedPreferences(@NonNull final Context context){
        return context.getSharedPreferences("personal_images", 0);
    }

    public PersonalGalleryPlugin(final Context applicationContext) {
        super(applicationContext, createSliderIconFromPreloadedDrawables(applicationContext, R.string.drawable_icon_gallery, R.drawable.icon_gallery));
        mNeedToCallStoragePermission = PermissionPluginState.PERMISSION_NEVER_CHECKED;
        mIsPaused = false;
        mPersonalGalleryPref = getPersonalGallerySharedPreferences(getContext());
        mPermissionsManager = PermissionChecker.getInstance();
        initializeFromSettings();
    }

    @Override
    public void update(final int screen, final boolean forceUpdate) {
        // DO NOTHING
    }

    @Override
    public INotification getNotification(final int screen) {
        return null;
    }

    @Override
    public void unlock(final int screen) {
        // Nothing to implement
    }

    @Override
    public int getScreenCount(final LockerActivity.PluginViewType type) {
        // For example, 3 stored images give 4 screens: screens 0 to 2 show images and screen 3 the
        // add-image child.
        return !mPermissionsManager.isGroupGranted(PermissionsGroup.GALLERY) ? 0: mImageCount + 1;
    }

    @Override
    public synchronized void updatePluginState() {
        super.updatePluginState();
        // The media store is refreshed before the count is re-read and the list is rebuilt in
        // index order.
        GalleryMediaStore.refresh(getContext());
        initializeFromSettings();
        mImageDataList.clear();
        for (int i = 0; i < mImageCount; ++i) {
            mImageDataList.add(i, getImageDataAt(i));
        }
    }

    private ImageData getImageDataAt(int i) {
        // Missing keys give a null path, id 0 and angle 0, and the title is always null.
        ImageData imageData = new ImageData(null, mPersonalGalleryPref.getString("filename_" + i, null),
                mPersonalGalleryPref.getInt("id_" + i, 0), mPersonalGalleryPref.getInt("angle_" + i, 0));
        return imageData;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.pg_plugin_name);
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.pg_plugin_desc);
    }



    @Override
    public Intent getSettingsIntent() {
        Intent intent = new Intent();
        intent.setClass(getContext(), GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void initializeFromSettings() {
        mPersonalGalleryPref = getPersonalGallerySharedPreferences(getContext());
        if (mPersonalGalleryPref == null) {
            mImageCount = 0;
        } else {
            mImageCount = mPersonalGalleryPref.getInt("image_count", 0);
        }
    }

    @Override
    public synchronized String getScreenInfo(final int screen) {
        String fileName;
        // Takes the text after the last slash, so "/sdcard/DCIM/a.jpg" gives "a.jpg". A path
        // without a slash is returned whole, because lastIndexOf yields -1.
        if (screen < mImageDataList.size()) {
            String path = mImageDataList.get(screen).getPath();
            int startIndex = path.lastIndexOf('/');
            fileName = path.substring(startIndex + 1);
        } else {
            fileName = getContext().getString(R.string.please_add_image);
        }
        return fileName;
    }

    @Override
    public boolean isAllowedByDefault() {
        return Application.getInstance().getSettings().pluginSettings.galleryAllowedByDefault.get();
    }

    @Override
    public String getScreenDescription(final int screen) {
        return null;
    }

    @Override
    public synchronized AbstractAnimatedChild getChild(final int screen, final LockerActivity.PluginViewType type) {
        AbstractAnimatedChild child;

        // An image child is built only when the list has this screen, the count is non-zero and
        // the permission is held; anything else falls back to the add-image child.
        if (mImageDataList.size() > screen && mImageCount != 0 && mPermissionsManager.isGroupGranted(PermissionsGroup.GALLERY)) {
            ListChild listChild = new ListChild(getContext(), 0, null, new ValueHolder<>(ConnectionState.OK),
                    ContextCompat.getColor(getContext(), R.color.slider_bkg_gellery));
            child = listChild;
            ImageSize blockSize = getContentBlockSize();
            // The flag is cleared first, so only a landscape child carries it.
            listChild.clearFlags(1);
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The landscape block is built from the old height and 85% of the old width,
                // truncated; for a block 600 wide and 400 high that gives 400 and 510.
                blockSize = new ImageSize(blockSize.height, (int) (blockSize.width * 0.85f));
                listChild.onMeasure(blockSize.width, blockSize.height);
                listChild.setFlags(1);
            }

            // Each screen gets an adapter holding only its own image.
            GalleryImageAdapter adapter = new GalleryImageAdapter(getContext(),
                    new ImageData[]{mImageDataList.get(screen)},
                    blockSize, screen, getPluginId());
            listChild.setAdapter(adapter);
            listChild.setSlidingView(PluginViewFactory.createSliderChild(getContext()));
            listChild.setPluginScrolling(false);
            listChild.setRefreshEnabled(false);
            listChild.setSnapToCenter(false);
        } else {
            child = createAddImageChild();
        }

        return child;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    /**
     * Creates the plugin child that represents the "add image"
     *
     * @return a new instance of AbstractAnimatedChild corresponding to the add new image child
     */
    private AbstractAnimatedChild createAddImageChild(){
        // Inflated with no parent, so the root's layout parameters come from the slider child that
        // wraps it.
        View pluginItem = LayoutInflater.from(getContext()).inflate(R.layout.add_plugin_item, null);
        pluginItem.setOnClickListener(this);

        TextView textView = (TextView) pluginItem.findViewById(R.id.default_screen_text);
        textView.setText(R.string.add_new_image);

        return new PluginSliderChild(getContext(), pluginItem);
    }

    @Override
    public void onClick(final View dummyView) {
        LockerActivity activity = LockerActivity.getCurrentActivity();
        if (activity != null) {
            activity.setPluginPosition(getPluginId(), 0, false);
        }

        // Reads the same getInstance() checker that the field was set from.
        PermissionChecker mPermissionsManager = PermissionChecker.getInstance();

        if (!mPermissionsManager.isGroupGranted(PermissionsGroup.GALLERY)) {
            Logger.d(TAG, "onClick() - Android M: need to ask STORAGE permission from user!");
            mPermissionsManager.requestPermission(PermissionRequestReason.USE_FEATURE, PermissionsGroup.GALLERY);
            // Records that the request went out before the user answered, so the next expand does
            // not repeat it.
            mNeedToCallStoragePermission = PermissionPluginState.PERMISSION_CHECKED_BEFORE_USER_RESPONSE;
        } else {
            // storage permission acquired
            GA.getInstance(getContext())
                .reportPluginClickAlt(PersonalGalleryPlugin.class.getSimpleName(),  "add image");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getContext(), GalleryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onExpand(SliderChild child) {
        PermissionChecker permissionChecker = PermissionChecker.getInstance();
        // The state is advanced before the check, so the request below happens only on the expand
        // that leaves it NEVER_CHECKED, and only while the permission is missing.
        mNeedToCallStoragePermission = mNeedToCallStoragePermission.nextStateOnExpand();
        //if storage permission isn't yet granted and action is due to user expands
        if (mNeedToCallStoragePermission == PermissionPluginState.PERMISSION_NEVER_CHECKED &&
                !permissionChecker.isGroupGranted(PermissionsGroup.GALLERY)) {

            // point LockerActivity at this plugin's screen before the permission request is shown
            LockerActivity.getCurrentActivity().
                    setPluginPosition(getPluginId(), getCurrentScreen(),
                            true);

            // ask Storage permission as soon as the user previews the gallery and answer is
            // unknown
            permissionChecker.requestPermission(
                    PermissionRequestReason.USE_FEATURE,
                    PermissionsGroup.GALLERY);
        } else {
            // The normal expand runs only when no permission request was made.
            super.onExpand(child);
            // re-set the variable to return to normal.
            resetPluginExpanding();
        }
    }

    @Override
    public void onCollapse(SliderChild child) {
        super.onCollapse(child);
        // Closes any viewer chooser opened from this plugin so it does not outlive the collapsed
        // slider.
        GalleryImageAdapter.dismissChooser();
        if (!mIsPaused) {
            mNeedToCallStoragePermission = mNeedToCallStoragePermission.nextStateOnCollapse();
        }

        onScreenDisplayStatusChange(3, false);
    }

    @Override
    public void onDestroy(final Activity activity) {
        super.onDestroy(activity);
        GalleryImageAdapter.dismissChooser();
    }

    private void resetPluginExpanding() {
        // Clears the three default-preference values used for returning to a gallery screen; apply
        // writes them asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isToStartGallery", false);
        editor.putInt("returnScreenNumber", 0);
        editor.putBoolean("isToSetScreen", false);
        editor.apply();
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getPluginEnabledKeyByPackage() {
        // Package.toString() is "package " plus the name, so this package gives
        // "enable_package_com.evririo.lockscreen.plugins.gallery" when the package carries no
        // spec or version info.
        String packageName = this.getClass().getPackage().toString();
        // Spaces become underscores and the result is lower-cased, giving a stable preference key.
        packageName = packageName.replace(" ", "_").toLowerCase();
        return  "enable_" + packageName;
    }

    @NonNull
    @Override
    public Drawable getDefaultSettingsIcon() {
        // The icon is looked up in PreloadedDrawables by the key stored in a string resource.
        return PreloadedDrawables.getDrawable(getContext().getResources().getString(R.string.drawable_gallery_icon));
    }
}
