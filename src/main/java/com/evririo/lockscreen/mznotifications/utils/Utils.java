/*
 * Holds static helpers for the notification code. downloadImage fetches an image over the shared
 * OkHttp client, downscales it to the screen and stores it in ImageCache. It returns both a
 * drawable and a content URI that names the cache key, and MagazineSource calls it for each loaded
 * notification. The other helpers read device state: last known location, permission checks, SIM
 * and network operator codes with cell location. There is also a long hash, a device check and a
 * reflective WindowManager field lookup.
 */
package com.evririo.lockscreen.mznotifications.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public final class Utils {
    
    /**
     * Pairs the in-memory drawable with the content URI that names the cached copy.
     */
    public static class LoadedImage {
        
        private BitmapDrawable drawable;
        private Uri uri;
        
        public LoadedImage(final BitmapDrawable drawable, final Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }
        
        public BitmapDrawable getDrawable() {
            return drawable;
        }
        
        public Uri getUri() {
            return uri;
        }
    }
    
    /**
     * Scales the bitmap so its longer side equals the shorter screen side, keeping the aspect
     * ratio. A bitmap whose longer side already fits is returned unchanged.
     */
    private static Bitmap downscaleToScreen(final Context context, final Bitmap bitmap) {
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        
        final Point point = new Point();
        display.getSize(point);
        final int minAxle = Math.min(point.x, point.y);
        
        final int maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = bitmap;
        
        if (maxDimension > minAxle) {
            // For example, a 1080 x 1920 screen gives minAxle 1080. A 2160 x 1440 bitmap has
            // maxDimension 2160 and scale 2.0, so it becomes 1080 x 720.
            final float scale = (float)maxDimension / (float)minAxle;
            final int resizedWidth = (int)((float)bitmap.getWidth() / scale);
            final int resizedHeight = (int)((float)bitmap.getHeight() / scale);
            result = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
        }
        
        return result;
    }
    
    public static LoadedImage downloadImage(final Context context, String url) throws IOException {
        LoadedImage result = null;
        
        BufferedInputStream input = null;
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // Runs synchronously on the caller's thread, so it has to be called off the main
            // thread; MagazineSource calls it from its task.
            response = FirebasePerfOkHttpClient.execute(HttpClientProvider.getHttpClient(context).newCall(request));
            
            Bitmap bitmap;
            
            // Only a 200 response is decoded; any other status ends in the empty-bitmap
            // IOException below.
            if (response.code() == 200) {
                input = new BufferedInputStream(response.body().byteStream());
                // decodeStream returns null for data it cannot decode, which is also reported as
                // an IOException.
                bitmap = BitmapFactory.decodeStream(input);
                
                // When the server sends a new ETag for the same URL, the key changes, so
                // cacheBitmap with overwrite false does not keep the old entry.
                final String etag = response.header("etag");
                // the etag becomes part of the cache key
                url = url + (TextUtils.isEmpty(etag) ? "" : etag);
            } else {
                bitmap = null;
            }
            
            if (bitmap == null) {
                throw new IOException("Failed to load bitmap - bitmap is empty");
            }
            
            bitmap = downscaleToScreen(context, bitmap);
            
            if (bitmap == null) {
                throw new IOException("Failed to load bitmap - bitmap is empty");
            }
            // Returns the hex key, which becomes the last segment of the content URI below.
            String hash = ImageCache.getInstance(context).cacheBitmap(url, bitmap, false);
            
            result = new LoadedImage(new BitmapDrawable(bitmap),
                    Uri.parse("content://" + context.getPackageName() + ".magazinesdk.NotificationImageProvider/" + hash));
        } catch (final OutOfMemoryError e) {
            throw new IOException("Failed to load bitmap - bitmap is too large: " + e.getClass().getSimpleName());
        } finally {
            // Closes the stream and the response body on every path, including the error paths.
            if (input != null) {
                input.close();
            }
            if (response != null) {
                response.body().close();
            }
        }
        return result;
    }
    
    /**
     * Checks the permission for this process's own pid and uid, so it reflects what this app
     * holds.
     */
    public static boolean isPermissionGranted(final Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Returns the newest fix, by getTime, among enabled providers. It returns null when neither
     * location permission is held or when no provider has a fix.
     */
    public static Location getBestLastKnownLocation(final Context context) {
        Location bestResult = null;
        if (isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")
                || isPermissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Passing true limits the list to enabled providers.
            final List<String> providers = locationManager.getProviders(true);
            for (final String provider : providers) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    if (bestResult == null || location.getTime() > bestResult.getTime()) {
                        bestResult = location;
                    }
                }
            }
        }
        return bestResult;
    }
    
    public static int hashLong(final long l) {
        // Folds the high 32 bits into the low 32 with XOR, as Long.hashCode does. For 0x100000002
        // the halves 1 and 2 give 3.
        return (int)(l ^ (l >>> 32));
    }
    
    public static boolean isLgeG3Device() {
        // Lowercases both build strings, so the comparison ignores case.
        return Build.MANUFACTURER.toLowerCase().equals("lge")
                && Build.DEVICE.toLowerCase().equals("g3");
    }
    
    /**
     * On API 24 and later this looks up a public field of WindowManager.LayoutParams by
     * reflection. It returns null below 24 or when the field does not exist, so callers must check
     * for null before using it.
     */
    public static Field getLegacyToastWindowTypeField() {
        Field legacyToastWindowTypeField = null;
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            try {
                legacyToastWindowTypeField = WindowManager.LayoutParams.class.getField("allowLegacyToastWindowType");
            } catch(NoSuchFieldException e) {}
        }
        
        return legacyToastWindowTypeField;
    }
    
    public enum CellData {
        
        HOME_MCC,
        HOME_MNC,
        SERVING_MCC,
        SERVING_MNC,
        LOC_LAC,
        CELL_ID
    }
    
    
    /**
     * Returns six entries, one per CellData key; a value that cannot be read is stored as an empty
     * string rather than left out. Home codes come from the SIM operator string and serving codes
     * from the network operator string.
     */
    public static Map<CellData, String> getCellData(final Context context) {
        Map<CellData, String> cellData = new HashMap<>();
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String simOperator = manager.getSimOperator();
        cellData.put(CellData.HOME_MCC, extractMcc(simOperator));
        cellData.put(CellData.HOME_MNC, extractMnc(simOperator));
        
        simOperator = manager.getNetworkOperator();
        
        cellData.put(CellData.SERVING_MCC, extractMcc(simOperator));
        cellData.put(CellData.SERVING_MNC, extractMnc(simOperator));
        
        // Location area code and cell id are read only with coarse location permission and only
        // from a GSM cell location; otherwise both stay -1 and are stored as empty strings.
        if (isPermissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            int lac = -1;
            int cellId = -1;
            
            CellLocation cellLocation = manager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                lac = gsmCellLocation.getLac();
                cellId = gsmCellLocation.getCid();
                if (cellId != -1) {
                    // Keeps the low 16 bits: for example, 0x12345 (74565) becomes 0x2345 (9029).
                    cellId = cellId & 0xffff;
                }
            }
            
            cellData.put(CellData.LOC_LAC, lac != -1 ? String.valueOf(lac) : "");
            cellData.put(CellData.CELL_ID, cellId != -1 ? String.valueOf(cellId) : "");
            
        } else {
            cellData.put(CellData.LOC_LAC, "");
            cellData.put(CellData.CELL_ID, "");
        }
        
        return cellData;
    }
    
    private static String extractMcc(final String opString) {
        String mcc = "";
        // The operator string begins with the three-character MCC. At least five characters are
        // required, so "12345" gives "123" while a four-character string gives "".
        if (opString != null && opString.length() > 4) {
            mcc = opString.substring(0, 3);
        }
        return mcc;
    }
    
    private static String extractMnc(final String opString) {
        String mnc = "";
        if (opString != null && opString.length() > 4) {
            // A string of six or more characters yields up to three MNC characters with commas
            // removed: "123456" gives "456". A five-character string yields the last two: "12345"
            // gives "45".
            if (opString.length() > 5) {
                mnc = opString.substring(3, 6).replace(",", "");
            } else {
                mnc = opString.substring(3);
            }
        }
        return mnc;
    }
}
