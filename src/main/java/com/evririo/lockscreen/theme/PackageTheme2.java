/*
 * Reads a lock-screen theme out of another installed package and answers theme queries from that
 * package's resources and assets. On construction it opens a context for the package and builds a
 * table of named options, each with an expected resource type. It then resolves every name to a
 * resource id in that package. Getters turn those ids into colours, strings, booleans, drawables
 * and typefaces, and fall back to fixed defaults when an id is 0. Backgrounds come first from a
 * preloaded-background request while the locker is enabled, then from the package's own
 * "background" drawable. Clock and calendar fonts prefer a locale-specific preloaded font named in
 * shared preferences over the theme's own font asset.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.background.BackgroundStorage;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.utils.ConfigBitmapSpec;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.lockscreen.utils.graphics.icons.IconFactory;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.brilerex.plugin.util.DeviceInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Theme logic implementation.
 */
public class PackageTheme2 extends CustomImageTheme {

    private static final String TAG = PackageTheme2.class.getSimpleName();

    /**
     * These names are static, so the last-loaded font name is shared by every instance, and a
     * theme switch is detected by comparing against them.
     */
    private static String lastClockFontName = "";
    private static String lastCalendarFontName = "";

    /**
     * The table maps option names to their resource type, resolved id and string value; it is
     * filled by loadTheme and is null before that.
     */
    protected HashMap<String, ThemeOption> themeValues = null;
    protected String mPackage = null;
    protected Drawable cachedLogo = null;
    protected HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
    /**
     * Starts at 0, so the first comparison with a real orientation always differs.
     */
    protected int cachedOrientation = 0;

    protected AssetManager mAssets;

    private Resources mResources;

    protected Typeface clockTypeface = null;
    protected Typeface calendarTypeface = null;

    /**
     * One loader per orientation; each wraps a request for the preloaded background whose name
     * comes from a string resource.
     */
    private final Supplier<Supplier<Drawable>> landscapeBackgroundLoader;
    private final Supplier<Supplier<Drawable>> backgroundLoader;

    /**
     * Constructor.
     * @param context context used to access the theme package
     * @param packege package of the theme
     */
    public PackageTheme2(Context context, String packege) throws ThemeException {
        super(packege, getVersionName(context, packege), context);
        // The supplier reads themeValues only when called, so it is valid only once loadTheme
        // below has filled the table.
        Supplier<Drawable> background = new Supplier<Drawable>() {
            @Override
            public Drawable get() {
                return loadBackground();
            }

            private Drawable loadBackground() {
                return getDrawableValue(themeValues.get("background"));
            }
        };
        // The loaders are built before loadTheme but only evaluate the background supplier later,
        // from createDefaultDrawable.
        landscapeBackgroundLoader = makeBackgroundLoader(background, R.string.drawable_background_land);
        backgroundLoader = makeBackgroundLoader(background, R.string.drawable_background);
        loadTheme(context, packege);
    }

    @NonNull
    private Supplier<Supplier<Drawable>> makeBackgroundLoader(
            @NonNull final Supplier<Drawable> background, @StringRes final int namePattern) {
        // The outer supplier, wrapped by SingleUseSupplier, creates a BitmapResolver request built
        // from the resource name and the package background supplier, and hands back that
        // request's drawable supplier.
        return SingleUseSupplier.of(new Supplier<Supplier<Drawable>>() {

            BitmapResolver bitmapResolver = BitmapResolver.getInstance();

            @Override
            public Supplier<Drawable> get() {
                return fetchBackground();
            }

            private Supplier<Drawable> fetchBackground() {
                return bitmapResolver.newRequest(IconFactory.fromPreloadTheme(
                        getContext().getString(namePattern), background)).getDrawableSupplier();
            }
        });
    }

