package com.evririo.lockscreen.theme;

import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.theme.server.ServerThemeDao;
import com.evririo.start.server.recommender.model.AbstractSetter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Themes: the built-in theme (the app's own resources) stands in for one that can't be made; a
 * server theme (ThemeSetter) is downloaded, unpacked by ThemeDescriptorProcessor and applied, and
 * deleted when the server disables it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private static final String THEME = "com.evririo.lockscreen.server.red";
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", Base64.DEFAULT);

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static ThemeManager themes() {
        return Application.getInstance().getThemeManager();
    }

    @Test
    public void aThemeThatCanNotBeMadeFallsBackToTheBuiltInOne() {
        final Application app = Application.getInstance();

        themes().applyTheme("com.evririo.lockscreen.theme.missing", app, true);

        final Theme2 theme = themes().getCurrentTheme();
        assertEquals(app.getPackageName(), theme.getPackageName());
        // read from the app's own resources by name
        assertEquals("Default", theme.getName());
        assertNotNull(theme.getTypeface());
        assertNotNull(theme.getTitleTypeface());
        assertNotNull(theme.getPreview());
        assertEquals(ThemeManager.NO_DYNAMIC_BACKGROUND, themes().getBackgroundName());
    }

    @Test
    public void aThemeMadeAgainKeepsItsFonts() throws Exception {
        final Application app = Application.getInstance();
        for (int i = 0; i < 2; i++) {
            final Theme2 theme = new PackageTheme2(app, app.getPackageName());
            assertNotNull(theme.getTypeface());
            assertNotNull(theme.getTitleTypeface());
        }
    }

    @Test
    public void aServerThemeIsDownloadedAppliedAndDeleted() throws Exception {
        final Application app = Application.getInstance();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip())));
        final String setter = "{\"type\": \"ThemeSetter\", \"name\": \"" + THEME + "\", \"enable\": %s,"
                + " \"themeVersion\": 1, \"themeFileUrl\": \"" + server.url("/red.zip") + "\"}";

        CustomizationConnector.getInstance(app).applySetters(Collections.singleton(
                GsonStore.getGson().fromJson(String.format(setter, true), AbstractSetter.class)), false);

        for (int i = 0; i < 200 && !themes().isThemeActive(THEME); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(themes().isThemeActive(THEME));
        assertEquals(Color.RED, themes().getCurrentTheme().getTextColor());
        final File dir = ServerThemeDao.getThemeDir(app, THEME);
        assertTrue(new File(dir, "done").exists());
        // only the entries a theme may hold are unpacked
        assertFalse(new File(dir, "notes.txt").exists());

        CustomizationConnector.getInstance(app).applySetters(Collections.singleton(
                GsonStore.getGson().fromJson(String.format(setter, false), AbstractSetter.class)), false);

        assertFalse(dir.exists());
        assertFalse(themes().isThemeInstalled(THEME));
        assertEquals(app.getPackageName(), themes().getCurrentTheme().getPackageName());
    }

    private static byte[] zip() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("theme.cfg"));
            zip.write("{\"originalDpi\": 320, \"clockFontSize\": 40, \"textColor\": \"#FFFF0000\"}".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("theme_icon.png"));
            zip.write(PNG);
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write("not part of a theme".getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void loadingTheThumbnailsReportsNoThemeError() {
        final Application app = Application.getInstance();
        final int[] errors = {0};
        new ThemeLoadTask(app, new FrameLayout(app), null, new ThemeLoadListener() {
            @Override public void onStartLoading() { }
            @Override public void onThemeLoaded() { }
            @Override public void onThemeError() { errors[0]++; }
            @Override public void onThemeChanged() { }
        }).doInBackground();
        assertEquals(0, errors[0]);
    }
}
