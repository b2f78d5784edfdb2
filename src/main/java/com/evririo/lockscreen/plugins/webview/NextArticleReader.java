package com.evririo.lockscreen.plugins.webview;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;

import java.util.List;

/**
 * Reader that fetches the next article from a url
 */
public class NextArticleReader extends BaseReaderController implements Response.ErrorListener,
		Response.Listener<List<ArticleNotification>> {
	private static final String TAG = NextArticleReader.class.getCanonicalName();

	private String mUrl;
	private int mCurrentPosition;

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
		if (!DateTextUtils.isNetworkAvailable()) {
			mReaderLayout.error();
		} else {
			mCurrentPosition = currentPosition;
			ExecutorsController.INSTANCE.QUEUE_EXECUTOR
					.execute(new ArticleFetchTask(0,
							mUrl, this, this, currentPosition));
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mReaderLayout.error();
	}

	@Override
	public void onResponse(List<ArticleNotification> response) {
		if (response.size() == 0) {
			mReaderLayout.error();
		} else {
			mReaderLayout.showItem(response.get(0), mCurrentPosition);
		}
	}
}
