/*
 * Builds and queues a Volley request for the next-article list. run first rewrites the stored URL
 * by substituting every UrlPatterns value through the shared ReplaceUrlHelper. It then queues an
 * ArticlesRequest on the app-wide request queue. Both listeners are held weakly, so the task does
 * not keep its caller alive. If the error listener has already been collected, nothing is sent.
 */
package com.evririo.lockscreen.plugins.webview;

import com.android.volley.Response;
import com.evririo.lockscreen.plugins.utils.ReplaceUrlHelper;
import com.evririo.lockscreen.plugins.utils.UrlPatterns;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.NetworkRequestQueue;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArticleFetchTask implements Runnable {
    private static final String TAG = ArticleFetchTask.class.getCanonicalName();

    private String mUrl;
    /**
     * Handed on to the request as the same weak reference, so whether the caller still exists is
     * checked again when the parsed list is delivered.
     */
    private WeakReference<Response.Listener<List<ArticleNotification>>> mListenerRef;
    private WeakReference<Response.ErrorListener> mErrorListenerRef;
    private int mMethod;
    private ReplaceUrlHelper mReplaceUrlHelper;

    public ArticleFetchTask(final int method,
                            final String url,
                            final Response.ErrorListener errorListener,
                            final Response.Listener<List<ArticleNotification>> listener,
                            final int pluginId) {
        mUrl = url;
        mMethod = method;
        mListenerRef = new WeakReference<Response.Listener<List<ArticleNotification>>>(listener);
        mErrorListenerRef = new WeakReference<Response.ErrorListener>(errorListener);
        mReplaceUrlHelper = ReplaceUrlHelper.getInstance();
    }

    @Override
    public void run() {
        final UrlPatterns[] values = UrlPatterns.values();
        final String replacedUrl = mReplaceUrlHelper.replacePatterns(mUrl, values);
        Logger.d(TAG, "Replaced url = " + replacedUrl);

        final Response.ErrorListener errorListener = mErrorListenerRef.get();
        if (errorListener != null) {
            ArticlesRequest request = new ArticlesRequest(mMethod, replacedUrl, errorListener, mListenerRef);
            NetworkRequestQueue.getQueue().add(request);
        }
    }
}