    /**
     * Any failure while opening the package or reading its resources, such as an uninstalled
     * package, is rethrown as ThemeException, so a partly built theme is never returned.
     */
    private void loadTheme(Context context, String packege) throws ThemeException {
        Context themeCtx;
        try {
            mPackage = packege;
            themeCtx = context.createPackageContext(mPackage, 0);
            mResources = themeCtx.getResources();
            mAssets = themeCtx.getAssets();
            // Reloading clears cached drawables so no image from an earlier load survives.
            drawableCache.clear();
            themeValues = new HashMap<String, ThemeOption>();
            themeValues.put("theme_name", new ThemeOption(ResourceType.STRING));
            themeValues.put("background", new ThemeOption(ResourceType.DRAWABLE));
            themeValues.put("theme_icon", new ThemeOption(ResourceType.STRING));
            //Fonts for theme
            themeValues.put("clock_font_name", new ThemeOption(ResourceType.STRING));
            themeValues.put("calendar_font_name", new ThemeOption(ResourceType.STRING));

            themeValues.put("clock_font_size", new ThemeOption(ResourceType.DIMEN));
            themeValues.put("ring", new ThemeOption(ResourceType.DRAWABLE));
            themeValues.put("ring_grey", new ThemeOption(ResourceType.DRAWABLE));
            themeValues.put("logo", new ThemeOption(ResourceType.DRAWABLE));
            themeValues.put("lock", new ThemeOption(ResourceType.DRAWABLE));

            // Theme colors
            themeValues.put("theme_icon_color", new ThemeOption(ResourceType.COLOR));
            themeValues.put("theme_text_color", new ThemeOption(ResourceType.COLOR));
            themeValues.put("theme_slider_main_color", new ThemeOption(ResourceType.COLOR));
            themeValues.put("theme_slider_font_color", new ThemeOption(ResourceType.COLOR));
            themeValues.put("theme_status_bar_color", new ThemeOption(ResourceType.COLOR));

            themeValues.put("theme_thumbnail", new ThemeOption(ResourceType.DRAWABLE));

            //Flag to decide whether theme is using white icons or not.
            themeValues.put("theme_use_white_icons", new ThemeOption(ResourceType.BOOLEAN));

            // The only option with a default value; a resource of the same name in the package
            // overrides it.
            themeValues.put("widgetAlignPattern", new ThemeOption(ResourceType.STRING, context.getString(R.string.wp_centered)));

            String name;
            ResourceType resourceType;
            int id;

            for (Map.Entry<String, ThemeOption> entry : themeValues.entrySet()) {
                name = entry.getKey();
                final ThemeOption value = entry.getValue();
                resourceType = value.getType();

                // Each name is looked up under its type's resource category within the theme
                // package; 0 means the package does not define it.
                id = mResources.getIdentifier(name, resourceType.defType, mPackage);

                if (id != 0) {
                    value.setId(id);
                    // The value stored is the resource's string form as read through getString,
                    // whatever the option's type.
                    value.setValue(getStringById(id));
                } else {
                    Logger.w(TAG, "In " + mPackage + " theme can`t found for: " + name);
                }
            }

            // Dropping the cached logo forces getPreview to read the logo from the newly loaded
            // resources.
            cachedLogo = null;
        } catch (Exception e) {
            throw new ThemeException("Problem creating a theme: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the version from the package's APK file rather than from its installed record; if the
     * archive cannot be parsed, "1.0" is used.
     */
    private static String getVersionName(Context c, String packageName) throws ThemeException {
        try {
            Context themeCtx = c.createPackageContext(packageName, 0);
            PackageManager packageManager = themeCtx.getPackageManager();
            PackageInfo info = packageManager.getPackageArchiveInfo(themeCtx.getPackageResourcePath(), PackageManager.GET_META_DATA);
            if (info == null) {
                return "1.0";
            } else {
                return info.versionName;
            }
        } catch (Exception e) {
            throw new ThemeException("Problem creating a theme: " + e.getMessage(), e);
        }
    }

    @Override
    public int getIconsColor() {
        // The theme colour is used only when the package defines one and the config flag is off;
        // otherwise icons are opaque white.
        if (themeValues.get("theme_icon_color").getID() != 0 && !AppUtils.isConfigFlagEnabled()) {
            return getColorValue(themeValues.get("theme_icon_color"));
        } else {
            return 0xFFFFFFFF;
        }
    }

    /**
     * Tries up to twice: an OutOfMemoryError is logged, a garbage collection is requested and the
     * decode is retried, and null is returned after two failures.
     */
    public static BitmapDrawable loadBackgroundThumbnail(final Context c, final String pkg) {
        for (int i = 0; i < 2; i++) {
            try {
                int width = c.getResources().getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width);
                int height = c.getResources().getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height);

                Uri uri = new Uri.Builder().scheme("apk").authority(pkg).appendPath("background").build();

                ConfigBitmapSpec spec = new ConfigBitmapSpec(height, width, Bitmap.Config.RGB_565);

                Bitmap bitmap = BitmapResolver.getInstance().resolveBitmapWithTarget(uri.toString(), null, spec, null);
                return new BitmapDrawable(c.getResources(), bitmap);
            } catch (OutOfMemoryError oome) {
                Logger.e(TAG, "getThumbnailFromApk", oome);
                System.gc();
            }
        }
        return null;
    }

    @NonNull
    public static BitmapDrawable scaleThumbnail(Context c, final Drawable iDrawable) {
        BitmapDrawable bDrawable = (BitmapDrawable) iDrawable;
        Bitmap bitmap = bDrawable.getBitmap();
        int width = c.getResources().getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width);
        int height = c.getResources().getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height);
        return new BitmapDrawable(c.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    @Override
    public String getName() {
        String name = getStringValue(themeValues.get("theme_name"));
        // A package with no theme_name string gets the label "Active".
        return TextUtils.isEmpty(name) ? "Active" : name;
    }

    @Override
    public Drawable createDefaultDrawable(boolean dontDraw) {
        // Drop the cached background when the orientation has changed
        int orientation = getContext().getResources().getConfiguration().orientation;
        // On an orientation change the cached background is dropped; cachedOrientation is only
        // updated when a cached entry existed.
        if (orientation != cachedOrientation && drawableCache.containsKey("background")) {
            drawableCache.remove("background");
            cachedOrientation = orientation;
        }
        Drawable background = drawableCache.get("background");
        if (background == null) {
            // The preloaded background for the current orientation is tried only while the locker
            // is enabled.
            if (Application.getInstance().getSettings().lockerSettings.isLockerEnabled()) {
                background = (DeviceInfo.isLandscape(getContext()) ? landscapeBackgroundLoader : backgroundLoader).get().get();
            }
            // If no preloaded background was produced, the package's own background option is
            // used.
            if (background == null) {
                background = getDrawableValue(themeValues.get("background"));
                // Only backgrounds whose option type is not DRAWABLE are put in the cache;
                // drawable ones are re-read on each call.
                if (themeValues.get("background").getType() != ResourceType.DRAWABLE) {
                    drawableCache.put("background", background);
                }
            }
        }

        return background;
    }

    @Override
    public Typeface getTypeface() {
        try {
            String preloadFontName = getPreloadedFontName(Application.getInstance().getString(R.string.clock_font_name_key));
            // Rebuilds the clock typeface when none exists yet or the preloaded font name differs
            // from the last one used; otherwise the existing typeface is returned.
            if (clockTypeface == null || !preloadFontName.equalsIgnoreCase(lastClockFontName)) {
                if (!Strings.isNullOrEmpty(preloadFontName)) {
                    // Preloaded fonts come from this application's assets, not the theme
                    // package's.
                    clockTypeface = Typeface.createFromAsset(Application.getInstance().getAssets(), preloadFontName);
                    lastClockFontName = preloadFontName;
                } else {
                    String fontName = themeValues.get("clock_font_name").getValue();
                    // A missing font name is treated as empty so the ignoring-case comparison
                    // below can run.
                    if (Strings.isNullOrEmpty(fontName)) {
                        fontName = "";
                    }

                    if (clockTypeface == null || !fontName.equalsIgnoreCase(lastClockFontName)) {
                        clockTypeface = getTypefaceValue(themeValues.get("clock_font_name"));
                        lastClockFontName = fontName;
                    }
                    // The shared last name ends up as the raw option value, which may be null, not
                    // the normalised name above.
                    lastClockFontName = themeValues.get("clock_font_name").getValue();
                }
            }
            return clockTypeface;
        } catch (RuntimeException ex) {
            Logger.e(TAG, "Check font for clock widget!");
        }
        return null;
    }

    @Override
    public Typeface getTitleTypeface() {
        try {
            String preloadFontName = getPreloadedFontName(Application.getInstance().getString(R.string.calendar_font_name_key));
            // Same selection as getTypeface, for the calendar font, using the calendar option and
            // its own static last name.
            if (calendarTypeface == null || !preloadFontName.equalsIgnoreCase(lastCalendarFontName)) {
                if (!Strings.isNullOrEmpty(preloadFontName)) {
                    calendarTypeface = Typeface.createFromAsset(Application.getInstance().getAssets(), preloadFontName);
                    lastCalendarFontName = preloadFontName;
                } else {
                    String fontName = themeValues.get("calendar_font_name").getValue();
                    if (Strings.isNullOrEmpty(fontName)) {
                        fontName = "";
                    }

                    if (calendarTypeface == null || !fontName.equalsIgnoreCase(lastCalendarFontName)) {
                        calendarTypeface = getTypefaceValue(themeValues.get("calendar_font_name"));
                        lastCalendarFontName = fontName;
                    }
                }
            }

            return calendarTypeface;
        } catch (RuntimeException ex) {
            Logger.e(TAG, "Check font for date widget!");
        }
        return null;
    }

    private String getPreloadedFontName(String key) {
        // A preloaded font applies only when the flag "<preload key>_<locale key>" exists and is
        // true. Its file name is then read from "<locale key>_<key>". In every other case the
        // result is "", which means no preloaded font.
        final String KEY_WITH_LOCALE =Application.getInstance().getString(R.string.is_preload_font_key) + "_" + Application.getLocaleKey();
        final SharedPreferences pref = getPreferences();
        String preloadFontName = "";
        if (pref.contains(KEY_WITH_LOCALE)) {
            boolean isPreloadFont = pref.getBoolean(KEY_WITH_LOCALE, false);
            if (isPreloadFont){
                String KEY_WITH_FONT_NAME = Application.getLocaleKey() + "_" + key;
                if (pref.contains(KEY_WITH_FONT_NAME)) {
                    preloadFontName = pref.getString(KEY_WITH_FONT_NAME, "");
                }
            }
        }
        return preloadFontName;
    }

    @Override
    public Drawable getIcon(BitmapTarget callback) {
        return getDrawableValue(themeValues.get("theme_icon"));
    }

    @Override
    public Drawable getPreview() {
        if (cachedLogo == null) {
            cachedLogo = getDrawableValue(themeValues.get("logo"));
        }

        return cachedLogo;
    }

    @Override
    public int getTextColor() {
        if (themeValues.get("theme_text_color").getID() != 0) {
            return getColorValue(themeValues.get("theme_text_color"));
        } else {
            return 0xFFFFFFFF;
        }
    }

    @Override
    public int getSliderMainColor() {
        if (themeValues.get("theme_slider_main_color").getID() != 0) {
            return getColorValue(themeValues.get("theme_slider_main_color"));
        } else {
            return 0xFFFFFFFF;
        }
    }

    @Override
    public int getSliderFontColor() {
        if (themeValues.get("theme_slider_font_color").getID() != 0) {
            return getColorValue(themeValues.get("theme_slider_font_color"));
        } else {
            return 0xFF000000;
        }
    }

    @Override
    public boolean isCustom() {
        // A missing white-icons flag counts as true.
        boolean isCustom = themeValues.get("theme_use_white_icons").getID() != 0 ?
                getBooleanValue(themeValues.get("theme_use_white_icons")) : true;

        // If the flavor flag is set, invert the icons.
        final boolean isInvert = getContext().getResources().getBoolean(R.bool.invert_theme_icons);
        // The flavour flag inverts the result: a theme flag of true with inversion on gives false,
        // and false with inversion on gives true.
        return isCustom ^ isInvert;
    }

    /**
     * Returns false for a null option or an unresolved id.
     */
    private boolean getBooleanValue(ThemeOption value) {
        if (value == null || value.getID() == 0) {
            return false;
        } else {
            return mResources.getBoolean(value.getID());
        }
    }

    /**
     * Returns "" for a null option or an unresolved id; getName relies on this to pick its
     * default.
     */
    private String getStringValue(ThemeOption value) {
        if (value == null || value.getID() == 0) {
            return "";
        } else {
            return mResources.getString(value.getID());
        }
    }

    /**
     * There is no id check here; callers check getID() for a non-zero id first.
     */
    private int getColorValue(ThemeOption value) {
        return ResourcesCompat.getColor(mResources, value.getID(), null);
    }

    private String getStringById(int id) {
        return mResources.getString(id);
    }

    /**
     * Builds the drawable according to the option's type. DRAWABLE reads a resource id, STRING
     * opens the named file from the theme package's assets, and IMAGE_PATH loads from background
     * storage. Any exception is logged and yields null.
     */
    private Drawable getDrawableValue(ThemeOption value) {
        Drawable d = null;
        try {
            switch (value.getType()) {
                case DRAWABLE:
                    int id = value.getID();
                    // An unresolved DRAWABLE option gives null rather than an error.
                    if (id != 0) {
                        d = getDrawableForId(id, mResources);
                    }
                    break;
                case STRING:
                    InputStream ims = getAssets().open(value.getValue());
                    d = Drawable.createFromStream(ims, null);
                    ims.close();
                    break;
                case IMAGE_PATH:
                    d = BackgroundStorage.loadDrawable(
                            getContext().getApplicationContext(), value.getValue());
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        return d;
    }

    /**
     * Screens denser than 320 dpi load the 320 dpi variant, so a 480 dpi device receives the 320
     * dpi bitmap; 320 dpi and below use the normal lookup.
     */
    public static Drawable getDrawableForId(final int id, final Resources resources) {
        return resources.getDisplayMetrics().densityDpi > 320
                ? resources.getDrawableForDensity(id, 320) : resources.getDrawable(id);
    }

    /**
     * Returns null when the option is null, its value is empty, or the theme package's assets have
     * no such font.
     */
    private Typeface getTypefaceValue(ThemeOption valueId) {
        Typeface tf = null;

        if (valueId == null || TextUtils.isEmpty(valueId.getValue())) {
            return tf;
        }

        String val;
        try {
            val = valueId.getValue();
        } catch (Exception e) {
            Logger.w(TAG, e);
            return tf;
        }

        try {
            tf = Typeface.createFromAsset(getAssets(), val);
        } catch (Exception e) {
            // font is missing in the theme assets
        }

        return tf;
    }

    private AssetManager getAssets() {
        return mAssets;
    }

    @Override
    protected void applyDrawable(Drawable drawable) {
        // Only drops the cached background, so the next createDefaultDrawable reads it again.
        drawableCache.remove("background");
    }

    @Override
    protected void notifyImageChanged() {
        // Replaces the background option with one freshly resolved from the package, so any value
        // set on the old option is discarded.
        ThemeOption id = themeValues.get("background");

        ThemeOption value = new ThemeOption(ResourceType.DRAWABLE);
        int optionId = mResources.getIdentifier("background", value.getType().defType, mPackage);

        if (optionId != 0) {
            value.setId(optionId);
            value.setValue(getStringById(optionId));
        } else {
            Logger.w(TAG, "In " + getName() + " theme can`t found for: " + "background");
        }
        themeValues.put("background", value);
    }

    @Override
    @NonNull
    public BitmapDrawable getThumbnail() {
        // Scales the current default background; it must be a BitmapDrawable for scaleThumbnail to
        // accept it.
        final Drawable iDrawable = createDefaultDrawable(false);
        return scaleThumbnail(getContext(), iDrawable);
    }

    @Override
    public boolean isAvailable() {
        boolean result = false;
        try {
            // The theme counts as available exactly when the package manager still knows its
            // package.
            getContext().getPackageManager().getPackageInfo(mPackage, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    @Override
    public String getDescription() {
       // The description is the widget alignment pattern, by default the centred pattern string.
       return themeValues.get("widgetAlignPattern").getValue();
   }

    @Override
    public int getStatusBarColor() {
        // Falls back to opaque white when the package defines no status bar colour.
        if (themeValues.get("theme_status_bar_color").getID() != 0) {
            return getColorValue(themeValues.get("theme_status_bar_color"));
        } else {
            return 0xFFFFFFFF;
        }
    }
}
