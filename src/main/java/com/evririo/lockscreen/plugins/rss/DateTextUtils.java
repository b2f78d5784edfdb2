/*
 * Formats article timestamps for display, shows or hides text views depending on whether they have
 * text, and reports whether the device has a connected active network. formatDate swaps the date
 * part for a localized today or yesterday label when the date falls on the current or previous day
 * of the current month, and caches the locale's date and time formats for the last context it was
 * given.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

/**
 *Helper class for setting text views, formatting dates and checking the network state
 *
 */
public class DateTextUtils {
	/**
	 * A null text collapses the view with GONE so it takes no layout space; any non-null string,
	 * even an empty one, makes it visible.
	 */
	public static void setTextOrHide(TextView txt, String newText) {
		if (newText != null) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(newText);
		} else {
			txt.setVisibility(View.GONE);
		}
	}
	
	private static WeakReference<Context> contextRef = new WeakReference<Context>(null);
	private static DateFormat dateFormat = null;
	private static DateFormat timeFormat = null;
	
	//formats date using date format of the currently set locale
	@SuppressWarnings("deprecation")
	public static String formatDate(Context context, java.util.Date date){
		
		Date currentDate = new Date(System.currentTimeMillis());	
		
		String todayPrefix = null;
		if (date.getYear() == currentDate.getYear() && date.getMonth() == currentDate.getMonth()) {
		    if (date.getDate() == currentDate.getDate()) {
		        todayPrefix = context.getString(R.string.call_log_today) + " ";
		    }
		    // Both checks compare only day numbers within the same year and month; yesterday means
		    // day minus one, e.g. the 14th when today is the 15th.
		    if(date.getDate() == (currentDate.getDate() - 1 )){
		    	todayPrefix = context.getString(R.string.call_log_yesterday) + " ";
		    }
		}

		// The cached formats are rebuilt only when a different context is passed; the weak
		// reference does not keep that context alive, and a collected context reads as null and
		// forces a rebuild.
		if (contextRef.get() != context){
		    dateFormat = android.text.format.DateFormat.getDateFormat(context);
		    timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		    contextRef = new WeakReference<Context>(context);
		}

		return todayPrefix == null ? dateFormat.format(date) + " " + timeFormat.format(date) : appendTime(todayPrefix, date); 
		
	}
	
	private static String appendTime(String prefix, Date date) {
	    String time = timeFormat.format(date);
	    // When the time format yields exactly "00:00", only the label is returned (it still
	    // carries its trailing space), so a midnight item shows just "today" or "yesterday".
	    if("00:00".equals(time)){
	    	return prefix;
	    }
	    return prefix + time;
	}
	
	public static boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns true only while the active network is connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
