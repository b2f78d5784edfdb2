package com.evririo.lockscreen.customization.handling;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Server values for the app's settings. The data is an object of preference key to value; the
 * values go to the configuration preferences, which the settings of {@link CacheManager} fall back
 * to, and to the default preferences, where a setting and the settings screen store their defaults
 * when first read or shown. A disabled setter removes its keys from both again.
 */
class SettingsSetter extends BaseSetter<JsonObject> {

    /**
     * @param cacheManager the settings that read the values written here
     */
    public SettingsSetter(CacheManager cacheManager) {
        super(JsonObject.class, "SETTINGS");
    }

    @Override
    protected void apply(@NonNull JsonObject data, @NonNull GeneralSetter setter) throws ExecutionException {
        final SharedPreferences.Editor editor =
                PreferenceFactory.getConfigurationPreferences(Application.getInstance()).edit();
        final SharedPreferences.Editor defaults =
                PreferenceFactory.getDefaultSharedPreferences(Application.getInstance()).edit();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            final String key = entry.getKey();
            final JsonElement value = entry.getValue();
            if (!setter.isEnable() || value == null || value.isJsonNull()) {
                editor.remove(key);
                defaults.remove(key);
            } else if (!value.isJsonPrimitive()) {
                throw new ExecutionException("unsupported value for " + key, null);
            } else {
                final JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    editor.putBoolean(key, primitive.getAsBoolean());
                    defaults.putBoolean(key, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    final long number = primitive.getAsLong();
                    if (number == (int) number) {
                        editor.putInt(key, (int) number);
                        defaults.putInt(key, (int) number);
                    } else {
                        editor.putLong(key, number);
                        defaults.putLong(key, number);
                    }
                } else {
                    editor.putString(key, primitive.getAsString());
                    defaults.putString(key, primitive.getAsString());
                }
            }
        }
        editor.apply();
        defaults.apply();
    }
}
