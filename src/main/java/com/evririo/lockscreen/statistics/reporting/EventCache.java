package com.evririo.lockscreen.statistics.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evririo.lockscreen.Application;

import java.util.ArrayList;

public class EventCache implements Handler.Callback {

	private Context mContext;
	private Handler mHandler;

	private EventsDbHelper dbHelper;
	/**
	 * Replaced by the statistics cacheLimit setting at the start of each cleanup run.
	 */
	private int cacheLimit = 200;
	private final ArrayList<String> pendingEvents = new ArrayList<>(20);
	private Task cleanupTask = new CacheCleanupTask();

	EventCache(Context context) {
		this.mContext = context;
		// Messages are handled on the main looper; the database work itself goes to the cleanup
		// task's executor.
		this.mHandler = new Handler(mContext.getMainLooper(), this);
		this.dbHelper = new EventsDbHelper(mContext);
	}

	/**
	 * This asynchronous method enqueues the event to cache.
	 * Events are immediately saved to simple in-memory list.
	 * The database operations and cache cleanup is done in separate thread
	 *
	 * @param data json data of event
	 */
	void enqueueEvent(String data) {
		// The lock is shared with trimCache, so an event added while pending events are being
		// written waits, and no event is cleared without being inserted.
		synchronized (pendingEvents) {//guarantee that parallel adding is finished
			pendingEvents.add(data);
		}

		// Debounce: each new event pushes the flush back, so it runs 5000 ms after the last event
		// of a burst.
		mHandler.removeMessages(1);//remove old async request, and add new one
		mHandler.sendEmptyMessageDelayed(1, 5000); // delay in milliseconds
	}

	/**
	 * This method returns event batch, passed to reading routine
	 *
	 * @return simple bunch of id's, and json text
	 */
	public EventBatch readBatch() {
		final EventBatch batch = new EventBatch();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Reads every stored row, oldest _id first.
		final Cursor cursor = db.query("events", new String[]{"_id", "event"}, null, null, null, null, "_id ASC");

		// Capacity is a guess of about 150 characters per event.
		final StringBuilder data = new StringBuilder(cursor.getCount() * 150);
		batch.ids = new long[cursor.getCount()];

		data.append("[");

		long id;
		int i = 0;

		while (cursor.moveToNext()) {
			// Each event is followed by a comma; the user data from buildUserData comes last, so
			// for ids 5 and 7 the text is "[e5,e7,<user data>]".
			data.append(cursor.getString(1)).append(",");
			id = cursor.getLong(0);
			batch.ids[i] = id;

			if (i == 0)
				batch.firstId = id;

			batch.lastId = id;
			i++;
		}

		cursor.close();

		data.append(StatisticsSync.getInstance().buildUserData(mContext));

		// With no rows and empty user data the text stays "[".
		if (data.length() > 1) //close the array only if something was appended
			data.append("]");

		batch.json = data.toString();

		return batch;
	}

	/**
	 * This method deletes batch of events
	 *
	 * @param batch the if of events within deleting
	 * @return rows affected by operatoin
	 */
	int deleteBatch(final EventBatch batch) {
		int rows = 0;
		// An empty batch touches no table and returns 0.
		if (!batch.isEmpty()) {
			// Deletes by inclusive _id range, so every row from firstId to lastId goes, not only
			// the ids listed in the batch.
			Log.i("StatisticsMz:Sync", "Delete events in DB from " + batch.firstId + " to " + batch.lastId);
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			rows = db.delete("events", String.format("%s BETWEEN %s AND %s", "_id", batch.firstId, batch.lastId), null);
			Log.i("StatisticsMz:Sync", "Deleted " + rows + " rows");
		}
		return rows;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {//first message is to initiate cache clean task
			// If the cleanup task is already queued or running, this request is dropped and
			// pending events wait for the next enqueueEvent.
			cleanupTask.runIfIdle(); // async run, if task is not active
		} else {//unknown message
			return false;
		}
		return true;
	}

	static class EventBatch{
		private long[] ids;
		private String json;
		/**
		 * -1 marks a batch with no rows; isEmpty relies on this.
		 */
		private long firstId = -1;
		private long lastId = -1;

		private EventBatch() {

		}

		public String getText() {
			return json;
		}

		public boolean isEmpty() {
			return firstId < 0;
		}

		public long[] getIds() {
			return ids;
		}
	}

	/**
	 * This is internal operation for clear extra cached data
	 */
	private class CacheCleanupTask extends Task<Void> {

		@Override
		protected Void execute() throws Exception {
			return trimCache();
		}

		/**
		 * Moves pending in-memory events to the database, then keeps only the newest cacheLimit
		 * rows, all in one transaction.
		 */
		protected Void trimCache() {
			Log.i("StatisticsMz:Sync", "Begin mem cache clean");

			cacheLimit = Application.getInstance().getSettings().statistics.cacheLimit.get();
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			final SQLiteStatement insertQuery = db.compileStatement("INSERT INTO events (event) VALUES (?);");
			// OFFSET skips the newest cacheLimit rows and LIMIT -1 means no upper bound, so all
			// older rows are deleted: with limit 200 and 250 rows, the oldest 50 go.
			final SQLiteStatement trimQuery = db.compileStatement(
					String.format("DELETE FROM %1$s WHERE %1$s._id IN (SELECT %1$s._id FROM %1$s" + " ORDER BY %1$s._id DESC " + "LIMIT -1 OFFSET %2$d);", "events", cacheLimit));

			db.beginTransaction();
			try {
				// insert pending events at first
				synchronized (pendingEvents) {

					String insertedIds = "";
					for (int i = 0; i < pendingEvents.size(); i++) {
						insertQuery.bindString(1, pendingEvents.get(i));
						// Logged ids are comma-separated in insert order, each with a trailing
						// comma.
						insertedIds += insertQuery.executeInsert() + ",";
					}

					Log.i("StatisticsMz:Sync", "Inserted " + pendingEvents.size() + " rows: " + insertedIds);
					pendingEvents.clear();
				}
				insertQuery.close();

				// run auto clear if we have extra rows
				final int deleted = trimQuery.executeUpdateDelete();
				trimQuery.close();

				Log.i("StatisticsMz:Sync", "Deleted " + deleted + " rows that exceeds limit");

				// all is ok
				db.setTransactionSuccessful();
				Log.i("StatisticsMz:Sync", "Cache pushed to DB successfully");
			} finally {
				// Without setTransactionSuccessful, inserts and trim are rolled back together.
				db.endTransaction();
			}

			return null;
		}
	}

}
