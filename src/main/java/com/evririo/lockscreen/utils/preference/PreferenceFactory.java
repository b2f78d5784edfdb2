package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.evririo.lockscreen.utils.FallbackSharedPreferences;
import com.evririo.lockscreen.utils.SingleUseSupplier;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Preference factory static methods.
 *
 * @see Resource
 * @see PersistentResource
 * @see Resource.Listener
 */
public class PreferenceFactory {

    /**
     * Set on the first getConfigurationPreferences call and reused afterwards, whatever context
     * later calls pass.
     */
    private static SharedPreferences configurationPreferences;
    /**
     * Set on the first getDefaultSharedPreferences call and reused afterwards, whatever context
     * later calls pass.
     */
    private static SharedPreferences defaultPreferences;

    /**
     * Get new {@link BooleanPersistentResource boolean preference}.
     *
     * @param context used to load preference value
     * @param nameKey string resource id of the preference key
     * @param defaultValue default value
     * @return Boolean preference
     */
    public static Resource<Boolean> booleanPreference(@NonNull Context context,
                                                               @StringRes int nameKey,
                                                               boolean defaultValue,
                                                               ResourceRegistry resourceRegistry) {
        return new BooleanPersistentResource(context, nameKey, defaultValue, resourceRegistry);
    }

    /**
     * Get new {@link BooleanPersistentResource boolean preference}. Default is got from resources.
     *
     * @param context used to load preference value
     * @param nameKey string resource id of the preference key
     * @param defaultValueKey default value resource id
     * @return Boolean preference
     */
    public static Resource<Boolean> booleanPreferenceFromRes(@NonNull Context context,
                                                               @StringRes int nameKey,
                                                               @BoolRes int defaultValueKey,
                                                               ResourceRegistry resourceRegistry) {
        // The default is read when the preference is created, so a missing boolean resource throws
        // Resources.NotFoundException here.
        boolean defaultValue = context.getResources().getBoolean(defaultValueKey);
        return booleanPreference(context, nameKey, defaultValue, resourceRegistry);
    }

    /**
     * Get new {@link IntegerPersistentResource integer preference}. Configuration preferences are taken into account.
     * File with configuration is <i>packageName_configuration</i>
     * @param context used to load preference value
     * @param nameKey string resource id of the preference key
     * @param defaultValue default preference value
     * @return Integer preference
     */
    public static Resource<Integer> integerPreference(@NonNull Context context,
                                                        @StringRes int nameKey,
                                                        int defaultValue,
                                                        ResourceRegistry resourceRegistry) {
        // This name equals the one chooseSharedPreferences tests for, so this path always gets the
        // configuration fallback.
        String sharedFile = context.getPackageName() + "_preferences";
        return integerPreferenceInFile(context, nameKey, defaultValue, sharedFile, resourceRegistry);
    }

    /**
     * Get new {@link IntegerPersistentResource integer preference}. Configuration preferences are taken into account
     * when <code>sharedFile</code> is <i>packageName_preferences</i>.
     * File with configuration is <i>packageName_configuration</i>
     * @param context used to load preference value
     * @param nameKey string resource id of the preference key
     * @param defaultValue default preference value
     * @param sharedFile source preferences file
     * @return Integer preference
     */
    public static Resource<Integer> integerPreferenceInFile(@NonNull Context context,
                                                           @StringRes int nameKey,
                                                           int defaultValue,
                                                           String sharedFile,
                                                           ResourceRegistry resourceRegistry) {
        // Opened before the name check, even when chooseSharedPreferences then replaces it.
        SharedPreferences source = context.getSharedPreferences(sharedFile, Context.MODE_PRIVATE);
        // For a package "com.example", only a file named "com.example_preferences" is replaced by
        // the fallback wrapper; any other file name keeps the plain file.
        source = chooseSharedPreferences(context, source, sharedFile);
        // The key is resolved to its string here. constantIntegerPreference instead passes the
        // resource id.
        return new IntegerPersistentResource(context.getResources().getString(nameKey),
                defaultValue, source, resourceRegistry);
    }

    /**
     * Returns source unchanged unless sharedFile exactly equals packageName + "_preferences". A
     * null sharedFile also keeps source.
     */
    private static SharedPreferences chooseSharedPreferences(@NonNull Context context, @NonNull SharedPreferences source, String sharedFile) {
        SharedPreferences sharedPreferences;
        if ((context.getPackageName() + "_preferences").equals(sharedFile)) {
            // Both wrapped instances are the cached ones from this class, so every wrapper built
            // here shares the same two SharedPreferences objects.
            sharedPreferences =  new FallbackSharedPreferences(getDefaultSharedPreferences(context),
                    getConfigurationPreferences(context));
        } else {
            sharedPreferences = source;
        }
        return sharedPreferences;
    }

