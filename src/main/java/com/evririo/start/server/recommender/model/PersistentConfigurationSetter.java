/*
 * Turns a GeneralSetter whose data type names one of six value kinds into a typed object that
 * writes or removes one SharedPreferences entry. fromSetter picks the nested subclass by data type
 * and lets Gson fill preferencesName, key and value from the setter's JSON data. It then attaches
 * the setter itself, which is transient and so not read from JSON, and returns null unless isValid
 * passes. apply is then called on a returned instance. It picks the preference file, then either
 * checks the stored type and calls the subclass's putValue, or removes the key when the setter is
 * disabled.
 */
package com.evririo.start.server.recommender.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * NOTE: The value types of the SharedPreferences will be the correspond primitives!
 */
public abstract class PersistentConfigurationSetter<ResourceType>
        implements KeepClass {

    /**
     * Name of the preference file, read from JSON; null or empty selects the default shared
     * preferences in apply, and a name containing the file separator makes apply return false.
     */
    protected String preferencesName = null;
    /**
     * Preference key to write or remove; isValid rejects a null or empty key.
     */
    protected String key = null;

    /**
     * Attached by fromSetter after parsing; its enable flag decides between writing the value and
     * removing the key.
     */
    protected transient GeneralSetter generalSetter;

    /**
     * Accepts the same six data types that fromSetter's switch maps to a class, so a type added to
     * one list must be added to the other.
     */
    public static boolean isConfigurationSetter(GeneralSetter generalSetter) {
        return Arrays.asList(
                ConfigurationInteger.DATA_TYPE,
                ConfigurationBoolean.DATA_TYPE,
                ConfigurationString.DATA_TYPE,
                ConfigurationFloat.DATA_TYPE,
                ConfigurationLong.DATA_TYPE,
                ConfigurationStringSet.DATA_TYPE
        ).contains(generalSetter.getDataType());
    }

    /**
     * Loads from a JSON-String
     * @return A concrete instance of the PersistentConfigurationSetter or null
     * if loading failed
     */
    public static PersistentConfigurationSetter fromSetter(final GeneralSetter generalSetter) {
        Class<? extends PersistentConfigurationSetter> clazz = null;
        switch (generalSetter.getDataType()) {
            case ConfigurationInteger.DATA_TYPE:
                clazz = ConfigurationInteger.class;
                break;
            case ConfigurationBoolean.DATA_TYPE:
                clazz = ConfigurationBoolean.class;
                break;
            case ConfigurationString.DATA_TYPE:
                clazz = ConfigurationString.class;
                break;
            case ConfigurationFloat.DATA_TYPE:
                clazz = ConfigurationFloat.class;
                break;
            case ConfigurationLong.DATA_TYPE:
                clazz = ConfigurationLong.class;
                break;
            case ConfigurationStringSet.DATA_TYPE:
                clazz = ConfigurationStringSet.class;
                break;
            // Unknown data types yield null, as does malformed JSON below.
            default:
                return null;
        }

        Gson gson = new Gson();
        final PersistentConfigurationSetter configurationSetter;
        try {
            configurationSetter = gson.fromJson(generalSetter.getData(), clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
        // Gson returns null for empty input, so the setter is attached only to a parsed object;
        // isValid then requires the setter to be non-null.
        if (configurationSetter != null) {
            configurationSetter.generalSetter = generalSetter;
        }
        return (configurationSetter == null || !configurationSetter.isValid()) ? null : configurationSetter;
    }

    /**
     * A disabled setter needs no value because apply only removes its key; an enabled one must
     * carry a non-null value for putValue to write.
     */
    protected boolean isValid() {
        return !(generalSetter == null
                || TextUtils.isEmpty(this.key)
                || (generalSetter.isEnable() && getValue() == null)
        );
    }

    public boolean apply(final Context context) {
        if (!validateName(preferencesName)) {
            return false;
        }
        SharedPreferences sharedPreferences;
        // A null or empty name falls back to the app's default preference file.
        if (TextUtils.isEmpty(preferencesName)) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }else {
            sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // When enabled, the existing entry's type is checked first, and a mismatch returns false
        // before anything is staged, leaving the file untouched.
        if (generalSetter.isEnable()) {
            if (!validateValue(sharedPreferences)) {
                return false;
            }
            putValue(editor);
        } else {
            editor.remove(key);
        }
        // apply queues the write asynchronously, so true means the change was staged, not that it
        // has reached disk.
        editor.apply();
        return true;
    }

    /**
     * Allows only a bare file name: empty is accepted (default file), and any name holding a path
     * separator is refused.
     */
    private boolean validateName(final @Nullable String name) {
        return TextUtils.isEmpty(name) || name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Passes when the key is absent, or when the stored value's class is assignable from
     * getValueClass(); for example an Integer already stored under the key makes a
     * ConfigurationString's apply return false.
     */
    private boolean validateValue(final SharedPreferences sharedPreferences) {
        final Map<String, ?> currentValues = sharedPreferences.getAll();
        return !currentValues.containsKey(key)
               || currentValues.get(key).getClass().isAssignableFrom(getValueClass());
    }

    protected abstract ResourceType getValue();

    protected abstract Class<ResourceType> getValueClass();

    /**
     * Implementations unbox getValue(), relying on isValid having required a non-null value for
     * enabled setters built by fromSetter.
     */
    protected abstract void putValue(final SharedPreferences.Editor editor);

    @Override
    public String toString() {
        // Disabled setters print <remove> instead of calling getValue.
        return "{" +
               "preferencesName='" + preferencesName + '\'' +
               ", key='" + key + '\'' +
               ", value=" + (generalSetter.isEnable() ? getValue() : "<remove>") +
               '}';
    }

    static class ConfigurationInteger extends PersistentConfigurationSetter<Integer> {
        public static final String DATA_TYPE = "CONFIGURATION_INTEGER";
        private Integer value;

        @Override
        protected Integer getValue() {
            return value;
        }

        @Override
        protected Class<Integer> getValueClass() {
            return Integer.class;
        }

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putInt(this.key, getValue());
        }
    }

    static class ConfigurationBoolean extends PersistentConfigurationSetter<Boolean> {
        public static final String DATA_TYPE = "CONFIGURATION_BOOLEAN";
        private Boolean value;

        @Override
        protected Boolean getValue() {
            return value;
        }

        @Override
        protected Class<Boolean> getValueClass() {
            return Boolean.class;
        }

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putBoolean(this.key, getValue());
        }
    }

    static class ConfigurationString extends PersistentConfigurationSetter<String> {
        public static final String DATA_TYPE = "CONFIGURATION_STRING";
        private String value;

        @Override
        protected String getValue() {
            return value;
        }

        @Override
        protected Class<String> getValueClass() {
            return String.class;
        }

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putString(this.key, getValue());
        }
    }

    private static class ConfigurationFloat extends PersistentConfigurationSetter<Float> {
        public static final String DATA_TYPE = "CONFIGURATION_FLOAT";
        private Float value;

        @Override
        protected Float getValue() {
            return value;
        }

        @Override
        protected Class<Float> getValueClass() {
            return Float.class;
        }

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putFloat(this.key, getValue());
        }
    }

    static class ConfigurationLong extends PersistentConfigurationSetter<Long> {
        public static final String DATA_TYPE = "CONFIGURATION_LONG";
        private Long value;

        @Override
        protected Long getValue() {
            return value;
        }

        @Override
        protected Class<Long> getValueClass() {
            return Long.class;
        }

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putLong(this.key, getValue());
        }
    }

    static class ConfigurationStringSet extends PersistentConfigurationSetter<Set<String>> {
        public static final String DATA_TYPE = "CONFIGURATION_STRINGSET";
        /**
         * Read from JSON as a list; getValue copies it into a new HashSet on each call, so
         * duplicates collapse and callers never receive this list.
         */
        private List<String> value;

        @Override
        protected Set<String> getValue() {
            return value == null ? null : new HashSet<>(value);
        }

        @Override
        protected Class<Set<String>> getValueClass() {
            // Raw cast because a Class literal cannot name the generic Set<String>; validateValue
            // checks stored values against HashSet.
            return (Class) HashSet.class;
        }

        @Override
        protected void putValue(final SharedPreferences.Editor editor) {
            editor.putStringSet(this.key, getValue());
        }
    }
}
