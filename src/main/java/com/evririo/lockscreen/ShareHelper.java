/*
 * Shares a link to an app's store page through the system chooser. share starts a background task
 * that builds the link and, when the store app is not used, tries to shorten it with the TinyURL
 * service; the result then comes back on the main thread, is formatted into a message and is sent
 * in a plain-text chooser. If shortening fails in any way, the long link is shared instead.
 */
package com.evririo.lockscreen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.ResponseProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ShareHelper {

	private static final String TAG = ShareHelper.class.getSimpleName();
	
	/**
	 * Runs the work on an AsyncTask, so this has to be called on the main thread.
	 */
	public static void share(Activity activity, String shareId, String packageName, String subject, String message){
		ShareTask task = new ShareTask(activity, shareId, packageName, subject, message);
		task.execute();
	}
	
	private static class ShareTask extends AsyncTask<Void,Void, String> implements DialogInterface.OnCancelListener{
		
			private Activity mActivity;
			private String mName;
			private String mPackageName;
			private String mSubject;
			private String mText;

			@Override
			protected String doInBackground(Void... params) {			
				return shortenUrl(params);
			}

			@Override
			protected void onPostExecute(String shortUrl) {
				startShareIntent(shortUrl);
			}
						
			public ShareTask(Activity activity, String name, String packageName, String subject, String message){
				mActivity = activity;
				mName = name;
				mSubject = subject;
				mText = message;
				mPackageName = packageName;
			}

			protected String shortenUrl(Void... params) {
				// The preference is stored as a string; Boolean.valueOf is true only for "true" in
				// any letter case, so any other value means false.
				boolean useGoogle = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("marketUseGoogle", mActivity.getResources().getString(R.string.config_customization_MARKET_USE_GOOGLEPLAY)));
				boolean useMarket = AppUtils.shouldUseMarket(mActivity,"com.com.evririo.lockscreen.share",useGoogle);
				String shortened = null;
				String url = buildMarketUrl(mActivity, mPackageName, mSubject, mText, useMarket);
				// Only links outside the store app are shortened; market links are returned
				// unchanged.
				if (!useMarket) {
					try {
						// The full link is URL-encoded in UTF-8 so that its own query characters
						// survive as a single parameter.
						URL tinyUrlService = new URL("https://tinyurl.com/api-create.php?url=" + URLEncoder.encode(url, "UTF-8"));
						ShareResponseProcessor processor = new ShareResponseProcessor();
						processor.fetch(tinyUrlService);
						// getResult returns the plain response body, or null when reading the body
						// failed.
						shortened = (String) processor.getResult();
					} catch (UnsupportedEncodingException e) {
						Logger.w(TAG, e);
						return url;
					} catch (MalformedURLException e) {
						Logger.w(TAG, e);
						return url;
					} catch (IOException e) {
						Logger.w(TAG, e);
						return url;
					} catch (ResponseProcessor.ProcessingResponseException e) {
						Logger.w(TAG, e);
						return url;
					}
					// A missing body falls back to the unshortened link.
					return shortened == null ? url : shortened;
				}else{
					return url;
				}
			}
			
			protected void startShareIntent(String shortUrl) {
				super.onPostExecute(shortUrl);

				String shareItemFormatString = mActivity.getString(R.string.share_item_message_format);
				// Sharing this app itself uses a separate message format from sharing any other
				// package.
				if (mPackageName.equals(mActivity.getApplicationContext().getPackageName())) {
					shareItemFormatString = mActivity.getString(R.string.share_lockscreen_message_format);
				}
				
				Intent shareIntent = ShareCompat.IntentBuilder.from(mActivity)
					.setChooserTitle(R.string.setting_share_text)
					.setText(String.format(shareItemFormatString, mName, shortUrl))
					.setType("text/plain")
					.setSubject(mActivity.getString(R.string.application_name))
					.createChooserIntent();
				
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				mActivity.startActivity(shareIntent);
			}
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with interrupt set means onPostExecute, and so the share intent, does
				// not run.
				cancel(true);
			}
			
			/**********************************************
			 * 					PRIVATE CLASS 			  *
			 **********************************************/
			
			/**
		     * Plain-text response processor - reads the whole api response into a string
		     */
		    private final class ShareResponseProcessor extends ResponseProcessor {
		        /**
		         * Stays null until processResponse has read the whole body.
		         */
		        String result;
		        @Override
				public Object getResult() {
					return getResponseBody();
				}

				@Override
				public void processResponse(InputStream in, String encoding) throws ProcessingResponseException {
					InputStreamReader sr = new InputStreamReader(in);
					StringBuilder sb = new StringBuilder();
					BufferedReader reader = new BufferedReader(sr);
					try {
						// Lines are joined with no separator, so line breaks in the response are
						// dropped.
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						    sb.append(line);
						}
					} catch (IOException e) {
						// On a read error no result is kept, so the caller falls back to the long url.
						Logger.w(TAG, e);
						return;
					}
					result = sb.toString();
				}

				public String getResponseBody() {
					return result;
				}

		    }
	}
	
	/**
	 * With useMarket, it always builds a Play Store details link; otherwise the base comes from
	 * preferences, either the Play link or a configured base URL with the package name appended.
	 */
	private static String buildMarketUrl(Activity activity, String packageName, String subject, String message, boolean useMarket){
		String url = "";
		
		if(useMarket){
			url += "https://play.google.com/store/apps/details?id=" + packageName + buildShareParams(activity, subject, message);
		}else{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			
			boolean useGoogle = Boolean.valueOf(prefs.getString("marketUseGoogle", activity.getApplicationContext().getResources().getString(R.string.config_customization_MARKET_USE_GOOGLEPLAY)));
			
			if(useGoogle){
				url += "https://play.google.com/store/apps/details?id=" + packageName;
			}else{
				// Packages whose name contains the theme prefix use the theme base URL, and every
				// other package uses the plugins base URL.
				if(packageName.contains("com.evririo.lockscreen.theme")){
					url += prefs.getString("marketThemeUrl", activity.getApplicationContext().getResources().getString(R.string.config_customization_MARKET_SEARCH_URI_FORMAT)) + packageName;
				}else{
					url += prefs.getString("marketPluginsUrl", activity.getApplicationContext().getResources().getString(R.string.config_customization_MARKET_URI)) + packageName;
				}
			}
			
			url += buildShareParams(activity, subject, message);			 
		}
		return url;
	}
	
	/**
	 * Returns an empty string, so appending it leaves the link unchanged.
	 */
	private static String buildShareParams(Activity activity, String subject, String message){
		String shareParams = "";
		
		return shareParams;
	}
}