    public static Resource<Long> longPreference(@NonNull Context context,
                                                   @StringRes int nameKey,
                                                   long defaultValue,
                                                   ResourceRegistry resourceRegistry) {
        return new LongPersistentResource(context, nameKey, defaultValue, resourceRegistry);
    }

    /**
     * Get new {@link IntegerPersistentResource integer preference}. Default is got from resources.
     * {@link PreferenceFactory#getDefaultSharedPreferences(Context context) default shared preferences} are used to store value.
     *
     * @param context used to load preference value and default value resource id
     * @param nameKey string resource id of the preference key
     * @param defaultValueKey default preference value resource id
     * @return Integer preference
     */
    public static Resource<Integer> integerPreferenceFromRes(@NonNull Context context,
                                                                @StringRes int nameKey,
                                                                @IntegerRes int defaultValueKey,
                                                                ResourceRegistry resourceRegistry) {
        // Routed through integerPreference, so the configuration fallback applies. A missing
        // integer resource throws Resources.NotFoundException at creation.
        int defaultValue = context.getResources().getInteger(defaultValueKey);
        return integerPreference(context, nameKey, defaultValue, resourceRegistry);
    }

    public static Resource<String> stringPreference(@NonNull Context context,
                                                                @StringRes int nameKey,
                                                                String defaultValue,
                                                                ResourceRegistry resourceRegistry) {
        return new StringPreference(context, nameKey, defaultValue, resourceRegistry);
    }

    public static Resource<String> stringPreferenceFromRes(@NonNull Context context,
                                                                @StringRes int nameKey,
                                                                @StringRes int defaultValueKey,
                                                                ResourceRegistry resourceRegistry) {
        String defaultValue = context.getResources().getString(defaultValueKey);
        return stringPreference(context, nameKey, defaultValue, resourceRegistry);
    }

    /**
     * Unlike integerPreference, this skips chooseSharedPreferences, so no configuration fallback
     * is set up here.
     */
    public static Resource<Integer> constantIntegerPreference(@NonNull Context context,
                                                              @StringRes int nameKey,
                                                              int defaultValue,
                                                              ResourceRegistry resourceRegistry) {
        return new IntegerPersistentResource(context, nameKey, defaultValue, resourceRegistry);
    }

    public static Resource<Set<String>> stringSetPreference(@NonNull Context context,
                                                            @StringRes int nameKey,
                                                            @Nullable Set<String> defaultValue,
                                                            ResourceRegistry resourceRegistry) {
        return new StringSetPreference(context, nameKey, defaultValue, resourceRegistry);
    }

    public static Resource<Set<String>> stringSetPreferenceFromArray(@NonNull Context context,
                                                                     @StringRes int nameKey,
                                                                     @ArrayRes int defaultValueKey,
                                                                     ResourceRegistry resourceRegistry) {
        // Duplicates in the array collapse and order is lost: {"a", "b", "a"} becomes {"a", "b"}.
        String[] strings = context.getResources().getStringArray(defaultValueKey);
        Set<String> stringSet = new HashSet<>(Arrays.asList(strings));
        return stringSetPreference(context, nameKey, stringSet, resourceRegistry);
    }

    @NonNull
    public static SharedPreferences getConfigurationPreferences(@NonNull Context context) {
        // Only the first context is used to open the file. Later calls return the cached instance.
        if (configurationPreferences == null) {
            configurationPreferences = context.getSharedPreferences(context.getPackageName() + "_configuration", Context.MODE_PRIVATE);
        }
        return configurationPreferences;
    }

    @NonNull
    public static SharedPreferences getDefaultSharedPreferences(@NonNull Context context) {
        // The platform's default file is named packageName + "_preferences", the same name
        // chooseSharedPreferences checks.
        if (defaultPreferences == null) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return defaultPreferences;
    }

    /**
     * An adapter class that allows lazy-initialization of a resource with
     * {@link com.google.common.base.Supplier}.
     * @param lazyInit initializer returning an instance of a resource.
     * @param <T> preferencesType
     * @return a lazy-initialization wrapper for preference
     * @see com.google.common.base.Supplier
     */
    @NonNull
    public static <T> Resource<T> lazyPreference(@NonNull com.google.common.base.Supplier<Resource<T>> lazyInit) {
        // A null lazyInit fails here with NullPointerException, when the wrapper is made rather
        // than when it is first used.
        SingleUseSupplier<Resource<T>> delegate = SingleUseSupplier.of(com.google.common.base.Preconditions.checkNotNull(lazyInit));
        // Every method below goes through delegate.get() before it acts, including setListener and
        // parse.
        return new Resource<T>() {
            @Override
            @NonNull
            public T get() {
                return delegate.get().get();
            }

            @Override
            public void set(@NonNull T value) {
                delegate.get().set(value);
            }

            @Override
            public void setListener(@Nullable Listener<T> listener) {
                delegate.get().setListener(listener);
            }

            @Override
            public T parse(String value) {
                return delegate.get().parse(value);
            }

        };
    }
}
