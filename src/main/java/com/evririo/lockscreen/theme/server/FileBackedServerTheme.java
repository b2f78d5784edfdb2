/*
 * Extends the loaded server theme with the locations of classes.dex, the res directory and the
 * assets directory inside the theme's cache directory. ServerThemeDao.findById builds it instead
 * of a plain LoadedServerTheme when ThemeManager.isFileBackedTheme accepts the theme name.
 */
package com.evririo.lockscreen.theme.server;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.evririo.lockscreen.theme.Theme2;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.Map;

public class FileBackedServerTheme extends LoadedServerTheme {
    private File dexFile;
    private File resDir;
    private File assetsDir;

    FileBackedServerTheme(ThemeSetter setter, Context context, StoredThemeDescriptor descriptor,
            Map<String, Supplier<Drawable>> drawables, Map<String, Typeface> typefaces, File dexFile, File resDir,
            File assetsDir, Theme2 fallback) {
        // The paths are stored through the setters only after the parent constructor has finished
        // building the theme, so they are not yet set while the parent constructor runs.
        super(setter, context, descriptor, drawables, typefaces, fallback);
        setDexFile(dexFile);
        setResDir(resDir);
        setAssetsDir(assetsDir);
    }

    public File getDexFile() {
        return dexFile;
    }

    public void setDexFile(File dexFile) {
        this.dexFile = dexFile;
    }

    public File getResDir() {
        return resDir;
    }

    public void setResDir(File resDir) {
        this.resDir = resDir;
    }

    public void setAssetsDir(File assetsDir) {
        this.assetsDir = assetsDir;
    }
}
