/*
 * Fetches an ad response as a string over HTTP GET with Volley and reports the outcome to a
 * VServResponseListener. run first fills the user-agent, advertiser ID, IMEI and source
 * placeholders in the stored URL, then queues a request in which this object is both the success
 * and the error listener. A non-empty body goes to onSuccess; an empty or null body, or a Volley
 * error, goes to onFailure. Each run call queues a new request built from the same template URL.
 */
package com.evririo.lockscreen.notifications.vserv;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evririo.lockscreen.plugins.utils.ReplaceUrlHelper;
import com.evririo.lockscreen.plugins.utils.UrlPatterns;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.NetworkRequestQueue;

public class VServUrlRequest implements Response.Listener<String>, Response.ErrorListener, Runnable {

	private static final String TAG = VServUrlRequest.class.getCanonicalName();

	private VServResponseListener mListener;
	private NetworkRequestQueue mRequestQueue;
	private String mUrl;
	private ReplaceUrlHelper mReplaceUrlHelper;

	public VServUrlRequest(String url, VServResponseListener listener, NetworkRequestQueue requestQueue) {
		super();
		mRequestQueue = requestQueue;
		mUrl = url;
		mListener = listener;
		mReplaceUrlHelper = ReplaceUrlHelper.getInstance();
	}

	@Override
	public void run() {
		// Placeholders are replaced on every run, so the values are read at request time and not
		// when the object is built.
		String url = mReplaceUrlHelper.replacePatterns(mUrl, UrlPatterns.UA,
				UrlPatterns.ANDROID_ADVERTISER_ID, UrlPatterns.IMEI, UrlPatterns.SOURCE);
		Logger.d(TAG, "replaced url = " + url);
		final StringRequest stringRequest = new StringRequest(
				StringRequest.Method.GET, url, this, this);
		mRequestQueue.addRequest(stringRequest);
	}

	@Override
	public void onResponse(String response) {
		// TextUtils.isEmpty treats both null and "" as empty, so neither one reaches onSuccess.
		if (!TextUtils.isEmpty(response)) {
			mListener.onSuccess(response);
		} else {
			mListener.onFailure("Empty response from Server!");
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mListener.onFailure(error.getMessage());
	}
}
