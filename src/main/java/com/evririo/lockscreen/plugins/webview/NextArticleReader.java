/*
 * Fetches one article for a given reader position on a queue executor and shows the first returned
 * item in the reader layout at that position. Each request gets its own response listener, which
 * remembers its position, is kept in a map until it answers, and then hands the list to the
 * reader's own onResponse. A missing network, a Volley error or an empty result all end in the
 * layout's error state.
 */
package com.evririo.lockscreen.plugins.webview;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader that fetches the next article from a url
 */
public class NextArticleReader extends BaseReaderController implements Response.ErrorListener,
		Response.Listener<List<ArticleNotification>> {
	private static final String TAG = NextArticleReader.class.getCanonicalName();

	private String mUrl;
	/**
	 * Position the next response is shown at; each per-request listener overwrites it just before
	 * display, so a late answer still lands at its own position.
	 */
	private int mCurrentPosition;
	/**
	 * Keyed by position, so a second request for the same position replaces the earlier listener
	 * here.
	 */
	private final Map<Integer, Response.Listener<List<ArticleNotification>>> mListeners = new HashMap<>();

	public NextArticleReader(Activity activity,
                             BaseReaderController.ReaderParent parent,
                             String readerId,
                             String url) {
		super(activity, parent, readerId, false);
		mUrl = url;
	}

	@Override
	public NotificationDAO.Source getSource() {
		return NotificationDAO.Source.NEXT_ARTICLE;
	}

	@Override
	public void requestData(int currentPosition) {
		// With no network the layout shows its error at once and no task is queued.
		if (!DateTextUtils.isNetworkAvailable()) {
			mReaderLayout.error();
		} else {
			mCurrentPosition = currentPosition;
			// Captured per request; for example, if positions 3 then 4 are requested and the
			// answer for 3 arrives last, this copy resets the current position to 3 before showing
			// it.
			final int position = currentPosition;
			final Response.Listener<List<ArticleNotification>> listener = new Response.Listener<List<ArticleNotification>>() {
				@Override
				public void onResponse(List<ArticleNotification> response) {
					// Releases the listener once it has answered, so the map only holds requests
					// still in flight.
					mListeners.remove(position);
					mCurrentPosition = position;
					NextArticleReader.this.onResponse(response);
				}
			};
			// The task holds its listener weakly, so it is kept here until its response.
			mListeners.put(position, listener);
			ExecutorsController.INSTANCE.QUEUE_EXECUTOR
					.execute(new ArticleFetchTask(0,
							mUrl, this, listener, currentPosition));
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mReaderLayout.error();
	}

	@Override
	public void onResponse(List<ArticleNotification> response) {
		// An empty list counts as a failure; otherwise only the first article is shown and any
		// others are ignored.
		if (response.size() == 0) {
			mReaderLayout.error();
		} else {
			mReaderLayout.showItem(response.get(0), mCurrentPosition);
		}
	}
}
