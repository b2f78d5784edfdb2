/*
 * Reads tracks, albums and artists from the MediaStore audio tables and keeps playlists, play
 * counts and recent plays in a PlaylistDatabase, all behind one lazily created instance. Each read
 * describes its query with a MediaQuery subclass, often an anonymous one that overrides the
 * selection and its arguments. It passes that to runQuery and turns the rows into model objects,
 * logging and skipping rows that fail verification and usually returning an empty result when the
 * query throws. Most track lookups extend TrackQuery's base selection through
 * super.getSelection(), so the showAllMedia setting governs what they return. init must run before
 * any MediaStore call, and initDbHelper before any playlist or statistics call. A ContentObserver
 * forwards media store changes to MediaListeners, and database changes arrive through
 * onPlaylistChanged and go out to PlaylistChangeListeners.
 */
package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.plugins.musicplayer.dao.PlaylistDatabase.PlaylistChangeListener;
import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;
import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;
import com.evririo.lockscreen.plugins.musicplayer.model.MostPlayedPlaylist;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.PlaylistTrack;
import com.evririo.lockscreen.plugins.musicplayer.model.RecentlyPlayedPlaylist;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.utils.CursorUtils;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data access object.
 * Loads media from {@link MediaStore}
 * Stores playlists and track statistics in {@link PlaylistDatabase}
 */
public class MusicPlayerDao implements PlaylistDatabase.PlaylistChangeListener {

    private static final String TAG = "MusicPlayerDao";

    /**
     * Created lazily by getInstance under the class lock. The constructor sets no state, so the
     * object cannot serve queries until init and initDbHelper have run.
     */
    private static MusicPlayerDao instance;

    /**
     * Synchronized so that two threads calling at once still end up sharing one instance.
     */
    static synchronized public MusicPlayerDao getInstance() {
        if (null == instance) {
            instance = new MusicPlayerDao();
        }
        return instance;
    }

    /**
     * Guarded by this object's monitor: add and remove are synchronized, and MediaObserver copies
     * the list under the same lock before notifying.
     */
    private final List<MediaListener> mediaListeners = new ArrayList<>();
    /**
     * Set once by init. Every MediaStore query, aggregate and delete goes through it, so init must
     * run first.
     */
    private ContentResolver resolver;
    /**
     * Null until initDbHelper runs. All playlist and statistics methods call it without a null
     * check.
     */
    private PlaylistDatabase dbHelper;
    /**
     * Receives what PlaylistDatabase reports to this object. onPlaylistChanged walks this live
     * list, so a listener must not add or remove itself during its callback.
     */
    private final List<PlaylistChangeListener> playlistListeners = new ArrayList<>();

    /**
     * Private constructor for singleton
     */
    private MusicPlayerDao() {}

