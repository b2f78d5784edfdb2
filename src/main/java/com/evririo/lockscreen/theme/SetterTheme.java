/*
 * Wraps another Theme2 and forwards nearly every call to it, while the ThemeSetter supplies the
 * identity (name and version passed to ThemeIdentity), the display title and the icon. Instances
 * are only made through wrap, which strips existing SetterTheme layers first, so the wrapped theme
 * is never itself a SetterTheme. The icon is loaded asynchronously from the setter's logo URL, and
 * equality compares package names only.
 */
package com.evririo.lockscreen.theme;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.start.server.recommender.model.ThemeSetter;

/**
 * A {@link Theme2} decorator adding {@link ThemeSetter} on top of existing theme
 */
public class SetterTheme extends ThemeIdentity implements Theme2 {

    private final Theme2 subTheme;
    private final ThemeSetter setter;

    /**
     * Creates a decorator for given {@link Theme2}.
     * Also unwraps the theme so at most one level of decoration applied.
     *
     * @param theme - a theme to decorate
     * @param setter - a decoration
     * @return the decorated {@link Theme2}
     */
    public static SetterTheme wrap(Theme2 theme, final ThemeSetter setter) {
        // Since the constructor is private and only reached from here, a SetterTheme passed in is
        // unwrapped to its base theme and its own setter is discarded in favour of the new one.
        while (theme instanceof SetterTheme) {
            theme = ((SetterTheme) theme).subTheme;
        }
        return new SetterTheme(theme, setter);
    }

    private SetterTheme(Theme2 subTheme, final ThemeSetter setter) {
        // The setter is read here, before the null checks below, so a null setter throws a
        // NullPointerException on this line rather than in checkNotNull.
        super(setter.getName(), String.valueOf(setter.getThemeVersion()));
        // Guava's checkNotNull throws NullPointerException for a null argument and otherwise
        // returns it unchanged.
        this.subTheme = com.google.common.base.Preconditions.checkNotNull(subTheme);
        this.setter = com.google.common.base.Preconditions.checkNotNull(setter);
    }

    @Override
    public String getName() {
        // The display name comes from the setter's title, while the name given to ThemeIdentity
        // comes from the setter's getName.
        return setter.getTitle();
    }

    @Override
    public Drawable getBackground() {
        return subTheme.getBackground();
    }

    @Override
    public Typeface getTypeface() {
        return subTheme.getTypeface();
    }

    @Override
    public Drawable getIcon(final BitmapTarget callback) {
        // Ignores the wrapped theme's icon; the logo URL is fetched in ASYNCHRONOUS mode and the
        // callback is handed to the resolver to receive the fetched bitmap.
        return BitmapResolver.getInstance().resolveDrawable(setter.getLogoUrl(), BitmapResolver.FetchMode.ASYNCHRONOUS, null, callback);
    }

    @Override
    public Drawable getPreview() {
        return subTheme.getPreview();
    }

    @Override
    public void setWallpaperPath(final String wallpaperPath) {
        subTheme.setWallpaperPath(wallpaperPath);
    }

    @Override
    public void reset() {
        subTheme.reset();
    }

    @Override
    public @NonNull BitmapDrawable getThumbnail() {
        return subTheme.getThumbnail();
    }

    // Core theme delegate methods

    @Override
    public int getIconsColor() {
        return subTheme.getIconsColor();
    }

    @Override
    public int getTextColor() {
        return subTheme.getTextColor();
    }

    @Override
    public Typeface getTitleTypeface() {
        return subTheme.getTitleTypeface();
    }

    @Override
    public int getSliderMainColor() { return subTheme.getSliderMainColor(); }

    @Override
    public int getSliderFontColor() { return subTheme.getSliderFontColor(); }

    @Override
    public boolean isCustom() {
        return subTheme.isCustom();
    }

    @Override
    public boolean isAvailable() {
        // Answers false regardless of what the wrapped theme reports.
        return false;
    }

    @Override
    public void clearCache() {
        subTheme.clearCache();
    }

    /**
     * Accepts any Theme2, not only SetterTheme, and compares package names alone, so two objects
     * are equal when both names are null or the names are equal; final keeps subclasses from
     * changing this.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof Theme2)) {
            return false;
        } else {
            final Theme2 other = (Theme2) obj;
            if (getPackageName() == null) {
                if (other.getPackageName() != null) {
                    return false;
                }
            } else if (!getPackageName().equals(other.getPackageName())) {
                return false;
            }
            return true;
        }
    }

    @Override
    public String toString() {
        // Shows both the wrapped theme and the setter, which helps tell decorated themes apart in
        // logs.
        return "[subTheme=" + subTheme + ", setter=" + setter + "]";
    }

    @Override
    public String getDescription() {
        return subTheme.getDescription();
    }

    @Override
    public int getStatusBarColor() {
        return subTheme.getStatusBarColor();
    }

    @Override
    public void invalidate() {
        subTheme.invalidate();
    }

}
