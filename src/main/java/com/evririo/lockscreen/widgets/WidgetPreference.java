package com.evririo.lockscreen.widgets;

/**
 * A boolean widget setting: the name it has in a configuration intent, the preference it is
 * stored under and its default value.
 */
public class WidgetPreference {

    private final String key;
    private final String persistanceKey;
    private final boolean defaultValue;

    public WidgetPreference(String key, String persistanceKey, boolean defaultValue) {
        this.key = key;
        this.persistanceKey = persistanceKey;
        this.defaultValue = defaultValue;
    }

    /**
     * @return the name of the setting in a configuration intent
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the preference the setting is stored under
     */
    public String getPersistanceKey() {
        return persistanceKey;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return key + "->" + persistanceKey;
    }
}