    /**
     * Must be called to initialize the DAO.
     */
    public synchronized void init(Context context) {
        // The null check makes repeat calls no-ops, so only one MediaObserver is ever registered.
        // Because notifyForDescendants is false, notifications on URIs below the audio table URI
        // are not delivered to it.
        if (resolver == null) {
            resolver = context.getContentResolver();
            resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, new MediaObserver());
        }
    }

    /**
     * Provides a list of all {@link TrackItem}s.
     */
    public List<TrackItem> getAllTracks() {
        // Uses the unmodified TrackQuery, so the music filter and title order apply. A query that
        // throws or yields a null cursor gives an empty list.
        final List<TrackItem> trackList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = runQuery(new TrackQuery());
        } catch (Exception e) {
            Logger.error(TAG, "getAlbumsForArtist", e);
        }

        if (null != cursor) {
            while (cursor.moveToNext()) {
                try {
                    // A row that fails verification is logged and skipped, so the list can be
                    // shorter than the cursor.
                    TrackItem track = new TrackItem(cursor);

                    trackList.add(track);
                    Logger.debug(TAG, "getTracks Adding: " + track.getName());
                } catch (VerificationException e) {
                    Logger.debug(TAG, "getTracks()", e);
                }

            }
            cursor.close();
        }

        return trackList;
    }

    /**
     * Queries audio media to find all tracks matching the specified criteria
     *
     * @param selection The WHERE clause to select the tracks
     * @param selectionArgs Arguments for the WHERE clause to
     *            select the tracks
     * @return a list of {@link TrackItem} that match the provided criteria.
     */
    private List<TrackItem> getTracksWhere(final String selection, final String[] selectionArgs) {
        // A null or empty selection ignores selectionArgs and returns every track, so the caller's
        // placeholders are never bound in that case.
        if (TextUtils.isEmpty(selection)) {
            return getAllTracks();
        }

        final List<TrackItem> trackList = new ArrayList<>();

        // The caller's clause is appended in parentheses to the base filter, so an OR inside it
        // cannot escape the filter: for "a OR b" the query reads "<base> AND (a OR b)". The base
        // filter has no placeholders, so selectionArgs bind only the caller's question marks.
        final TrackQuery query = new TrackQuery() {
            @Override
            String getSelection() {
                return super.getSelection() + " AND (" + selection + ")";
            }

            @Override
            String[] getSelectionArgs() {
                return selectionArgs;
            }
        };

        Cursor cursor = null;
        try {
            cursor = runQuery(query);
        } catch (Exception e) {
            Logger.error(TAG, "getTracks", e);
        }

        if (null != cursor) {
            while (cursor.moveToNext()) {
                try {
                    TrackItem track = new TrackItem(cursor);

                    trackList.add(track);
                    Logger.debug(TAG, "getTracks Adding: " + track);
                } catch (VerificationException e) {
                    Logger.debug(TAG, "getTracks()", e);
                }

            }
            cursor.close();
        }

        return trackList;
    }

    /**
     * Provides a list of all {@link ArtistItem}s from the media store.
     * @return a list of {@link ArtistItem}s
     */
    public List<ArtistItem> getAllArtists() {
        return queryArtists(new ArtistQuery());
    }

    /**
     * Shared by getAllArtists and searchArtists. Each row becomes an ArtistItem built from the
     * ARTIST and _ID columns, and the cursor is closed in finally even if reading a row throws.
     * The result then passes through filterEmptyArtists. A query that throws gives an empty list.
     */
    @NonNull
    private List<ArtistItem> queryArtists(final ArtistQuery query) {
        final List<ArtistItem> artistList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = runQuery(query);
        } catch (Exception e) {
            Logger.error(TAG, "runQueryOrm", e);
        }

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    String artist = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
                    if (Strings.isNullOrEmpty(artist)) {
                        // Tracks without an artist are listed under a placeholder name
                        artist = "<unknown>";
                    }
                    // Rows with a null _ID are logged and dropped, so only rows with an id become
                    // ArtistItems.
                    String artistId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                    if (artistId != null)
                    {
                        artistList.add(new ArtistItem(artist, artistId));
                    } else {
                        Logger.info(TAG, "runQueryOrm - skipping (no id)");
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return filterEmptyArtists(artistList);
    }

    /**
     * Obtains a list of {@link TrackItem}s from an artist.
     * @param artist the artist to get tracks for
     * @return a list of {@link TrackItem}s from an artist
     */
    public List<TrackItem> getAlbumsForArtist(final ArtistItem artist) {
        // Returns the artist's tracks, not album items: those whose artist_id equals the item's
        // id, under the base music filter and title order.
        return getTracksWhere("artist_id"+"==?", new String[]{artist.getId()});
    }

    /**
     * Obtains a list of the tracks in an album.
     *
     * @param album The {@link AlbumItem} to get tracks for.
     */
    public List<TrackItem> getTracksForAlbum(final AlbumItem album) {
        List<TrackItem> trackList = getTracksWhere("album_id == ? ", new String[] {album.getId()});

        // Sorts by track number modulo 100, so a value with a disc prefix compares on its last two
        // digits: 1003 and 2003 both give 3, and 2001 sorts before 1005. Every getTrack value must
        // be a numeric string, or parseInt throws NumberFormatException out of this method. Ties
        // keep their title order because Collections.sort is stable.
        Collections.sort(trackList, new Comparator<TrackItem>() {
            @Override
            public int compare(TrackItem track, TrackItem track2) {
                return Integer.parseInt(track.getTrack()) % 100 - Integer.parseInt(track2.getTrack()) % 100;
            }
        });
        return trackList;
    }

    /**
     * Provides the list of all {@link AlbumItem}s.
     *
     */
    public List<AlbumItem> getAllAlbums() {
        // Each album row costs one extra query in getAlbumDuration, so the work grows with the
        // number of albums.
        final List<AlbumItem> mAlbumList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = runQuery(new AlbumQuery());
        } catch (Exception e) {
            Logger.error(TAG, "getAlbums", e);
        }

        if (null != cursor) {
            while (cursor.moveToNext()) {
                String album = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
                String albumArt = cursor.getString(cursor.getColumnIndex(AlbumColumns.ALBUM_ART));
                String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                Uri artUri = null;
                try {
                    // Uri.parse throws NullPointerException on a null string, which happens for
                    // albums without art. The catch leaves artUri null for those albums.
                    artUri = Uri.parse(albumArt);
                } catch (NullPointerException e) {
                }
                long duration = getAlbumDuration(cursor);

                // getAlbumDuration sums durations in milliseconds, and integer division by 1000
                // gives whole seconds. For example, tracks of 185000 and 215500 ms give 400500 /
                // 1000 = 400.
                mAlbumList.add(new AlbumItem(id, album, artist, artUri, duration / 1000));
            }
            cursor.close();
        }
        // Albums are dropped only when showAllMedia is off; see filterEmptyAlbums.
        return filterEmptyAlbums(mAlbumList);
    }

    /**
     * Filter out albums which contain 0 music tracks at the moment
     */

    private List<AlbumItem> filterEmptyAlbums(List<AlbumItem> mAlbumList) {
        // With showAllMedia on, the list comes back unchanged. Otherwise empty albums are
        // collected first and then removed in one removeAll call, because removing inside the
        // for-each loop would throw ConcurrentModificationException. The list passed in is
        // modified and returned, not copied.
        if (!Application.getInstance().getSettings().musicSettings.showAllMedia.get()){
            List<AlbumItem> emptyAlbumList = new ArrayList<>();
            for (AlbumItem album : mAlbumList) {
                if (album.getTracks().size()== 0) {
                    emptyAlbumList.add(album);
                }
            }
            mAlbumList.removeAll(emptyAlbumList);
        }
        return mAlbumList;
    }

    /**
     * Filter out artists which contain 0 music tracks at the moment
     */
    private List<ArtistItem> filterEmptyArtists(List<ArtistItem> artistList) {
        // Same rule as filterEmptyAlbums, applied to artists: the given list is filtered in place
        // when showAllMedia is off.
        if (!Application.getInstance().getSettings().musicSettings.showAllMedia.get()){
            List<ArtistItem> emptyArtistList = new ArrayList<>();
            for (ArtistItem artist : artistList) {
                if (artist.getTracks().size()== 0) {
                    emptyArtistList.add(artist);
                }
            }
            artistList.removeAll(emptyArtistList);
        }
        return artistList;
    }
    /**
     * Get the albums with more than one track for the specified {@link ArtistItem}.
     *
     * @param artistItem The {@link ArtistItem} to get albums for
     * @return List of the albums for the specified {@link ArtistItem}
     */
    public List<AlbumItem> getAlbums(final ArtistItem artistItem) {
        final List<AlbumItem> mAlbumList = new ArrayList<>();

        // Replaces the base AlbumQuery selection entirely rather than appending to it. Albums are
        // matched on the artist name string, not on the item's id.
        AlbumQuery albumQuery = new AlbumQuery() {
            @Override
            String getSelection() {
                return ArtistColumns.ARTIST + " == ?";
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{artistItem.getName()};
            }
        };

        Cursor c = null;
        try {
            c = runQuery(albumQuery);
        } catch (Exception e) {
            Logger.error(TAG, "getAlbumsForArtist", e);
        }

        if (null != c) {
            while (c.moveToNext()) {
                String album = c.getString(c.getColumnIndex(AudioColumns.ALBUM));
                String artist = c.getString(c.getColumnIndex(AudioColumns.ARTIST));
                String albumArt = c.getString(c.getColumnIndex(AlbumColumns.ALBUM_ART));
                String id = c.getString(c.getColumnIndex(BaseColumns._ID));
                Uri artUri = null;
                try {
                    artUri = Uri.parse(albumArt);
                } catch (NullPointerException e) {
                }

                // Keeps only albums with two or more tracks that pass the track filter; an album
                // with one track gives a count of 1 and is dropped. Duration is passed as 0
                // because no duration query runs here.
                if(countTracksInAlbum(id) > 1) {
                    mAlbumList.add(new AlbumItem(id, album, artist, artUri, 0));
                }
            }
            c.close();
        }
        return mAlbumList;
    }

    /**
     * Counts one album's tracks with a COUNT(*) projection and keeps the base track filter, so
     * hidden tracks (non-music, or .flac while showAllMedia is off) are not counted. runQuery is
     * not wrapped in try/catch here, so a query exception reaches getAlbums.
     */
    private int countTracksInAlbum(final String albumId) {
        Cursor c = runQuery(new TrackQuery() {
            @Override
            String[] getProjection() {
                return new String[]{"COUNT(*)"};
            }

            @Override
            String getSelection() {
                return super.getSelection() + " AND album_id"+ "=?";
            }

            @Override
            String[] getSelectionArgs() {
                return new String[] {albumId};
            }
        });

        int count = 0;

        if (null != c) {
            // An aggregate query without grouping returns exactly one row. A null cursor leaves
            // the count at 0.
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }

        return count;
    }

    /**
     * Get the total duration of all tracks of the album at the cursor's current row.
     *
     * @param cursor A {@link Cursor} positioned on an album row.
     * @return The sum of the durations of the album's tracks.
     */
    private int getAlbumDuration(Cursor cursor) {
        // Sums the durations of every audio row whose album_id equals this album row's _ID. The id
        // is written into the clause as text, for example "42 == album_id". The query bypasses
        // runQuery, so TrackQuery's music filter does not apply and all audio files of the album
        // count.
        String[] sumLengths = new String[] { "SUM(duration)" };
        String secondWhere = cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) + " == " + AudioColumns.ALBUM_ID;
        Cursor timeCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sumLengths, secondWhere, null, null);
        timeCursor.moveToFirst();

        // Store the sum of track lengths
        int sum = timeCursor.getInt(0);
        timeCursor.close();
        return sum;
    }

    /**
     * Run a normal query with the given parameters, uses
     * {@link ContentResolver#query(Uri, String[], String, String[], String)}
     */
    @Nullable
    private Cursor runQuery(MediaQuery query) {
        // Reads all five parts from the MediaQuery so that anonymous subclasses can override any
        // of them. The cursor may be null, as @Nullable marks, and every caller in this class
        // checks before use.
        Uri uri = query.getUri();
        String[] projection = query.getProjection();
        String selection = query.getSelection();
        String[] selectionArgs = query.getSelectionArgs();
        String sortOrder = query.getSortOrder();
        return CursorUtils.toValidCursor(resolver.query(uri, projection, selection, selectionArgs, sortOrder));
    }

    public synchronized void initDbHelper(Context context) {
        // Must run before any playlist or statistics method, and the null check makes repeat calls
        // no-ops. Registering this object as the database listener lets onPlaylistChanged pass
        // database changes on to playlistListeners.
        if(dbHelper == null) {
            dbHelper = new PlaylistDatabase(context);
            dbHelper.setListener(this);
        }
    }

    public int getPlaylistCount() {
        return dbHelper.getLastPlaylistNumber();
    }

    /**
     * Delegates to createPlaylist with the name and returns the id that call produces.
     */
    public long getPlaylistIdByName(String playlistName) {
        return dbHelper.createPlaylist(playlistName);
    }

    /**
     * Returns the getTrackIds result for the playlist's id as a raw List, without turning it into
     * TrackItems.
     */
    public List getPlaylistEntries(Playlist playlist) {
        return dbHelper.getTrackIds(playlist.getPlaylistId());
    }

    public List<TrackItem> getTracksForPlaylist2(Playlist playlist ) {
        List<TrackItem> list = new ArrayList<>();
        Cursor cursor = dbHelper.getTrackCursorForPlaylist(playlist.getPlaylistId());
        // Each playlist row costs one MediaStore query. Entries whose track is missing or filtered
        // out are dropped silently. Date and position come from the playlist row; the list is
        // sorted by position below.
        while(cursor.moveToNext()) {
            final int trackId = cursor.getInt(cursor.getColumnIndex("track_id"));
            final int date = cursor.getInt(cursor.getColumnIndex("added_date"));
            final int order = cursor.getInt(cursor.getColumnIndex("track_order"));

            // Looks up one track by _ID with the base filter kept. A playlist entry for a file the
            // filter hides, such as a .flac file while showAllMedia is off, therefore yields no
            // track.
            TrackQuery trackQuery = new TrackQuery() {
                @Override
                String getSelection() {
                    return super.getSelection() + " AND " + BaseColumns._ID+"=?";
                }

                @Override
                String[] getSelectionArgs() {
                    return new String[] {String.valueOf((trackId))};
                }
            };

            Cursor trackCursor = null;
            try {
                trackCursor = runQuery(trackQuery);
            } catch (Exception e) {
                Logger.error(TAG, "getTracksForPlaylist", e);
            }

            if (null != trackCursor) {
                if (trackCursor.moveToFirst()) {
                    try {
                        // Worked example: rows with order -1, 3 and -1 get positions 0, 3 and 2
                        // (the list sizes at those moments are 0 and 2), and the sort yields 0, 2,
                        // 3. A failed lookup adds nothing, so later -1 rows take the smaller list
                        // size.
                        PlaylistTrack track = new PlaylistTrack(trackCursor);
                        track.setDate(date);
                        // Tracks never reordered (order -1) keep their place among the others.
                        track.setPosition(order < 0 ? list.size() : order);
                        list.add(track);
                    } catch (VerificationException e) {
                        Logger.debug(TAG, "getTracksForPlaylist()", e);
                    }
                }
                trackCursor.close();
            }
        }
        cursor.close();
        // Stable sort: the order saved by a drag in the playlist view.
        Collections.sort(list, new Comparator<TrackItem>() {
            @Override
            public int compare(TrackItem track, TrackItem track2) {
                // Every element is a PlaylistTrack, since only those are added above, so the cast
                // holds.
                return ((PlaylistTrack) track).getPosition() - ((PlaylistTrack) track2).getPosition();
            }
        });
        return list;
    }

    public void savePlaylistTracks(List list, Playlist playlist) {
        dbHelper.setPlaylistTracks(list, playlist);
    }

    public void renamePlaylist(Playlist playlist, String name) {
        dbHelper.renamePlaylist(playlist, name);
    }

    public void deletePlaylist(Playlist playlist) {
        dbHelper.deletePlaylist(playlist);
    }

    /**
     * Only the two statistics playlists react. Recently played resets last-played data and most
     * played resets play counts; any other playlist is left untouched.
     */
    public void clearPlaylist(Playlist playlist) {
        if (playlist instanceof RecentlyPlayedPlaylist) {
            dbHelper.resetLastPlayed();
        } else if (playlist instanceof MostPlayedPlaylist) {
            dbHelper.resetPlayCount();
        }
    }

    /**
     * Obtains a list of {@link TrackItem}s for a text query.
     * @param query text search
     * @return a list of {@link TrackItem}
     */
    public List<TrackItem> searchTracks(final String query) {

        List<TrackItem> tracks = new ArrayList<>();

        // For the query "love" the patterns are "love%", matching titles that start with it, and
        // "% love%", matching a later word that starts with it, as in "Crazy in Love". SQLite LIKE
        // ignores ASCII case. A % or _ typed in the query acts as a wildcard. The base music
        // filter is kept.
        TrackQuery trackQuery = new TrackQuery() {
            final String text = query + "%";
            final String wordPrefixPattern = "% " + text;

            final String selectionClause = "(" + AudioColumns.TITLE + " LIKE ? OR " + AudioColumns.TITLE + " LIKE ?" + ")";

            @Override
            String getSelection() {
                return super.getSelection() + " AND " + selectionClause;
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{ text, wordPrefixPattern};
            }
        };

        Cursor cursor = null;
        try {
            cursor = runQuery(trackQuery);
        } catch (Exception e) {
            Logger.error(TAG, "getTracksForSearch", e);
        }

        if (null != cursor) {
            while (cursor.moveToNext()) {
                try {

                    tracks.add(new TrackItem(cursor));
                } catch (VerificationException e) {
                    Logger.debug(TAG, "getTracksForSearch()", e);
                }

            }
            cursor.close();
        }

        return tracks;
    }

    /**
     * Obtains a list of {@link AlbumItem}s for a text query.
     * @param query text search.
     * @return a list of {@link AlbumItem}s
     */
    public List<AlbumItem> searchAlbums(final String query) {
        final List<AlbumItem> mAlbumList = new ArrayList<>();

        // Uses the same two LIKE patterns as searchTracks, applied to the album name. Here,
        // though, the base AlbumQuery selection is replaced and the results skip
        // filterEmptyAlbums, so empty albums can appear even when showAllMedia is off.
        AlbumQuery albumQuery = new AlbumQuery() {
            final String text = query + "%";
            final String wordPrefixPattern = "% " + text;
            final String selectionClause = "(" + AudioColumns.ALBUM + " LIKE ? OR " + AudioColumns.ALBUM + " LIKE ?)";

            @Override
            String getSelection() {
                return selectionClause;
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{text, wordPrefixPattern };
            }
        };

        Cursor c = null;
        try {
            c = runQuery(albumQuery);
        } catch (Exception e) {
            Logger.error(TAG, "geAlbumsForSearch", e);
        }

        if (null != c) {
            while (c.moveToNext()) {
                String album = c.getString(c.getColumnIndex(AudioColumns.ALBUM));
                String artist = c.getString(c.getColumnIndex(AudioColumns.ARTIST));
                String albumArt = c.getString(c.getColumnIndex(AlbumColumns.ALBUM_ART));
                String id = c.getString(c.getColumnIndex(BaseColumns._ID));
                Uri artUri = null;
                try {
                    artUri = Uri.parse(albumArt);
                } catch (NullPointerException e) {
                }
                // One duration query runs per matching album, and the sum is converted from
                // milliseconds to whole seconds as in getAllAlbums.
                long duration = getAlbumDuration(c);
                mAlbumList.add(new AlbumItem(id, album, artist, artUri, duration / 1000));
            }
            c.close();
        }
        return mAlbumList;
    }

    /**
     * Obtains a list of {@link ArtistItem}s for a text query.
     * @param query text search.
     * @return a list of {@link ArtistItem}s
     */
    public List<ArtistItem> searchArtists(final String query) {

        // Matches artist names with the same two patterns. Going through queryArtists also applies
        // the null-id skip and the empty-artist filter.
        ArtistQuery entityQuery = new ArtistQuery() {
            final String text = query + "%";
            final String wordPrefixPattern = "% " + text;
            final String selectionClause = "(" + ArtistColumns.ARTIST + " LIKE ? OR " + ArtistColumns.ARTIST + " LIKE ?)";

            @Override
            public String getSelection() {
                return selectionClause;
            }

            @Override
            public String[] getSelectionArgs() {
                return new String[] { text, wordPrefixPattern};
            }
        };

        return queryArtists(entityQuery);
    }

    /**
     * Reads the id and name columns of each row from queryPlaylists and closes the cursor after
     * the loop. The playlists keep the cursor's order.
     */
    public List<Playlist> getAllPlaylists() {
        List<Playlist> playlists = new ArrayList<>();
        Cursor cursor = dbHelper.queryPlaylists();
        while(cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            playlists.add(new Playlist(id, name));
        }
        cursor.close();
        return playlists;
    }

    /**
     * Obtains the name of a track's album.
     * @param track {@link TrackItem}
     * @return the name of a track's album
     */
    public String getAlbumNameForTrack(final TrackItem track) {
        // Looks the album up by its _ID and returns its ALBUM column, or null when the query
        // throws or finds no row.
        AlbumQuery able = new AlbumQuery() {
            @Override
            String getSelection() {
                return BaseColumns._ID + "=?";
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{String.valueOf(track.getAlbumId())};
            }
        };

        Cursor cursor = null;
        try {
            cursor = runQuery(able);
        } catch (Exception e) {
            Logger.error(TAG, "getAlbumNameForTrack", e);
        }
        String albumName = null;
        if (null != cursor){
            if (cursor.moveToFirst()){
                albumName = cursor.getString(cursor.getColumnIndex(AudioColumns.ALBUM));
            }
            cursor.close();
        }
        return albumName;
    }

    /**
     * Returns null when no track with this id passes the filter. A VerificationException from
     * TrackItem is not caught and reaches the caller, but the finally block still closes the
     * cursor.
     */
    public TrackItem getTrackById(final int trackId) throws VerificationException {
        TrackItem trackItem = null;

        TrackQuery entityQuery = new TrackQuery() {
            @Override
            String getSelection() {
                return super.getSelection() + " AND " + BaseColumns._ID + " =? ";
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{String.valueOf(trackId)};
            }
        };

        Cursor cursor = null;
        try {
            cursor = runQuery(entityQuery);
        } catch (Exception e) {
            Logger.error(TAG, "getAlbumsForArtist", e);
        }
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    trackItem = new TrackItem(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return trackItem;
    }

    /**
     * Calls recordPlay with the track's id and does nothing else.
     */
    public void removeTrackFromPlaylists(TrackItem track) {
        dbHelper.recordPlay(track.getId());
    }

    public void addPlaylistListener(PlaylistChangeListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistChangeListener listener) {
        playlistListeners.remove(listener);
    }

    /**
     * Add a {@link MediaListener} to be notified when the content of the media store changes.
     *
     * @param listener A {@link MediaListener} to add, which will be notified of changes in the
     *            media store.
     */
    public synchronized void addMediaListener(MediaListener listener) {
        mediaListeners.add(listener);
    }

    /**
     * Removes a {@link MediaListener} which was previously added through
     * {@link #addMediaListener(MediaListener)}. If this listener was never added, this will have no
     * effect.
     *
     * @param listener The {@link MediaListener} to remove.
     */
    public synchronized void removeMediaListener(MediaListener listener) {
        mediaListeners.remove(listener);
    }

    /**
     * PlaylistDatabase calls this because initDbHelper registered this object with it. Each
     * non-null listener is called in registration order, on whatever thread the database uses.
     */
    @Override
    public void onPlaylistChanged() {
        for (PlaylistChangeListener listener: playlistListeners) {
            if (listener != null) listener.onPlaylistChanged();
        }
    }

    /**
     * The id is passed as a string, and the returned flag is the database's result unchanged.
     */
    public boolean addTrackToPlaylist(Playlist playlist, TrackItem track) {
        return dbHelper.addTrack(playlist, String.valueOf(track.getId()));
    }

    /**
     * The queue is built from the most-played ids, in the order the database returns them.
     */
    public List<TrackItem> getQueueTracks() {
        return getTracksByIds2(dbHelper.getMostPlayedTrackIds());
    }

    /**
     * The history is built from the recently played ids, in the order the database returns them.
     */
    public List<TrackItem> getHistoryTracks() {
        return getTracksByIds2(dbHelper.getRecentlyPlayedTrackIds());
    }

    /**
     * Runs one single-row query per id rather than one query for all, so the result keeps the
     * order of trackIds instead of the title sort. Ids that no longer exist, are hidden by the
     * filter or fail verification are dropped. Every element of trackIds must be non-null, since
     * toString is called on it.
     */
    private List<TrackItem> getTracksByIds2(final List trackIds) {
        List<TrackItem> list = new ArrayList<>();
        for(int i = 0; i < trackIds.size(); i++) {
            final int index = i;
            TrackQuery trackQuery = new TrackQuery() {
                @Override
                String getSelection() {
                    return super.getSelection() + " AND " +
                            BaseColumns._ID +
                            "=?";
                }

                @Override
                String[] getSelectionArgs() {
                    return new String[]{
                            trackIds.get(index).toString()
                    };
                }
            };

            Cursor cursor = null;
            try {
                cursor = runQuery(trackQuery);
            } catch (Exception e) {
                Logger.error(TAG, "getTracksByIds", e);
            }

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    try {
                        list.add(new TrackItem(cursor));
                    } catch (VerificationException e) {
                        Logger.debug(TAG, "getTracksByIds()", e);
                    }
                }
                cursor.close();
            }
        }
        return list;
    }

    public void deleteTrack(final TrackItem track) {
        // The order of steps matters. Statistics and playlist rows are removed first, then the
        // file at the DATA path, then the MediaStore row. If no row is found, the database entries
        // are already gone while the file and the row remain.
        dbHelper.removeTrackStats(track.getId());
        dbHelper.removeTrackFromAllPlaylists(track.getId());

        // Replaces the base selection, so the row is found even when the filter would hide it, for
        // example a .flac file while showAllMedia is off.
        TrackQuery trackQuery = new TrackQuery() {
            @Override
            String getSelection() {
                return BaseColumns._ID + "=?";
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{String.valueOf(track.getId())};
            }
        };
        Cursor cursor = null;
        try {
            cursor = runQuery(trackQuery);
        } catch (Exception e) {
            Logger.error(TAG, "removeTrackFromDb", e);
        }
        try {
            if (null != cursor && cursor.moveToFirst()) {
                String trackPath = cursor.getString(cursor.getColumnIndex(AudioColumns.DATA));
                File result = new File(trackPath);
                result.delete();
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID + "=?", new String[]{String.valueOf(track.getId())});
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    public void linkTrackToPlaylist(TrackItem trackItem, Playlist playlist) {
        // Passes the track id and the playlist id, unboxed to long, to removeTrackFromPlaylist.
        // The playlist must therefore have a non-null id.
        dbHelper.removeTrackFromPlaylist(trackItem.getId(), playlist.getPlaylistId().longValue());
    }

    public void moveTrackInPlaylist(Playlist playlist, TrackItem track, int to) {
        dbHelper.updateTrackOrder(playlist.getPlaylistId(), track.getId(), to);
    }

    /**
     * Keeps the base filter, so a track that still exists but is hidden, such as a .flac file
     * while showAllMedia is off, reports false. A query that throws or yields a null cursor also
     * gives false.
     */
    public boolean trackExists(final TrackItem track) {
        boolean result = false;
        TrackQuery trackQuery = new TrackQuery() {
            @Override
            String getSelection() {
                return super.getSelection() + " AND " + BaseColumns._ID + "=?";
            }

            @Override
            String[] getSelectionArgs() {
                return new String[]{
                        String.valueOf(track.getId())
                };
            }
        };
        Cursor cursor = null;
        try {
            cursor = runQuery(trackQuery);
        } catch (Exception e) {
            Logger.error(TAG, "isExist", e);
        }
        if (null != cursor) {
            result = cursor.moveToFirst();
            cursor.close();
        }
        return result;
    }

    /**
     * Interface for listening to changes in the media store.
     */
    public interface MediaListener {
        /**
         * Called when the content of the {@link MediaStore} database has changed.
         */
        void onMediaChanged();
    }

    /**
     * An implementation of {@link ContentObserver} that is used to receive a callback from
     * {@link ContentResolver} when the content of
     * {@link MediaStore.Audio.Media#EXTERNAL_CONTENT_URI} changes.<br />
     * On receiving a change, the {@link ContentObserver} will call
     * {@link MediaListener#onMediaChanged()} on each of the
     * {@link MusicPlayerDao.MediaListener}s in its list.
     */
    private class MediaObserver extends ContentObserver {

        /**
         * The basic {@link ContentObserver} constructor, used to call the superclass' constructor.
         */
        MediaObserver() {
            // With a null Handler, onChange runs on a binder thread rather than the main thread,
            // so listeners must post any UI work themselves.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Logger.debug(TAG, String.format("ContentObserver onChange(%s) called", selfChange));

            // The list is copied under the lock that guards add and remove. Null entries are
            // skipped.
            List<MediaListener> listeners;
            synchronized (MusicPlayerDao.this) {
                listeners = new ArrayList<>(mediaListeners);
            }
            for (MediaListener listener : listeners) {
                if (null != listener) {
                    listener.onMediaChanged();
                }
            }
        }
    }

}
