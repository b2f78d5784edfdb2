package com.evririo.lockscreen.theme.server;

import android.content.Context;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.ResponseProcessor;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a server theme's zip into {@link ServerThemeDao#getThemeDir(Context, String)}. Only the
 * entries a server theme may hold ({@link LoadedServerTheme#allowedEntries}, with everything under
 * "res/" and "assets/") are written. A "done" file marks the theme complete; the result is the
 * theme's parsed theme.cfg.
 */
public class ThemeDescriptorProcessor extends ResponseProcessor<StoredThemeDescriptor> {

    private static final String TAG = ThemeDescriptorProcessor.class.getSimpleName();

    private final File themeDir;
    private StoredThemeDescriptor result;

    public ThemeDescriptorProcessor(Context context, ThemeSetter setter) {
        themeDir = ServerThemeDao.getThemeDir(context, setter.getName());
    }

    @Override
    public void processResponse(InputStream inputStream, String contentEncoding) throws ProcessingResponseException {
        try {
            if (!themeDir.isDirectory() && !themeDir.mkdirs()) {
                throw new ProcessingResponseException("cannot create " + themeDir);
            }
            final File done = new File(themeDir, "done");
            done.delete();
            final String root = themeDir.getCanonicalPath() + File.separator;
            final ZipInputStream zip = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final String name = entry.getName();
                final int slash = name.indexOf('/');
                final String top = slash < 0 ? name : name.substring(0, slash);
                final File target = new File(themeDir, name);
                if (!LoadedServerTheme.allowedEntries.contains(top)
                        || !target.getCanonicalPath().startsWith(root)) {
                    Logger.w(TAG, "skipping entry: " + name);
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                final OutputStream out = new FileOutputStream(target);
                try {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
            result = readConfig(new File(themeDir, "theme.cfg"));
            if (result == null) {
                throw new ProcessingResponseException("missing/invalid theme.cfg");
            }
            if (!done.createNewFile() && !done.exists()) {
                throw new ProcessingResponseException("cannot mark theme complete");
            }
        } catch (IOException | JsonSyntaxException e) {
            throw new ProcessingResponseException(e);
        }
    }

    private static StoredThemeDescriptor readConfig(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            return new Gson().fromJson(reader, StoredThemeDescriptor.class);
        } finally {
            reader.close();
        }
    }

    @Override
    public StoredThemeDescriptor getResult() {
        return result;
    }
}
