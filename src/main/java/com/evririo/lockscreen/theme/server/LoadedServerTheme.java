/*
 * Presents a downloaded server theme as a Theme2 by combining a compiled descriptor with image
 * suppliers and typefaces that ServerThemeDao loaded from the theme's directory. Colors and the
 * alignment pattern come from the descriptor, while fonts and images come from the maps, keyed by
 * their file names. The background is chosen by screen orientation and falls back to the fallback
 * theme. The static name lists below define which files the loader looks for and which must exist.
 */
package com.evririo.lockscreen.theme.server;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.theme.CustomImageTheme;
import com.evririo.lockscreen.theme.PackageTheme2;
import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Theme built from the files of a theme downloaded from the server.
 */
public class LoadedServerTheme extends CustomImageTheme {
    /**
     * Entries expected in a theme package; all of them are part of allowedEntries.
     */
    static final Collection<String> requiredEntries = Collections.unmodifiableCollection(
            Arrays.asList("classes.dex", "res", "assets", "resources.arsc"));
    /**
     * hasResource in ServerThemeDao throws when a file with one of these names is missing, so a
     * loaded theme always has theme_icon.png.
     */
    static final Set<String> mandatoryFiles = Collections.unmodifiableSet(Sets.newHashSet("theme_icon.png"));
    /**
     * loadDrawables loads each of these that exists, keyed by this exact name.
     */
    static final Collection<String> imageFileNames = Collections.unmodifiableCollection(Arrays.asList(
            "background.png", "background.jpg", "backgroundLand.png", "backgroundLand.jpg", "theme_icon.png", "logo.png"));
    /**
     * loadTypefaces loads these, substituting font.ttf when one is missing.
     */
    static final Collection<String> fontFileNames = Collections.unmodifiableCollection(Arrays.asList(
            "clockFont.ttf", "calendarFont.ttf"));
    static final Collection<String> allowedEntries;
    static {
        // Union of every name above plus theme.cfg and font.ttf, sorted and then made
        // unmodifiable.
        final List<String> files = new ArrayList<>();
        files.addAll(requiredEntries);
        files.addAll(imageFileNames);
        files.addAll(fontFileNames);
        files.add("theme.cfg");
        files.add("font.ttf"); // compatibility name used when a font file is missing
        Collections.sort(files);
        allowedEntries = Collections.unmodifiableCollection(files);
        assert allowedEntries.containsAll(mandatoryFiles);
    }
    private static final String TAG = LoadedServerTheme.class.getSimpleName();
    private final ThemeSetter setter;
    private final Theme2 fallback;
    private final StoredThemeDescriptor descriptor;
    private final Map<String, Typeface> typefaces;
    private final Map<String, Supplier<Drawable>> drawables;

    LoadedServerTheme(ThemeSetter setter, Context ctx,
            StoredThemeDescriptor descriptor, Map<String, Supplier<Drawable>> drawables, Map<String, Typeface> typefaces, Theme2 fallback) {
        super(setter.getName(), String.valueOf(setter.getThemeVersion()), Preconditions.checkNotNull(ctx));
        this.setter = setter;
        this.fallback = fallback;
        // compile returns a descriptor with resolved colors; a CompiledThemeDescriptor returns
        // itself, so one passed in already compiled is kept as is.
        this.descriptor = Preconditions.checkNotNull(descriptor.compile(fallback));
        // The maps are copied, so later changes to the caller's maps do not reach this theme.
        this.drawables = new HashMap<>(drawables);
        this.typefaces = new HashMap<>(typefaces);
        if (hasCustomImage()) {
            applyDrawable(null);
        }
    }

    @Override
    public String getName() {
        return setter.getTitle();
    }

    @Override
    public Typeface getTypeface() {
        return typefaces.get("clockFont.ttf");
    }

    @Override
    public int getSliderMainColor() {
        return descriptor.getSliderMainColor();
    }

    @Override
    public int getSliderFontColor() {
        return descriptor.getSliderFontColor();
    }

    @Override
    public boolean isCustom() {
        return descriptor.useBlackIcons();
    }

    @Override
    public Typeface getTitleTypeface() {
        return typefaces.get("calendarFont.ttf");
    }

    @Override
    public Drawable getIcon(com.evririo.lockscreen.utils.graphics.BitmapTarget callback) {
        // Not null here, because theme_icon.png is mandatory and loadDrawables throws before a
        // theme without it is built. The callback is not needed since the image was loaded up
        // front.
        return drawables.get("theme_icon.png").get();
    }

    @Override
    public Drawable getPreview() {
        // logo.png is optional.
        final Supplier<Drawable> logo = drawables.get("logo.png");
        return logo == null ? null : logo.get();
    }

    @Override
    public int getTextColor() {
        return descriptor.getTextColor();
    }

    @Override
    protected void notifyImageChanged() {
        createDefaultDrawable(true);
    }

    @Override
    protected void applyDrawable(Drawable drawable) {
        //do nothing
    }

    @Override
    public int getIconsColor() {
        // When the config flag is on, icons are white whatever the descriptor says.
        return AppUtils.isConfigFlagEnabled() ? Color.WHITE : descriptor.getIconsColor();
    }

    @Override
    protected Drawable createDefaultDrawable(boolean forceRecreate) {
        final String[] theme;
        String defaultImageName;
        // The current orientation's images are tried first, then the other orientation's. Example:
        // in landscape with only background.jpg present, the first two names are absent and
        // background.jpg is returned.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            theme = new String[] { "backgroundLand.png", "backgroundLand.jpg", "background.png", "background.jpg" };
        } else {
            theme = new String[] { "background.png", "background.jpg", "backgroundLand.png", "backgroundLand.jpg" };
        }
        Drawable drawable;
        for (String aTheme : theme) {
            defaultImageName = aTheme;
            if (drawables.containsKey(defaultImageName)) {
                drawable = drawables.get(defaultImageName).get();
                // A supplier that yields null is skipped and the next name is tried; when none
                // yields an image, the fallback theme's background is used.
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return fallback.getBackground();
    }

    @NonNull
    @Override
    public final BitmapDrawable getThumbnail() {
        // The thumbnail is scaled from the same image the background lookup chooses.
        return PackageTheme2.scaleThumbnail(getContext(), createDefaultDrawable(false));
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getDescription() {
        return descriptor.getWidgetsAlignPattern();
    }

    @Override
    public int getStatusBarColor() {
        return descriptor.getStatusBarColor();
    }
}
