package com.evririo.lockscreen.plugins.webview.config;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages (URLs) that the server gives one web view starter.
 */
public class WebUrlGroup implements KeepClass {

    @SerializedName("setters")
    private List<SetterConfig> setterConfigs = new ArrayList<>();

    public List<SetterConfig> getSetterConfigs() {
        return setterConfigs;
    }
}
