/*
 * Stores downloaded server themes on disk, one directory per theme name under the app cache, and
 * rebuilds them as Theme2 objects for the ObjectStore interface. A theme counts as present only
 * when its directory holds a done marker file. findById then reads theme.cfg into a descriptor
 * compiled against the fallback theme, loads the images and fonts named in LoadedServerTheme, and
 * returns either a file-backed or a plain loaded theme. loadThemeAsync downloads a theme on a
 * background queue and can apply it on the UI thread afterwards. Saving and listing all themes
 * throw DAOException.
 */
package com.evririo.lockscreen.theme.server;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.FileUtils;
import com.evririo.lockscreen.utils.ObjectStore;
import com.evririo.lockscreen.utils.ResponseProcessor;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapFetcher;
import com.evririo.lockscreen.utils.graphics.icons.IconFactory;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ServerThemeDao implements ObjectStore<Theme2, ThemeSetter> {
    private static final String TAG = ServerThemeDao.class.getSimpleName();
    private final Context context;
    /**
     * Supplies default colors, alignment pattern and background for values a theme's descriptor
     * leaves empty.
     */
    private final Theme2 fallback;

    @Override
    public Theme2 get(ThemeSetter key, ObjectFactory<Theme2, ThemeSetter> factory) throws DAOException {
        return findById(key, factory);
    }

    @Override
    public void put(ThemeSetter key, Theme2 data) throws DAOException {
        saveTheme(key, data);
    }

    @Override
    public void remove(ThemeSetter key) throws DAOException {
        deleteTheme(key);
    }

    @Override
    public boolean contains(ThemeSetter key) throws DAOException {
        return isComplete(key);
    }

    /**
     * Example: a key of foo gives <cache dir>/themes/foo. The key is the setter name, so setters
     * with the same name share a directory.
     */
    public static File getThemeDir(final Context ctx, final String key) {
        final String cachePath = ctx.getCacheDir().getPath();
        return new File(cachePath + File.separator + "themes" + File.separator + key);
    }

    public void loadThemeAsync(final ThemeSetterWithTime setterWithTime, final Context context, final boolean showInMainThread,
                               final ThemeManager themeManager) {
        // The download runs on the queue executor, off the calling thread.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final ResponseProcessor<StoredThemeDescriptor> processor =
                        new ThemeDescriptorProcessor(context, setterWithTime.setter);
                try {
                    // onThemeLoaded and the optional apply run only when fetch returns without
                    // throwing; a bad URL, I/O error or processing failure is logged and the theme
                    // manager is not notified.
                    processor.fetch(new URL(setterWithTime.setter.getThemeFileUrl()));
                    themeManager.onThemeLoaded(setterWithTime);
                    if (showInMainThread) {
                        showThemeAfterLoad(setterWithTime.setter, context);
                    }
                } catch (MalformedURLException e) {
                    Logger.w(TAG, "loadServerThemeAsync", e);
                } catch (IOException e) {
                    Logger.w(TAG, "loadServerThemeAsync", e);
                } catch (ResponseProcessor.ProcessingResponseException e) {
                    Logger.w(TAG, "loadServerThemeAsync", e);
                }
            }

            private void showThemeAfterLoad(final ThemeSetter setter, final Context context) {
                final Runnable showInMainThread = new Runnable() {
                    @Override
                    public void run() {
                        themeManager.applyTheme(setter.getName(), context, false);
                        themeManager.onThemeApplied(setter.getName());
                    }
                };
                // applyTheme and then onThemeApplied run on the UI thread, in that order, after
                // the download task has finished.
                ExecutorsController.INSTANCE.UI_THREAD.post(showInMainThread);
            }
        });
    }


    static Map<String, Typeface> loadTypefaces(final File parentDir) throws DAOException {
        final Map<String, Typeface> result = new HashMap<>();
        for (String fontFile : LoadedServerTheme.fontFileNames) {
            String name = fontFile;
            File file = new File(parentDir, name);
            // A missing font falls back to font.ttf in the same directory. When that is missing
            // too the font is skipped, since no font name is mandatory and hasResource returns
            // false instead of throwing.
            if (!hasResource(file)) {
                file = new File(parentDir, "font.ttf");
                if (hasResource(file)) {
                    Logger.w(TAG, "Using compatibility font name for:" + name);
                } else {
                    continue;
                }
            }
            final Typeface typeFace;
            try {
                typeFace = Typeface.createFromFile(file);
            } catch (Exception e) {
                throw new DAOException(e);
            }
            if (typeFace != null) {
                // Stored under the requested name, not font.ttf, so with only font.ttf present
                // both clockFont.ttf and calendarFont.ttf map to typefaces made from it.
                result.put(name, typeFace);
            } else {
                throw new DAOException("error loading resource: " + name);
            }
        }
        return result;
    }

    static StoredThemeDescriptor readDescriptor(final File parentDir, @NonNull final Theme2 fallback) throws IOException, JsonSyntaxException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(parentDir, "theme.cfg"))));
        String json = "";
        String line;
        // Lines are joined without line breaks before parsing.
        while ((line = reader.readLine()) != null) {
            json += line;
        }
        reader.close();
        final StoredThemeDescriptor descriptor = new Gson().fromJson(json, StoredThemeDescriptor.class);
        // Returns null when the parsed object is null, fails isValid, or compiles to INVALID
        // because a color string could not be parsed. A missing theme.cfg instead throws an
        // IOException from the FileInputStream.
        if (descriptor != null && descriptor.isValid()) {
            final StoredThemeDescriptor compiled = descriptor.compile(fallback);
            if (compiled.isValid()) {
                return compiled;
            }
        }
        return null;
    }

    /**
     * Returns whether the file exists, but throws for a missing mandatory file so that a theme
     * without its icon fails to load rather than loading partly.
     */
    private static boolean hasResource(final File file) throws DAOException {
        boolean result = true;
        if (!file.exists()) {
            result = false;
            if (LoadedServerTheme.mandatoryFiles.contains(file.getName())) {
                throw new DAOException("missing resource: " + file.getName());
            }
        }
        return result;
    }

    private static Map<String, Supplier<Drawable>> loadDrawables(final File parentDir) throws DAOException {
        final BitmapResolver bitmapResolver = BitmapResolver.getInstance();
        final Map<String, Supplier<Drawable>> result = new HashMap<>();
        for (String imgFile : LoadedServerTheme.imageFileNames) {
            String name = imgFile;
            File file = new File(parentDir, name);
            if (hasResource(file)) {
                final BitmapFetcher fetcher = bitmapResolver.newRequest(IconFactory.fromFile(file));
                // The bitmap is loaded now, so an unreadable image makes findById fail with a
                // DAOException.
                loadImage(file, fetcher);
                result.put(name, fetcher.getDrawableSupplier());
            }
        }
        return result;
    }

    private static void loadImage(final File file, final BitmapFetcher fetcher) throws DAOException {
        try {
            fetcher.loadBitmap();
        } catch (IOException e) {
            throw new DAOException("error loading resource: " + file);
        }
    }

    public ServerThemeDao(final Context ctx, Theme2 fallback) {
        this.context = Preconditions.checkNotNull(ctx);
        this.fallback = fallback;
    }

    /**
     * Only the done marker is checked; the other files are read and validated in findById.
     */
    public boolean isComplete(final ThemeSetter setter) throws DAOException {
        final String key = setter.getName();
        final File dir = getThemeDir(context, key);
        final File done = new File(dir, "done");
        return done.exists();
    }

    public Theme2 findById(final ThemeSetter setter, final ObjectFactory<Theme2, ThemeSetter> optionalFactory) throws DAOException {
        Logger.d(TAG, "findById: " + setter);
        final String key = setter.getName();
        final File dir = getThemeDir(context, key);
        // An incomplete theme is built by the factory when one is given. With no factory the
        // method goes on reading the directory, which throws DAOException when theme.cfg is
        // absent.
        if (!isComplete(setter) && optionalFactory != null) {
            return optionalFactory.create(setter);
        }
        final StoredThemeDescriptor descriptor;
        try {
            descriptor = readDescriptor(dir, fallback);
            if (descriptor == null) {
                // theme.cfg file is missing or invalid
                throw new DAOException("missing/invalid theme descriptor");
            }
            final Map<String, Supplier<Drawable>> drawables = loadDrawables(dir);
            final Map<String, Typeface> typefaces = loadTypefaces(dir);
            // File-backed themes also get the paths of classes.dex, res and assets inside the same
            // directory.
            if (ThemeManager.isFileBackedTheme(key)) {
                File dexFile = new File(dir + File.separator + "classes.dex");
                File resDir = new File(dir + File.separator + "res");
                File assetsDir = new File(dir + File.separator + "assets");
                return new FileBackedServerTheme(setter, context, descriptor, drawables, typefaces, dexFile, resDir, assetsDir, fallback);
            } else {
                return new LoadedServerTheme(setter, context, descriptor, drawables, typefaces, fallback);
            }
        } catch (JsonSyntaxException|IOException e) {
            throw new DAOException(e);
        }
    }

    @Override
    public Collection<Theme2> getAll() throws DAOException {
        throw new DAOException("unsupported");
    }

    public void saveTheme(ThemeSetter theme, Theme2 data) throws DAOException {
        throw new DAOException("unsupported");
    }

    public void deleteTheme(final ThemeSetter setter) throws DAOException {
        final String key = setter.getName();
        final File dir = getThemeDir(context, key);
        // There is nothing to delete when the directory does not exist.
        if (!dir.isDirectory()) {
            return;
        }
        // Each child is cleared with FileUtils.recursiveClearDir before the directory itself is
        // deleted; a null listing skips straight to the delete.
        final String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                File temp = new File(dir, name);
                FileUtils.recursiveClearDir(temp);
            }
        }
        dir.delete();
    }
}
