/*
 * Holds the display data for one external plugin, built either from a Bundle sent by a plugin
 * service or from a server-provided ExternalPluginSetter. The Bundle constructor reads title,
 * text, click link, template, component and an optional title colour, and falls back to bundled
 * drawables when icon bitmaps are missing. The setter constructor uses a placeholder component
 * whose class is "dummy" and template -1, then loads the icon. An "apk" URL is decoded
 * synchronously from another package's resources; any other URL is posted to the UI thread for
 * Picasso, whose callback can replace the icon after construction has returned.
 */
package com.evririo.lockscreen.plugins.external;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.DrawablePair;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.DrawableSupplier;
import com.evririo.start.server.recommender.model.ExternalPluginSetter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ExternalPluginInfo {

    private static final String TAG = ExternalPluginInfo.class.getSimpleName();

	private final String title;
	private final String description;
	private final int contentTemplate;
	/**
	 * icon is what getIcon returns; loadedIcon is set only when a bitmap was actually decoded or
	 * downloaded, so the setter constructor can tell whether to fall back to the default drawable.
	 */
	private Drawable icon, loadedIcon;
	private final DrawablePair starterIcons;
	private Uri clickLink;
	private final ComponentName componentName;
	/**
	 * Stays null when no colour was sent or the value failed to parse.
	 */
	private Integer titleColor = null;
    private final Integer providerId;
    /**
     * Only the setter constructor assigns this; Bundle-built infos leave it null.
     */
    private Target iconTarget;

	public ExternalPluginInfo(Bundle bundle, Context context) {
		icon = resolveIcon(context, bundle, "settingIcon",
		        context.getResources().getDrawable(R.drawable.app_icon));
		Drawable starterIcon1 = resolveIcon(context, bundle, "starterIcon1",
                context.getResources().getDrawable(R.drawable.icon_recommendation));
		// The second starter icon falls back to the first, so a bundle carrying only starterIcon1
		// yields the same image twice.
		Drawable starterIcon2 = resolveIcon(context, bundle, "starterIcon2",
		        starterIcon1);
		starterIcons = DrawablePair.fromDrawables(starterIcon1, starterIcon2);
		title = bundle.getString("title1");
		description = bundle.getString("itemText");
		clickLink = (Uri) bundle.getParcelable("onClickLink");
		contentTemplate = bundle.getInt("contentTemplate");
		componentName = (ComponentName) bundle.getParcelable("componentName");
		final String colorVal = bundle.getString("title1Color");
		// isEmpty skips both null and "" before parsing; a value Color.parseColor rejects throws
		// IllegalArgumentException, which is logged and leaves titleColor null.
		if (!TextUtils.isEmpty(colorVal)) {
		    try {
                titleColor = Color.parseColor(colorVal);
            } catch (IllegalArgumentException e) {
		        Logger.w(TAG,"invalid color: " + colorVal, e);
            }
		}
        // A missing key yields 0, the same value the setter constructor assigns.
        providerId = bundle.getInt("providerId", 0);
	}

    public ExternalPluginInfo(ExternalPluginSetter setter, Context context) {
        title = setter.getTitle();
        description = setter.getDescription();
        // The "dummy" class name matches the key ExternalPluginManager uses to find and remove
        // this placeholder once the package's real service connects.
        componentName = new ComponentName(setter.getPackageName(), "dummy");
        // -1 is the value PluginListAdapter.create maps to RecommendationAdapter.
        contentTemplate = -1;
        starterIcons = DrawablePair
                .createSingle(new DrawableSupplier(context, R.drawable.icon_recommendation));
        // Picasso holds targets weakly, so the info keeps this one.
        iconTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // May run after the constructor has returned and overwrite the default icon; both
                // fields are updated so later getIcon calls return the downloaded image.
                loadedIcon = icon = BitmapResolver.getInstance().toDrawable(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                //nothing
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
                //nothing
            }
        };
        // For "apk" URLs the host names the package and the fragment holds a decimal resource id.
        // An unknown package, a missing fragment or a non-numeric fragment is caught and logged,
        // leaving loadedIcon null.
        if (setter.getIconUrl().startsWith("apk")) {
            String packageName = null;
            try {
                Uri uri = Uri.parse(setter.getIconUrl());
                packageName = uri.getHost();
                int resource = Integer.parseInt(uri.getFragment());
                Context remoteContext = Application.getInstance().createPackageContext(packageName, 0);
                Bitmap bitmap = BitmapFactory.decodeResource(remoteContext.getResources(), resource);
                loadedIcon = icon = new BitmapDrawable(Application.getInstance().getResources(), bitmap);
            } catch (Exception e) {
                Logger.e(TAG, "Problem getting icon resource from APK: " + packageName, e);
            }
        } else {
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {

                @Override
                public void run() {
                    BitmapResolver.getInstance().getPicasso()
                            .load(setter.getIconUrl()).noFade().into(iconTarget);
                }
            });
        }
        // Gives the info a default icon until an asynchronous load arrives; an "apk" icon decoded
        // above is kept.
        icon = loadedIcon != null ? loadedIcon : context.getResources().getDrawable(R.drawable.app_icon);
        providerId = 0;
    }

    private static Drawable resolveIcon(Context context, Bundle bundle, String key,
            Drawable defaultVal) {
        Parcelable bitmap = bundle.getParcelable(key);
        // instanceof rejects both null and non-Bitmap parcelables, and both cases return
        // defaultVal.
        if (bitmap != null && bitmap instanceof Bitmap) {
            return new BitmapDrawable(context.getResources(), (Bitmap) bitmap).getCurrent();
        }
        return defaultVal;
    }

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public Uri getClickLink() {
		return clickLink;
	}
	
	public int getContentTemplate() {
		return contentTemplate;
	}
	
	public ComponentName getComponentName() {
		return componentName;
	}

	public Integer getTitleColor() {
		return titleColor;
	}

    /**
     * @return non-null {@link DrawablePair}
     */
    @NonNull
    public DrawablePair getStarterIcons() {
        return starterIcons;
    }

    public int getProviderId() {
        return providerId;
    }
}
