package com.evririo.lockscreen.plugins.webview.config;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One page (URL) of a web view starter, as the server sends it or the user adds it, stored in {@link WebUrlStore}.
 * Two configs are the same page when their starter and setter names are (the URL stands in for a missing setter
 * name).
 */
@DatabaseTable(tableName = "web_setter_config")
public class SetterConfig implements KeepClass {

    static final String COLUMN_STARTER_NAME = "starter_name";
    static final String COLUMN_ENABLED = "enabled";
    static final String COLUMN_INTERNAL_ONLY = "internal_only";
    static final String COLUMN_SCREEN = "screen";

    /** Starter name and page key; set by the store. */
    @DatabaseField(columnName = "id", id = true)
    private String id;

    @SerializedName("starterName")
    @DatabaseField(columnName = COLUMN_STARTER_NAME)
    private String starterName;

    @SerializedName("name")
    @DatabaseField(columnName = "setter_name")
    private String setterName;

    @SerializedName("url")
    @DatabaseField(columnName = "url")
    private String url;

    @SerializedName("title")
    @DatabaseField(columnName = "title")
    private String title;

    @SerializedName("description")
    @DatabaseField(columnName = "description")
    private String description;

    /** URL of the page icon. */
    @SerializedName("icon")
    @DatabaseField(columnName = "icon")
    private String icon;

    @SerializedName("enabled")
    @DatabaseField(columnName = COLUMN_ENABLED)
    private boolean enabled = true;

    /** Whether the user may switch the page on and off in the settings. */
    @SerializedName("toggle")
    @DatabaseField(columnName = "toggle")
    private boolean toggle = true;

    /** A page opened only through a next-article reader, never shown in the pager by itself. */
    @SerializedName("internalOnly")
    @DatabaseField(columnName = COLUMN_INTERNAL_ONLY)
    private boolean internalOnly;

    @SerializedName("interceptGestures")
    @DatabaseField(columnName = "intercept_gestures")
    private boolean interceptGestures;

    @SerializedName("disableClientReports")
    @DatabaseField(columnName = "disable_client_reports")
    private boolean disableClientReports;

    /** The URL that the next articles of this page are requested from. */
    @SerializedName("pluginTag")
    @DatabaseField(columnName = "plugin_tag")
    private String pluginTag;

    @SerializedName("preload")
    @DatabaseField(columnName = "preload")
    private boolean preloadEnabled;

    @SerializedName("useExternalBrowser")
    @DatabaseField(columnName = "use_external_browser")
    private boolean useExternalBrowser;

    /** Position of the page among the pages of its starter. */
    @SerializedName("screen")
    @DatabaseField(columnName = COLUMN_SCREEN)
    private int screen;

    public SetterConfig() {
    }

    /** Sets the stored id from the starter name and the page key. */
    void updateId() {
        id = starterName + "/" + getKey();
    }

    private String getKey() {
        return setterName != null ? setterName : url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isToggle() {
        return toggle;
    }

    public boolean isInternalOnly() {
        return internalOnly;
    }

    void setInternalOnly(boolean internalOnly) {
        this.internalOnly = internalOnly;
    }

    public String getSetterName() {
        return setterName;
    }

    void setSetterName(String setterName) {
        this.setterName = setterName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isInterceptGestures() {
        return interceptGestures;
    }

    public boolean isDisableClientReports() {
        return disableClientReports;
    }

    public String getPluginTag() {
        return pluginTag;
    }

    void setPluginTag(String pluginTag) {
        this.pluginTag = pluginTag;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public boolean isUseExternalBrowser() {
        return useExternalBrowser;
    }

    public String getStarterName() {
        return starterName;
    }

    public void setStarterName(String starterName) {
        this.starterName = starterName;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SetterConfig)) {
            return false;
        }
        SetterConfig other = (SetterConfig) o;
        return equal(starterName, other.starterName) && equal(getKey(), other.getKey());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return 31 * (starterName != null ? starterName.hashCode() : 0) + (getKey() != null ? getKey().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SetterConfig{" + starterName + "/" + getKey() + " " + url + (enabled ? "" : " disabled") + "}";
    }
}
