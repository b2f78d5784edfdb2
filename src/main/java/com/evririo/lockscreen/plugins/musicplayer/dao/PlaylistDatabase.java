/*
 * Stores music-player playlists, their tracks and per-track play statistics in a local SQLite
 * database with three tables: playlists, track-to-playlist links and track stats. The tables are
 * created each time the database is opened rather than in onCreate. The same open step loads the
 * highest playlist id into lastPlaylistId, which insertPlaylist increments to assign each new id.
 * Every method that writes, except updateTrackOrder, calls the PlaylistChangeListener afterwards,
 * so setListener must be called before any of them. Methods that return a Cursor leave closing it
 * to the caller.
 */
package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.utils.CursorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlaylistDatabase extends SQLiteOpenHelper {

	/**
	 * Callback fired after writes to any of the three tables, including play-stat updates, not
	 * only playlist edits.
	 */
	public static interface PlaylistChangeListener {
		public void onPlaylistChanged();
	}
	
	private static final String PLAYLISTS_TABLE_NAME = "playlists";
	private static final String TRACKS_TO_PLAYLISTS_TABLE_NAME = "tracks_to_playlists";
	private static final String TRACKS_STATS_TABLE_NAME = "tracks_stats";
	
	public static final String KEY_PLAYLIST_COL_NAME_ID = "id";
	private static final String KEY_PLAYLIST_COL_NAME_NAME = "name";
	
	private static final String KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID = "track_id";
	private static final String KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID = "playlist_id";
	private static final String KEY_TRACKS_TO_PLAYLISTS_COL_NAME_ADDED_DATE_ID = "added_date";
	private static final String KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ORDER_ID = "track_order";

	private static final String KEY_TRACKS_STATS_COL_NAME_TRACK_ID = "track_id";
	private static final String KEY_TRACKS_STATS_COL_NAME_LAST_PLAYED_DATE_MILLIS = "last_played";
	private static final String KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT = "played_count";
	
	private static final String DATABASE_NAME = "MusicPlayer.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Cache of the highest playlist id, loaded in onOpen and advanced by insertPlaylist. For
	 * example, if the stored ids are 1, 2 and 5, it holds 5 and the next created playlist gets 6.
	 */
	private int lastPlaylistId = 0;
    /**
     * Called without a null check by the notifying methods, so it must be set before the first
     * write.
     */
    private PlaylistChangeListener listener;
	
	public PlaylistDatabase(Context context) {
		super(context, DATABASE_NAME, CursorUtils.getCursorFactory(), DATABASE_VERSION);
	}

	/**
	 * Selects the row whose id equals MAX(id). An empty table yields no row, so the method returns
	 * 0 and the first playlist gets id 1.
	 */
	private int queryLastPlaylistId(SQLiteDatabase database) {
        String query = "select " + KEY_PLAYLIST_COL_NAME_ID + " from " + PLAYLISTS_TABLE_NAME + " " +
        		String.format("where %s = (SELECT MAX(%s) FROM %s)",
        				KEY_PLAYLIST_COL_NAME_ID,
        				KEY_PLAYLIST_COL_NAME_ID,
        				PLAYLISTS_TABLE_NAME);
        Cursor cursor = database.rawQuery(query, null);
        int result = 0;
        if (cursor.moveToFirst()) {
        	result = cursor.getInt(cursor.getColumnIndex(KEY_PLAYLIST_COL_NAME_ID));
        }
        cursor.close();
        return result;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created in onOpen
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// CREATE TABLE IF NOT EXISTS makes these calls harmless on repeated opens. The id is read
		// only after the playlists table is known to exist.
		createPlaylistsTable(db);
		createTracksStatsTable(db);
		createTracksToPlaylistsTable(db);
		lastPlaylistId = queryLastPlaylistId(db);
	}

	private void createTracksToPlaylistsTable(SQLiteDatabase db) {
		// track_order defaults to -1, so rows inserted by addTrack, which never sets it, read back
		// as -1 until updateTrackOrder changes them.
		String createQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT -1)",
				TRACKS_TO_PLAYLISTS_TABLE_NAME,
				KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID,
				KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID,
				KEY_TRACKS_TO_PLAYLISTS_COL_NAME_ADDED_DATE_ID,
				KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ORDER_ID);
		db.execSQL(createQuery);
	}
	
	private void createPlaylistsTable(SQLiteDatabase db) {
		// Ids are supplied explicitly by insertPlaylist from lastPlaylistId instead of being left
		// to the INTEGER PRIMARY KEY.
		String createQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY,%s TEXT)",
				PLAYLISTS_TABLE_NAME,
				KEY_PLAYLIST_COL_NAME_ID,
				KEY_PLAYLIST_COL_NAME_NAME);
		db.execSQL(createQuery);
	}

	private void createTracksStatsTable(SQLiteDatabase db) {
		String createQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER)",
				TRACKS_STATS_TABLE_NAME,
				KEY_TRACKS_STATS_COL_NAME_TRACK_ID,
				KEY_TRACKS_STATS_COL_NAME_LAST_PLAYED_DATE_MILLIS,
				KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT);
		db.execSQL(createQuery);
	}	

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate creates nothing, so the dropped tables are rebuilt by onOpen, which
		// SQLiteOpenHelper runs after an upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + PLAYLISTS_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TO_PLAYLISTS_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TRACKS_STATS_TABLE_NAME);
		onCreate(db);
	}

	public Cursor queryPlaylists() {
		SQLiteDatabase db = getReadableDatabase(); 
		Cursor cursor = db.rawQuery("select * from " + PLAYLISTS_TABLE_NAME, null);
        return cursor;
	}

	public long createPlaylist(String name) {
		// Obtaining the writable database first triggers onOpen on the first open, so
		// lastPlaylistId is loaded before insertPlaylist increments it.
		SQLiteDatabase database = getWritableDatabase();
		return insertPlaylist(database, name);
	}

	private long insertPlaylist(SQLiteDatabase database, String name) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_PLAYLIST_COL_NAME_NAME, name);
		// The cached id is advanced before the insert and is not rolled back if the insert fails.
		lastPlaylistId++;
		cv.put(KEY_PLAYLIST_COL_NAME_ID, lastPlaylistId);

		// insert returns the new row id, or -1 on failure, and the listener is notified in both
		// cases.
		long insertedRow = database.insert(PLAYLISTS_TABLE_NAME, null, cv);
		listener.onPlaylistChanged();
		return insertedRow;
	}

	public int getLastPlaylistNumber() {
		SQLiteDatabase database = getReadableDatabase();
		
		// Among names matching 'my playlist %', the inner query picks the highest id, and the
		// outer query fetches that playlist's name. SQLite's LIKE ignores ASCII case, so 'My
		// Playlist 4' also matches.
		String query = "select " + KEY_PLAYLIST_COL_NAME_NAME + 
			" from " + PLAYLISTS_TABLE_NAME + " " + 
			String.format("WHERE %s = (SELECT MAX(%s) FROM (SELECT %s FROM %s WHERE %s LIKE %s))", 
				KEY_PLAYLIST_COL_NAME_ID,
				KEY_PLAYLIST_COL_NAME_ID,
				KEY_PLAYLIST_COL_NAME_ID,
				PLAYLISTS_TABLE_NAME,
				KEY_PLAYLIST_COL_NAME_NAME,
				"'my playlist %'"
			);
		
		Cursor cursor = database.rawQuery(query, null); 

		int lastDefaultPlaylistId = 0;
		if (cursor.moveToFirst()) {
			String playlistName = cursor.getString(cursor.getColumnIndex(KEY_PLAYLIST_COL_NAME_NAME));
			try {
				// The number is parsed from the text after the 12-character prefix. 'my playlist
				// 7' yields 7, while 'my playlist x' throws and falls back to 0. The result comes
				// from the newest matching playlist, not the largest number: id 2 'my playlist 7'
				// and id 4 'my playlist 3' give 3.
				lastDefaultPlaylistId = Integer.parseInt(playlistName.substring("my playlist ".length()));
			} catch (NumberFormatException e) {
				lastDefaultPlaylistId = 0;
			}
		}
		cursor.close();

		return lastDefaultPlaylistId;
	}

	 public List<String> getTrackIds(Long playlistId){
	        SQLiteDatabase db = this.getReadableDatabase();
	        List trackIds = new ArrayList<>();
	        Cursor cursor = db.query(TRACKS_TO_PLAYLISTS_TABLE_NAME,
	                new String[] { KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID },
	                KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID + " =? " ,
	                new String[] {playlistId.toString()},
	                null,
	                null,
	                KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID+ " ASC");

	        while (cursor.moveToNext()) {
	            // Each track id is read with getLong and added to the raw list.
	            trackIds.add(cursor.getLong(cursor.getColumnIndex(KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID)));
	        }
	        cursor.close();

	        return trackIds;
	    }
	    public Cursor getTrackCursorForPlaylist(Long playlistId){
	        SQLiteDatabase db = this.getReadableDatabase();
	        List<Long> trackIds = new ArrayList<Long>();
	        // The returned cursor carries track_id, added_date and track_order for each link row
	        // of the playlist, and the caller must close it.
	        Cursor cursor = db.query(TRACKS_TO_PLAYLISTS_TABLE_NAME,
	                new String[] { KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID, KEY_TRACKS_TO_PLAYLISTS_COL_NAME_ADDED_DATE_ID, KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ORDER_ID },
	                KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID + " =? " ,
	                new String[] {playlistId.toString()},
	                null,
	                null,
	                KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID+ " ASC");

	        return cursor;
	    }

        public void setPlaylistTracks(List<String> tracks, Playlist playlist) {
            // Two set differences are computed against the current links. add keeps the requested
            // ids that are not current, and remove keeps the current ids that are not requested.
            // Adding runs before removing.
            List<String> playingTracks = getTrackIds(playlist.getPlaylistId());
            if (playingTracks != null) {
                ArrayList add = new ArrayList<>(tracks);
                add.removeAll(playingTracks);
                ArrayList remove = new ArrayList<>(playingTracks);
                remove.removeAll(tracks);
                addTracks(add, playlist);
                removeTracks(remove, playlist);
            }
        }

        private void removeTracks(ArrayList<Long> remove, Playlist playlist) {
            SQLiteDatabase db = this.getWritableDatabase();
            // One delete runs per track, followed by a single notification after the loop.
            for (Long trackId : remove) {
                db.delete(TRACKS_TO_PLAYLISTS_TABLE_NAME,
                        String.format("%s =? AND %s =?", KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID, KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID),
                        new String[]{playlist.getPlaylistId().toString(), trackId.toString()}
                );
            }
            listener.onPlaylistChanged();
        }

        private void addTracks(ArrayList<Long> add, Playlist playlist) {
            // Each addTrack call notifies the listener on its own, so adding n new tracks fires up
            // to n notifications.
            for (Long trackId : add) {
                addTrack(playlist, trackId.toString());
            }
        }

    public boolean addTrack(Playlist playlist, String trackId) {
		boolean isInserted = false;
		SQLiteDatabase db = this.getWritableDatabase();
        // The existence check keeps a (playlist, track) pair from being linked twice. For a
        // duplicate, the method returns false and does not notify.
        boolean isTrackInPlaylist = isTrackInPlaylist(db, playlist.getPlaylistId().toString(), trackId);
        if (!isTrackInPlaylist) {
			ContentValues cv = new ContentValues();
			cv.put(KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID, playlist.getPlaylistId());
			cv.put(KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID, trackId);
			// Stores local time in the default locale as text in the yyyy-MM-dd HH:mm:ss form.
			cv.put(KEY_TRACKS_TO_PLAYLISTS_COL_NAME_ADDED_DATE_ID, this.currentTimestamp());

			db.insert(TRACKS_TO_PLAYLISTS_TABLE_NAME, null, cv);
			listener.onPlaylistChanged();
			isInserted = true;
		}
		return isInserted;
	}
	
	private boolean isTrackInPlaylist(SQLiteDatabase db, String playlistId, String trackId) {
    	boolean isFound = false;
        Cursor c = db.query(TRACKS_TO_PLAYLISTS_TABLE_NAME,
        	new String[] {KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID},
        	KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID + "=? AND " + KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID + "=?",
        	new String[] {playlistId, trackId}, null, null, null);
        
        if (null != c) {
        	// Any matching row counts as found, because only existence matters.
        	if (c.moveToFirst()) {
            	isFound = true;
            }
            c.close();
        }
        
        return isFound;
	}

	public void renamePlaylist(Playlist playlist, String newName) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_PLAYLIST_COL_NAME_NAME, newName);
		db.update(PLAYLISTS_TABLE_NAME, cv, String.format("%s =?", KEY_PLAYLIST_COL_NAME_ID), new String[] {playlist.getPlaylistId().toString()});
		listener.onPlaylistChanged();
	}
	
	public void deletePlaylist(Playlist playlist) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// The playlist row and its link rows are both deleted. lastPlaylistId is not lowered, so
		// ids are not reused until the next open recomputes the maximum.
		db.delete(PLAYLISTS_TABLE_NAME, String.format("%s =?", KEY_PLAYLIST_COL_NAME_ID), new String[] {playlist.getPlaylistId().toString()});
		db.delete(TRACKS_TO_PLAYLISTS_TABLE_NAME, String.format("%s =?", KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID), new String[] {playlist.getPlaylistId().toString()});
		listener.onPlaylistChanged();
	}

    public void resetLastPlayed() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Setting every row to 0 makes getRecentlyPlayedTrackIds skip all tracks, since it keeps
        // only values greater than 0.
        cv.put(KEY_TRACKS_STATS_COL_NAME_LAST_PLAYED_DATE_MILLIS, 0);
        db.update(TRACKS_STATS_TABLE_NAME, cv, null, null);
        listener.onPlaylistChanged();
    }

    public void resetPlayCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Every play count becomes 0, so getMostPlayedTrackIds returns an empty list until the
        // next recordPlay.
        cv.put(KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT, 0);
        db.update(TRACKS_STATS_TABLE_NAME, cv, null, null);
        listener.onPlaylistChanged();
    }


	/**
	 * Synchronized so that two threads calling this on the same instance cannot both read the same
	 * count and lose an increment.
	 */
	public synchronized void recordPlay(int trackId) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_TRACKS_STATS_COL_NAME_LAST_PLAYED_DATE_MILLIS, currentTimestamp());
		
		// See if there is already an entry for this track
		Cursor existingPlaysCursor = db.query(
				TRACKS_STATS_TABLE_NAME, 
				new String[] { KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT }, 
				KEY_TRACKS_STATS_COL_NAME_TRACK_ID + " =? ", 
				new String[] { String.valueOf(trackId) }, 
				null, 
				null, 
				null);
		// With an existing row, the count is incremented (for example 4 becomes 5) and updated
		// together with the new timestamp. Otherwise a row is inserted with count 1.
		if (existingPlaysCursor.moveToFirst()) {
			// Put the incremented play count into the values
			cv.put(KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT, existingPlaysCursor.getInt(existingPlaysCursor.getColumnIndex(KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT)) + 1);
			
			// Write the stats to the local tracking table
			db.update(TRACKS_STATS_TABLE_NAME, cv, KEY_TRACKS_STATS_COL_NAME_TRACK_ID + " =? ", new String[] {String.valueOf(trackId)});
		}
		else {
			// First play of this track
			cv.put(KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT, 1);
			// The track id is needed only for a first play, because the update path matches the
			// row by its where clause.
			cv.put(KEY_TRACKS_STATS_COL_NAME_TRACK_ID, trackId);
			
			// Write the stats to the local tracking table
			db.insert(TRACKS_STATS_TABLE_NAME, null, cv);
		}
		
		existingPlaysCursor.close();
		
		listener.onPlaylistChanged();
 	}
	
	private String currentTimestamp() {
        // The fixed-width fields make the text order match time order, which the DESC sort in
        // getRecentlyPlayedTrackIds relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        return sdf.format(now);
     }

    void setListener(PlaylistChangeListener listener) {
        this.listener = listener;
    }
	
	public List getMostPlayedTrackIds() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Long> trackIds = new ArrayList<Long>();
		// Only tracks played at least once are returned, highest count first. Counts a=3, b=0 and
		// c=7 give [c, a].
		Cursor c = db.query(
				TRACKS_STATS_TABLE_NAME, 
				new String[] { KEY_TRACKS_STATS_COL_NAME_TRACK_ID }, 
				KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT + " > 0", 
				null, 
				null, 
				null, 
				KEY_TRACKS_STATS_COL_NAME_PLAYED_COUNT + " DESC"
			);
		
		while (c.moveToNext()) {
			trackIds.add(c.getLong(c.getColumnIndex(KEY_TRACKS_STATS_COL_NAME_TRACK_ID)));
		}
		c.close();
		
		return trackIds;
	}
	
	public List getRecentlyPlayedTrackIds() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<Long> trackIds = new ArrayList<Long>();
		// A timestamp string in the INTEGER column is stored as text, and SQLite ranks text above
		// every number, so it passes the > 0 filter, while rows reset to 0 are dropped. Results
		// are newest first.
		Cursor c = db.query(
				TRACKS_STATS_TABLE_NAME, 
				new String[] { KEY_TRACKS_STATS_COL_NAME_TRACK_ID }, 
				KEY_TRACKS_STATS_COL_NAME_LAST_PLAYED_DATE_MILLIS + " > 0", 
				null, 
				null, 
				null, 
				KEY_TRACKS_STATS_COL_NAME_LAST_PLAYED_DATE_MILLIS + " DESC"
			);
		
		while (c.moveToNext()) {
			trackIds.add(c.getLong(c.getColumnIndex(KEY_TRACKS_STATS_COL_NAME_TRACK_ID)));
		}
		c.close();
		
		return trackIds;
	}

	public void removeTrackStats(int trackId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes only the play-statistics row. Playlist links for the track stay in place.
		db.delete(TRACKS_STATS_TABLE_NAME, 
				String.format("%s =?", KEY_TRACKS_STATS_COL_NAME_TRACK_ID), 
				new String[] {String.valueOf(trackId)});
		listener.onPlaylistChanged();
	}

	public void removeTrackFromAllPlaylists(int trackId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Unlinks the track from every playlist in one delete and leaves its play statistics
		// untouched.
		db.delete(TRACKS_TO_PLAYLISTS_TABLE_NAME, 
				String.format("%s =?", KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID), 
				new String[] {String.valueOf(trackId)});
		listener.onPlaylistChanged();
	}

    public void removeTrackFromPlaylist(int trackId, long playlistId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TRACKS_TO_PLAYLISTS_TABLE_NAME,
                String.format("%s =? AND %s=?", KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID, KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID),
                new String[] {String.valueOf(trackId), String.valueOf(playlistId)});
        listener.onPlaylistChanged();
    }

    public void updateTrackOrder(Long playlistId, int trackId, int trackNewOrder) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The where arguments are ordered track id first, then playlist id, matching the
        // placeholders.
        String whereClause = String.format("%s =? AND %s=?", KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ID, KEY_TRACKS_TO_PLAYLISTS_COL_NAME_PLAYLIST_ID);

        ContentValues cv = new ContentValues();
        cv.put(KEY_TRACKS_TO_PLAYLISTS_COL_NAME_TRACK_ORDER_ID, trackNewOrder);
        // Unlike the other writes, this update does not notify the listener.
        db.update(TRACKS_TO_PLAYLISTS_TABLE_NAME, cv,  whereClause, new String[] { String.valueOf(trackId), playlistId.toString()});
                }
}
