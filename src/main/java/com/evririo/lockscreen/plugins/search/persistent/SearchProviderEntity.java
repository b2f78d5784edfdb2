package com.evririo.lockscreen.plugins.search.persistent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search provider: where queries are sent and how the provider is shown. Stored by {@link SearchDatabase} and
 * handed to the search screen as a parcel.
 */
public class SearchProviderEntity implements Parcelable {

    /**
     * The engine behind a provider. Stored by constant name.
     */
    public enum ProviderName {
        /** The Yahoo search SDK and its own screen. */
        YAHOO,
        /** A web search page, its address given by the provider params (the query in place of "%s"). */
        WEB
    }

    /**
     * The library that completes queries as they are typed. Stored by constant name.
     */
    public enum AutocompleteSdkName {
        NONE,
        YAHOO
    }

    private String name;
    private String title;
    private String description;
    private String iconUrl;
    private String innerIconUrl;
    private String providerParams;
    private String providerImageParams;
    private String providerVideoParams;
    private boolean enabled;
    private ProviderName providerName;
    private AutocompleteSdkName autocompleteSdk = AutocompleteSdkName.NONE;

    public SearchProviderEntity() {
    }

    protected SearchProviderEntity(Parcel in) {
        name = in.readString();
        title = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        innerIconUrl = in.readString();
        providerParams = in.readString();
        providerImageParams = in.readString();
        providerVideoParams = in.readString();
        enabled = in.readInt() != 0;
        final String provider = in.readString();
        providerName = provider != null ? ProviderName.valueOf(provider) : null;
        autocompleteSdk = AutocompleteSdkName.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(innerIconUrl);
        dest.writeString(providerParams);
        dest.writeString(providerImageParams);
        dest.writeString(providerVideoParams);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(providerName != null ? providerName.name() : null);
        dest.writeString(autocompleteSdk.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchProviderEntity> CREATOR = new Creator<SearchProviderEntity>() {
        @Override
        public SearchProviderEntity createFromParcel(Parcel in) {
            return new SearchProviderEntity(in);
        }

        @Override
        public SearchProviderEntity[] newArray(int size) {
            return new SearchProviderEntity[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getInnerIconUrl() {
        return innerIconUrl;
    }

    public void setInnerIconUrl(String innerIconUrl) {
        this.innerIconUrl = innerIconUrl;
    }

    /**
     * @return the address of the provider's web results, "%s" standing for the query
     */
    public String getProviderParams() {
        return providerParams;
    }

    public void setProviderParams(String providerParams) {
        this.providerParams = providerParams;
    }

    public String getProviderImageParams() {
        return providerImageParams;
    }

    public void setProviderPmageParams(String providerImageParams) {
        this.providerImageParams = providerImageParams;
    }

    public String getProviderVideoParams() {
        return providerVideoParams;
    }

    public void setProviderVideoParams(String providerVideoParams) {
        this.providerVideoParams = providerVideoParams;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ProviderName getProviderName() {
        return providerName;
    }

    public void setProviderName(ProviderName providerName) {
        this.providerName = providerName;
    }

    public AutocompleteSdkName getAutocompleteSdk() {
        return autocompleteSdk;
    }

    public void setAutocompleteSdk(AutocompleteSdkName autocompleteSdk) {
        this.autocompleteSdk = autocompleteSdk;
    }

    @Override
    public String toString() {
        return "SearchProviderEntity[" + name + " " + providerName + " " + providerParams + "]";
    }
}
