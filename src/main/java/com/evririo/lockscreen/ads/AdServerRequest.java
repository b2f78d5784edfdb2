/*
 * Sends a form-encoded POST of device, screen, carrier, locale and, when known, location fields to
 * the ad server URL from resources, and turns a 200 reply into a NotifyUrlAd. run collects the
 * fields in three passes over one list and sends them through the OkHttp client from
 * NetworkFactory, wrapped for Firebase Performance timing. It then hands a 200 response to
 * handleResponse. handleResponse follows index links in the JSON to one image render and one wap
 * action, registers the ad with AdHolder and starts its image load on the UI thread. Network,
 * encoding and JSON failures are only logged.
 */
package com.evririo.lockscreen.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.LocationProvider;
import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerRequest implements Runnable {
	
	private static final String TAG = AdServerRequest.class.getSimpleName();
	private Context context = null;
	private DisplayMetrics displayMetrics = null;
	private TelephonyManager telephonyManager;
	
	public AdServerRequest(Context context, DisplayMetrics displayMetrics) {
		this.context = context;
		this.displayMetrics = displayMetrics;
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public void run() {
		final String url = context.getString(R.string.ad_server_url);
		final OkHttpClient client = NetworkFactory.getHttpClient();
		final FormBody.Builder entity = new FormBody.Builder();
		
        // Insertion order is kept, so fields go out in the order the helpers add them: request
        // fields first, then screen and operator codes, then locale, carrier names and location.
        final List<NameValuePair> headerParams = new ArrayList<>();
        addRequestHeaders(headerParams);
        addScreenParams(headerParams);
        addLocaleAndCarrierParams(headerParams);

        try {
        	for (NameValuePair entry : headerParams) {
        		// A value the device can't tell (no advertising id, no SIM) is sent empty.
        		entity.add(entry.getName(), entry.getValue() == null ? "" : entry.getValue());
        	}
        	
        	Logger.d(TAG, "Sent to ad server: " + headerParams);

        	final Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder()
				.url(url)
				.post(entity.build())
				.build()));

        	final int statusCode = response.code();
        	Logger.d(TAG, "Ad Server status response: " + statusCode);

        	// Only an exact 200 is parsed; on any other code the body is never read, so closing
        	// here releases the connection. On the 200 path, string() in handleResponse reads and
        	// closes the body.
        	if (statusCode == 200) {
        		handleResponse(response);
        	} else {
        		response.close();
        	}
             
        } catch (UnsupportedEncodingException e) {
        	Logger.i(TAG, "Problem encoding parameters.\nError: " + e.getMessage(), e);
        } catch (IOException e) {
        	Logger.i(TAG, "Problem connecting to ad server.\nError: " + e.getMessage(), e);
        } catch (JSONException e) {
        	Logger.i(TAG, "Problem parsing JSON from ad server.\nError: " + e.getMessage(), e);
        }
	}

	/**
	 * lat and lon are added only when LocationProvider has a last location; with no fix both keys
	 * are left out rather than sent empty, while the other four keys are always present.
	 */
	private void addLocaleAndCarrierParams(List<NameValuePair> headerParams) {
		final Locale locale = Locale.getDefault();
    	final Location location = LocationProvider.getInstance().getLastLocation();
    	
        headerParams.add(new KeyValueEntry("lc", locale.toString()));
        headerParams.add(new KeyValueEntry("ts", "1"));
        headerParams.add(new KeyValueEntry("so", telephonyManager.getSimOperatorName()));
        headerParams.add(new KeyValueEntry("no", telephonyManager.getNetworkOperatorName()));
        
        if (location != null) {
        	headerParams.add(new KeyValueEntry("lat", String.valueOf(location.getLatitude())));
        	headerParams.add(new KeyValueEntry("lon", String.valueOf(location.getLongitude())));
        }
	}

	/**
	 * Splits the network operator code after its third character, so "12345" gives cc "123" and nc
	 * "45"; a null code, or one of four characters or fewer, leaves both empty.
	 */
	private void addScreenParams(List<NameValuePair> headerParams) {
		final int sw = displayMetrics.widthPixels;
        final int sh = displayMetrics.heightPixels;
        
        String mcc = "";
        String mnc = "";
        final String networkOperator = telephonyManager.getNetworkOperator();
        if ((networkOperator != null) && (networkOperator.length() > 4)) {
            mcc = networkOperator.substring(0, 3);
            mnc = networkOperator.substring(3);
        }
        
        headerParams.add(new KeyValueEntry("im", IdentityManager.getInstance().getEcaid()));
        headerParams.add(new KeyValueEntry("sw", String.valueOf(sw)));
        headerParams.add(new KeyValueEntry("sh", String.valueOf(sh)));
        headerParams.add(new KeyValueEntry("cc", mcc));
        headerParams.add(new KeyValueEntry("nc", mnc));
	}

	/**
	 * ua is a browser-style user agent built from the Android release, default locale, device
	 * model and build display string; aid carries Build.ID and wid is always sent empty.
	 */
	private void addRequestHeaders(List<NameValuePair> headerParams) {
		final Locale locale = Locale.getDefault();
        final String ua = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + locale + 
        		"; " + Build.MODEL + " Build/" + Build.DISPLAY + ")";
        final String zoneId = context.getString(R.string.zone_id);
        final String wid = Build.ID;
        
        headerParams.add(new KeyValueEntry("zoneid", zoneId));
        headerParams.add(new KeyValueEntry("ua", ua));
        headerParams.add(new KeyValueEntry("app", "1"));
        headerParams.add(new KeyValueEntry("aid", wid));
        headerParams.add(new KeyValueEntry("wid", ""));
	}

	/**
	 * advs[0].render indexes the render array and menu[0][0].action indexes the action array. For
	 * example, advs[0].render = 1 selects render[1], whose data is the image URL and whose notify
	 * holds the impression URLs, while the chosen action's data is the click URL. A missing key or
	 * out-of-range index throws JSONException, which run logs.
	 */
	private void handleResponse(Response response) throws JSONException {
		String entity = null;
		// A failed body read is logged but not rethrown, and no ad is set.
		try {
			entity = response.body().string();
		} catch (IOException e) {
        	Logger.e(TAG, "Error in IO operation while parsing response.\nError: " + e.getMessage(), e);
        	return;
		}
        Logger.d(TAG, "Got response from ad server: " + entity);
        
        final JSONObject json = new JSONObject(entity);
        final JSONArray renderArray = json.getJSONArray("render");
        final JSONArray actionArray = json.getJSONArray("action");
        final JSONArray advsArray = json.getJSONArray("advs");
        final int renderIndex = advsArray.getJSONObject(0).getInt("render");
        
        final JSONArray jsonArray = json.getJSONArray("menu");
        final int actionIndex = jsonArray.getJSONArray(0).getJSONObject(0).getInt("action");
        
        final String renderType = renderArray.getJSONObject(renderIndex).getString("type");
        final String actionType = actionArray.getJSONObject(actionIndex).getString("type");
        
        Logger.d(TAG, "parsing ad json. renderType: " + renderType + " actionType: " + actionType);
        
        // The render and action entries at renderIndex and actionIndex are checked for types
        // "image" and "wap", ignoring case. The data read below comes from the same entries.
        if (TextUtils.isEmpty(renderType) || !renderType.equalsIgnoreCase("image") || 
        		(TextUtils.isEmpty(actionType) || !actionType.equalsIgnoreCase("wap"))) {
        	throw new JSONException("Bad server response: could not get correct render type ("+ renderType + ") or action type (" + actionType + ")");
        }
        
        Logger.d(TAG, "parsing ad json. Getting imageUrl, notifyUrls & clickUrl");
        
        final String imageUrl = renderArray.getJSONObject(renderIndex).getString("data");
        final JSONArray notifyArray = renderArray.getJSONObject(renderIndex).getJSONArray("notify");
        List<String> notifyUrls = new ArrayList<>();
        for (int i = 0; i < notifyArray.length(); i++) {
			notifyUrls.add(notifyArray.getString(i));
		}
        final String clickUrl = actionArray.getJSONObject(actionIndex).getString("data");
        
        Logger.d(TAG, "before creating ad from:" +
        		"\nimageUrl: " + imageUrl +
        		"\nclickUrl: " + clickUrl +
        		"\nnotifyUrls: " + notifyUrls
        );
        
        final BitmapAd ad = new NotifyUrlAd(imageUrl, clickUrl, notifyUrls);
        Logger.d(TAG, "before setting ad to: " + ad);
        // The ad is registered before its bitmap exists; loadBitmap(null) passes no listener, so a
        // finished load shows only through the ad's flags, its stored bitmap and a SurfaceView
        // redraw.
        AdHolder.getInstance().setListener(ad);
        // This runs on a worker thread; Picasso loads into a target only when asked on the main thread.
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.loadBitmap(null);
            }
        });
	}

}
