/*
 * Loads one lockscreen notification from a remote JSON feed on a background task and passes it to
 * the caller's callback. load starts a MagazineLoadTask unless one is still running. The task
 * checks data connectivity, fills placeholders in the "sourceUrl" parameter, then fetches and
 * parses a JSON array and keeps its first entry. It then downloads and caches that entry's image
 * and resolves placeholders in its action URI. The finished task reports to onDone or onFailed,
 * which forward the NotificationData or the exception to the NotificationCallback held by the base
 * class.
 */
package com.evririo.lockscreen.mznotifications.source;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.mznotifications.utils.UrlPlaceholderResolver;
import com.evririo.lockscreen.mznotifications.utils.HttpClientProvider;
import com.evririo.lockscreen.mznotifications.utils.Utils;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.statistics.reporting.NoInternetException;
import com.evririo.lockscreen.statistics.reporting.Task;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;

import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class MagazineSource extends NotificationSource
        implements Task.ResultListener<NotificationSource.NotificationData> {
    
    /**
     * Holds the most recent task, so repeated load calls while it runs do not start a second
     * fetch.
     */
    private Task<NotificationData> loadTask;
    
    public MagazineSource(final Context context, final NotificationCallback callback,
            final Map<String, String> sourceParams) {
        super(context, callback, sourceParams);
    }
    
    @Override
    public void load() {
        // A new task is created only when none exists or the previous one has finished. A call
        // made during a running load is ignored, and its result arrives through the running task's
        // callback.
        if (loadTask == null || loadTask.isFinished()) {
            // start new task
            loadTask = new MagazineLoadTask()
                    .setResultListener(this, new Handler(Looper.getMainLooper()))
                    .runAsync();
        }
    }
    
    @Override
    public void onDone(final Task<NotificationData> task) {
        // On success, the data built by fetchNotification goes straight to the callback.
        callback.onLoaded(task.getResult());
    }
    
    @Override
    public void onFailed(final Task<NotificationData> task) {
        // Any exception thrown inside fetchNotification, NoInternetException included, reaches the
        // callback here.
        callback.error(task.getException());
    }
    
    private class MagazineLoadTask extends Task<NotificationData> {
        
        @Override
        protected NotificationData execute() throws Exception {
            return fetchNotification();
        }
        
        protected NotificationData fetchNotification() throws Exception {
            // Fails fast, without a network call, when the connectivity receiver reports that data
            // use is not allowed.
            if (!Application.getInstance()
                    .getService(ConnectivityStateReceiver.class)
                    .isDataAllowed()) {
                throw new NoInternetException("Connection not available");
            }
            
            final UrlPlaceholderResolver resolver = new UrlPlaceholderResolver(mContext);
            Logger.i("MzSdk:MagazineSource",
                    "MagazineSource url before param replacement: " + sourceParams
                            .get("sourceUrl"));
            // The raw URL comes from the "sourceUrl" entry of the parameters given at
            // construction; the resolver substitutes its placeholders before the request is built.
            final String url = resolver.resolve(sourceParams.get("sourceUrl"));
            Logger.i("MzSdk:MagazineSource", "MagazineSource url after param replacement: " + url);
            
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            
            // Runs as a synchronous call on the task's worker thread through the shared client, so
            // cache, cookies and timeouts all come from HttpClientProvider.
            final Response response = FirebasePerfOkHttpClient.execute(HttpClientProvider.getHttpClient(mContext).newCall(request));
            final Gson gson = new Gson();
            
            final MagazineResponseEntity result;
            try {
                // The body must be a JSON array whose object keys match the field names of
                // MagazineResponseEntity. The finally block closes the body whether parsing
                // succeeds or throws.
                final MagazineResponseEntity[] array = gson.fromJson(response.body().charStream(),
                        MagazineResponseEntity[].class);
                result = findValue(array);
            } finally {
                response.body().close();
            }
            // An empty array leaves result null, which is reported as a failure instead of an
            // empty notification.
            if (result == null) {
                throw new Exception("Response is empty");
            }
            
            // save uri
            Utils.LoadedImage loadedImage = Utils.downloadImage(mContext, result.getImageUrl());
            
            // substitute vars
            final String actionUrl = resolver.resolve(result.getActionUri());
            
            return new NotificationData(result.getNotificationId(),
                    result.getTitle(),
                    result.getDescription(),
                    result.getCategory(),
                    loadedImage.getDrawable(),
                    loadedImage.getUri(),
                    actionUrl,
                    result.getRecommenderId());
        }
        
        /**
         * Returns the first element: the loop stores it on the first pass and breaks on the
         * second. For an empty array it returns null.
         */
        private MagazineResponseEntity findValue(final MagazineResponseEntity[] array) {
            MagazineResponseEntity result = null;
            
            for (final MagazineResponseEntity elem : array) {
                if (result != null) {
                    break;
                }
                result = elem;
            }
            
            return result;
        }
    }
    
    /**
     * Gson fills this from each JSON object by matching keys to the private field names, so
     * renaming a field changes the JSON it expects.
     */
    public class MagazineResponseEntity implements KeepClass {
        
        
        private String imgUrl;
        private String actionUri;
        private String title;
        private String description;
        private String category;
        private String id;
        private String recommenderId;
    
        /**
         * Reads seven strings in field declaration order, so any writer of the Parcel must use the
         * same order.
         */
        private MagazineResponseEntity(Parcel in) {
            imgUrl = in.readString();
            actionUri = in.readString();
            title = in.readString();
            description = in.readString();
            category = in.readString();
            id = in.readString();
            recommenderId = in.readString();
        }
        
        public String getImageUrl() {
            return imgUrl;
        }
        public String getActionUri() {
            return actionUri;
        }
        public String getTitle() {
            return title;
        }
        public String getDescription() {
            return description;
        }
        /**
         * Icon and image share one URL.
         */
        public String getIconUrl() {
            return getImageUrl();
        }
        public String getCategory() {
            return category;
        }
        public String getNotificationId() {
            return id;
        }
        public String getRecommenderId() {
            return recommenderId;
        }
        
    }
}
