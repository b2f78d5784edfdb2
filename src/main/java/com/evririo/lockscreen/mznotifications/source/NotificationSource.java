/*
 * Defines the common shape of a notification source. It holds a base class with the Context, the
 * callback and a string parameter map, plus an abstract load that subclasses run asynchronously.
 * It also holds the NotificationData value passed back and the callback interface with onLoaded
 * and error. SourceType maps an enum constant to a concrete source, so callers can create one by
 * type.
 */
package com.evririo.lockscreen.mznotifications.source;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.evririo.lockscreen.utils.KeepClass;

import java.util.Map;

public abstract class NotificationSource {
    
    /**
     * Receives either the loaded data or the error; subclasses call it when a load completes.
     */
    protected NotificationCallback callback;
    /**
     * Holds source-specific settings, such as the "sourceUrl" entry read by MagazineSource.
     */
    protected Map<String, String> sourceParams;
    protected Context mContext;
    
    public NotificationSource(final Context context, final NotificationCallback callback,
            final Map<String, String> sourceParams) {
        this.mContext = context;
        this.callback = callback;
        this.sourceParams = sourceParams;
    }
    
    /**
     * Starts loading; the result is delivered later through callback rather than returned.
     */
    public abstract void load();
    
    /**
     * Holds one notification's text, image, content URI, click URL and ids; all fields are set
     * once in the constructor.
     */
    public static class NotificationData {
        
        private String notificationId;
        private String mTitle;
        private String mDescription;
        private BitmapDrawable image;
        private Uri uri;
        private String mClickUrl;
        private String subtitle;
        private String mCategory;
        private boolean flagged = false;
        private String mRecommenderId;
        
        public NotificationData(final String notificationId,
                final String title, final String description,
                final BitmapDrawable image,
                final Uri uri,
                final String clickUrl,
                final String subtitle,
                final String category,
                final boolean flagged,
                final String recommenderId) {
            this.notificationId = notificationId;
            this.mTitle = title;
            this.mDescription = description;
            this.image = image;
            this.uri = uri;
            this.mClickUrl = clickUrl;
            this.subtitle = subtitle;
            this.mCategory = category;
            this.flagged = flagged;
            this.mRecommenderId = recommenderId;
        }
        
        /**
         * Shorter form used by MagazineSource. Category comes before image here, unlike in the
         * full constructor; subtitle is set to null and flagged to false.
         */
        public NotificationData(final String notificationId,
                final String title, final String description,
                final String category,
                final BitmapDrawable image,
                final Uri uri,
                final String clickUrl,
                final String recommenderId) {
            this(notificationId, title, description, image, uri, clickUrl, null, category, false, recommenderId);
        }
        
        public String getTitle() {
            return mTitle;
        }
        
        public String getDescription() {
            return mDescription;
        }
        
        public Uri getUri() {
            return uri;
        }
        
        public String getCategory() {
            return mCategory;
        }
        
        public String getClickUrl() {
            return mClickUrl;
        }
        
        public String getNotificationId() {
            return notificationId;
        }
        
        public String getRecommenderId() {
            return mRecommenderId;
        }
    }
    
    public enum SourceType implements KeepClass {
        
        MAGAZINE;
        
        /**
         * Returns a new source for this type; a constant with no case in the switch yields null.
         */
        public NotificationSource getInstance(final Context context, final NotificationCallback callback,
                final Map<String, String> sourceParams) {
            NotificationSource source = null;
            
            switch (this) {
                case MAGAZINE:
                    source = new MagazineSource(context, callback, sourceParams);
                    break;
                default:
                    break;    
            }
            
            return source;
        }
    }
    
    /**
     * MagazineSource calls onLoaded from its task's onDone and error from its onFailed.
     */
    public interface NotificationCallback {
        
        void onLoaded(NotificationData data);
        
        void error(Exception exception);
    }
}
