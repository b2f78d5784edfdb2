package com.evririo.lockscreen.plugins.musicplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import android.os.Looper;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.controller.PluginsController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media store for the tests: its audio and image tables in memory, registered under
 * the "media" authority; each added track's file can be played by the shadow MediaPlayer for
 * {@link #TRACK_MILLIS}.
 */
public class TestMediaStore extends ContentProvider {

    public static final int TRACK_MILLIS = 3000;

    private SQLiteDatabase db;

    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Opens the lock screen once the app has built its plugins: the music player plugin attaches,
     * and its view binds the player service.
     */
    public static void openLockScreen() throws InterruptedException {
        final String key = "com.evririo.lockscreen.plugins.musicPlayer";
        for (int i = 0; i < 100 && PluginsController.getDefaultInstance().getPluginByKey(key) == null; i++) {
            idle(100);
            Thread.sleep(50);
        }
        final android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle(1000);
        if (!MusicPlayer.getInstance().isInitialized()) {
            throw new AssertionError("the music player did not bind its service");
        }
    }

    /** Runs the main thread until the condition holds (the app's background threads run meanwhile). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Runs what the main thread has due within the next millis. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album_id INTEGER, artist TEXT,"
                + " duration INTEGER, track TEXT, _data TEXT, is_music INTEGER, artist_id INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER, date_added INTEGER)");
        return true;
    }

    /** Adds a music track "Track id" whose file plays. */
    public void addTrack(int id) {
        final String path = "/sdcard/Music/track" + id + ".mp3";
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", "Track " + id);
        values.put("album_id", 1);
        values.put("artist", "Artist");
        values.put("duration", TRACK_MILLIS);
        values.put("track", String.valueOf(id));
        values.put("_data", path);
        values.put("is_music", 1);
        values.put("artist_id", 1);
        db.insert("audio", null, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Adds an image file; the last added is the newest. */
    public void addImage(int id, String path) {
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_data", path);
        values.put("orientation", 0);
        values.put("date_added", id);
        db.insert("images", null, values);
    }

    /** Removes a track as the media scanner does, telling the observers. */
    public void removeTrack(int id) {
        delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri) ? "audio"
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri) ? "images" : null;
        return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = db.delete("audio", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
