/*
 * An ArrayAdapter that shows gallery images as fixed-size tiles and opens a tapped image in an
 * external viewer. getView sizes each tile to the block and asks BitmapResolver for the bitmap,
 * showing it at once when one comes back. Otherwise it relies on the ImageViewTarget listener to
 * mark the position loaded later. The loadedPositions map, written by getView and those listeners,
 * drives getItemId. onClick builds a view intent with a URI suited to the platform version, then
 * either launches the single matching app or shows a chooser dialog under the "chooser_gallery"
 * tag, which the static dismissChooser looks up again.
 */
package com.evririo.lockscreen.plugins.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.dialogs.AppChooserDialogFragment;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.gallery.picker.uri.FileProviderUriProvider;
import com.evririo.lockscreen.plugins.gallery.picker.uri.LegacyUriProvider;
import com.evririo.lockscreen.plugins.gallery.picker.uri.ShareUriProvider;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryImageAdapter  extends ArrayAdapter<ImageData> implements View.OnClickListener {


    private final LayoutInflater inflater;
    private final ImageSize blockSize;
    /**
     * The last chooser this adapter showed; it is dismissed before a new one is shown.
     */
    private AppChooserDialogFragment chooserDialog;
    /**
     * Maps a position to whether its bitmap is shown, false until a load succeeds.
     */
    private Map<Integer, Boolean> loadedPositions = new HashMap<>();
    private int screen;
    private final String pluginId;


    public GalleryImageAdapter(final Context context, final ImageData[] data, final ImageSize blockSize,
                               int scr, String pluginId) {
        super(context, 0, data);
        screen = scr;
        this.blockSize = blockSize;
        this.pluginId = pluginId;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Views are sized and configured only when inflated fresh; recycled views keep the layout
        // set here earlier.
        if (view == null) {
            view = inflater.inflate(R.layout.ss_image_child, parent, false);
            view.setLayoutParams(new LinearLayout.LayoutParams(blockSize.width, blockSize.height));
            LinearLayout layout =  (LinearLayout) view.findViewById(R.id.ss_image_child_layout);
            // The inner layout is sized to the block height minus the outer view's vertical
            // padding, so the content fits inside the tile.
            layout.getLayoutParams().height = blockSize.height - view.getPaddingBottom() - view.getPaddingTop();
        }
        ImageView view1 = (ImageView) view.findViewById(R.id.ss_image_child_image);
        final ImageData data = getItem(position);
        ImageViewTarget target = new ImageViewTarget(view1);

        // The listener is attached before resolveGalleryBitmap runs, so any load that call starts
        // can mark this position as loaded.
        target.setListener(createLoadCallback(position));
        Bitmap bitmap = BitmapResolver.getInstance().resolveGalleryBitmap(data, blockSize, target);
        boolean imageIsAlreadyLoaded = bitmap != null;

        if (imageIsAlreadyLoaded) {
            view1.setImageBitmap(bitmap);
        }

        // The tag carries the item to onClick, which ignores views whose tag is not an ImageData.
        view.setTag(data);
        view.setOnClickListener(this);
        loadedPositions.put(position, imageIsAlreadyLoaded);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof ImageData) {
            ImageData data = (ImageData) view.getTag();
            LockerActivity activity = LockerActivity.getCurrentActivity();
            if (activity != null) {
                activity.setPluginPosition(pluginId, 0, false);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);

            ShareUriProvider uriProvider;

            // From Android N, file URIs cannot be handed to other apps, so a file-provider URI is
            // used there and a legacy one on older versions.
            final boolean isUriProviderNeed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

            if (isUriProviderNeed) {
                uriProvider = new FileProviderUriProvider(getContext());
            } else {
                uriProvider = new LegacyUriProvider();
            }

            Uri imageUri = uriProvider.resolveUri(data.getPath());

            intent.setDataAndType(imageUri, "image/*");

            List<ResolveInfo> infos = getContext().getPackageManager().queryIntentActivities(intent, 0);

            // Read access is granted to every matching activity before any of them is started or
            // offered in the chooser.
            uriProvider.grantUriPermissions(imageUri, infos);

            int size = infos.size();
            // With exactly one match, that app is started directly. NEW_TASK is added because the
            // adapter's context is not necessarily an activity. With no match, nothing is started
            // but the click is still reported.
            if (size == 1) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } else if (size > 1) {
                // Both the tagged fragment and the held dialog are dismissed, so at most one
                // chooser is on screen.
                dismissChooser();
                if (chooserDialog != null) {
                    chooserDialog.dismiss();
                }
                LockerActivity activity1 = LockerActivity.getCurrentActivity();
                if (activity1 == null) {
                    // Without a current activity, no fragment manager exists to show the chooser,
                    // and the method returns before the analytics report.
                    return;
                }

                chooserDialog = AppChooserDialogFragment.newInstance(infos, imageUri, "image/*");
                chooserDialog.show(activity1.getSupportFragmentManager(), "chooser_gallery");


            }

            GA.getInstance(getContext())
                .reportPluginClickAlt(PersonalGalleryPlugin.class.getSimpleName(), "view image");



        }
    }

    /**
     * Finds the chooser by the tag used in onClick, so it works without an adapter instance; the
     * plugin calls it on collapse and on destroy.
     */
    public static void dismissChooser() {
        LockerActivity activity = LockerActivity.getCurrentActivity();
        if (activity != null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("chooser_gallery");
            if (fragment != null && fragment instanceof AppChooserDialogFragment) {
                ((AppChooserDialogFragment) fragment).dismiss();
            }
        }
    }

    private ImageViewTarget.SuccessListener createLoadCallback(final int position) {
        return new ImageViewTarget.SuccessListener() {

            @Override
            public void onSuccess() {
                loadedPositions.put(position, true);
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // A position's id is its index only once its bitmap is known to be loaded, and -1 before,
        // so the id changes when a load completes.
        return Boolean.TRUE.equals(loadedPositions.get(position)) ? position : -1;
    }

}
