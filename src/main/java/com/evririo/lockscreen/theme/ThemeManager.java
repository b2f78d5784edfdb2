package com.evririo.lockscreen.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.settings.ThemeSettingsActivity;
import com.evririo.lockscreen.theme.server.RecommendationConsumer;
import com.evririo.lockscreen.theme.server.ServerThemeDao;
import com.evririo.lockscreen.theme.server.ServerThemeEntry;
import com.evririo.lockscreen.theme.server.ThemeSetterWithTime;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.ThemeSetter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

/**
 * Keeps the themes and the one in use. Themes come from installed theme packages (apps named
 * {@code com.evririo.lockscreen.theme.*} or {@code *.dynamictheme} that offer the
 * {@code com.evririo.lockscreen.ACTIVATE} activity) and from the configuration server
 * ({@link ThemeSetter}s, downloaded into the cache by {@link ServerThemeDao}). The current theme
 * and the dynamic background ("dynamic_theme_pkg") are kept in {@link #getPreferences(Context)}.
 */
public class ThemeManager implements AppService, RecommendationConsumer<ThemeSetter> {

    private static final String TAG = ThemeManager.class.getSimpleName();

    /**
     * The built-in theme.
     */
    public static final String DEFAULT_THEME = "com.evririo.lockscreen";
    /**
     * Names of themes that come from the configuration server start with this prefix.
     */
    public static final String SERVER_THEME_PREFIX = "com.evririo.lockscreen.server.";
    public static final String ACTION_ACTIVATE = "com.evririo.lockscreen.ACTIVATE";
    /**
     * The background name meaning "no dynamic background".
     */
    public static final String NO_DYNAMIC_BACKGROUND = "old_style_background";

    private static final String THEME_PACKAGE_PREFIX = "com.evririo.lockscreen.theme.";
    private static final String DYNAMIC_THEME_SUFFIX = ".dynamictheme";
    private static final String KEY_THEME = "theme_package";
    private static final String KEY_LAST_PACKAGE = "last_theme_package";
    private static final String KEY_BACKGROUND = "dynamic_theme_pkg";
    private static final String KEY_ACTIVATED = "activated_themes";
    private static final String KEY_SERVER_THEMES = "server_theme_setters";
    private static final String EXTRA_PACKAGE = "package_name";
    private static final Pattern PACKAGE_PATTERN =
            Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)+");

    /**
     * Changes of the theme list and of the current theme.
     */
    public interface ThemeListener {
        void onThemeAdded(String packageName);

        void onThemeRemoved(String packageName);

        void onThemeChanged(String packageName);
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final Set<ThemeListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Server themes by name, in the order they came.
     */
    private final Map<String, ThemeSetterWithTime> serverThemes = new LinkedHashMap<>();
    private final long launchTime = System.currentTimeMillis();
    private Theme2 defaultTheme;
    private ServerThemeDao serverThemeDao;
    private volatile Theme2 currentTheme;

    public ThemeManager(@NonNull Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.preferences = getPreferences(this.context);
    }

    // ---------------------------------------------------------------- names

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the label of the app that holds the theme, or the name itself when there is none
     */
    @NonNull
    public static String resolveName(String packageName) {
        try {
            final Context app = Application.getInstance();
            return String.valueOf(app.getPackageManager().getApplicationLabel(
                    app.getPackageManager().getApplicationInfo(packageName, 0)));
        } catch (Exception e) {
            return String.valueOf(packageName);
        }
    }

    public static boolean isServerTheme(String name) {
        return name != null && name.startsWith(SERVER_THEME_PREFIX);
    }

    /**
     * A server theme that brings its own code (classes.dex, res, assets) for a dynamic background.
     */
    public static boolean isFileBackedTheme(String name) {
        return isServerTheme(name) && name.contains(DYNAMIC_THEME_SUFFIX.substring(1));
    }

    /**
     * @return true for a package-like name of at least two parts
     */
    public static boolean isValidPackage(String name) {
        return name != null && PACKAGE_PATTERN.matcher(name.trim()).matches();
    }

    public static boolean isThemePackage(String packageName) {
        return packageName != null
                && (packageName.startsWith(THEME_PACKAGE_PREFIX) || packageName.endsWith(DYNAMIC_THEME_SUFFIX));
    }

    /**
     * @return the name with every character that is not a letter or a digit replaced by '_'
     */
    public static String toSafeName(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * @return the short theme name of a theme package, e.g. "ocean" for
     * "com.evririo.lockscreen.theme.ocean" and "snow" for "com.evririo.snow.dynamictheme"
     */
    public static String themeNameFromPackage(String packageName) {
        if (packageName == null) {
            return "";
        }
        String name = packageName;
        if (name.endsWith(DYNAMIC_THEME_SUFFIX)) {
            name = name.substring(0, name.length() - DYNAMIC_THEME_SUFFIX.length());
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static boolean hasExtraThemes(ThemeSettingsActivity activity) {
        return !getExtraThemes(activity).isEmpty();
    }

    /**
     * @return list entries for the downloaded server themes
     */
    public static Collection<Theme> getExtraThemes(ThemeSettingsActivity activity) {
        return Application.getInstance().getThemeManager().getServerThemeEntries();
    }

    // ---------------------------------------------------------------- state

    /**
     * Loads the server themes and the current theme from the preferences.
     */
    public synchronized void initializeFromSettings() {
        loadServerThemes();
        currentTheme = loadTheme(preferences.getString(KEY_THEME, DEFAULT_THEME));
    }

    @NonNull
    public synchronized Theme2 getDefaultTheme() {
        if (defaultTheme == null) {
            try {
                defaultTheme = new PackageTheme2(context, context.getPackageName());
            } catch (ThemeException e) {
                throw new IllegalStateException("the built-in theme is missing", e);
            }
        }
        return defaultTheme;
    }

    @NonNull
    public Theme2 getCurrentTheme() {
        Theme2 theme = currentTheme;
        if (theme == null) {
            synchronized (this) {
                if (currentTheme == null) {
                    initializeFromSettings();
                }
                theme = currentTheme;
            }
        }
        return theme;
    }

    @NonNull
    public Theme2 getActiveTheme() {
        return getCurrentTheme();
    }

    public String getCurrentThemeId() {
        return getCurrentTheme().getPackageName();
    }

    /**
     * @return the name of the theme in use
     */
    @NonNull
    public String getSelectedThemeName() {
        return getCurrentTheme().getPackageName();
    }

    /**
     * @return the theme the user chose last, or the one in use
     */
    public String getPreferredTheme() {
        return preferences.getString(KEY_LAST_PACKAGE, getSelectedThemeName());
    }

    public void saveLastPackage(String packageName) {
        preferences.edit().putString(KEY_LAST_PACKAGE, packageName).apply();
    }

    /**
     * @return the name of the dynamic background, {@link #NO_DYNAMIC_BACKGROUND} when there is none
     */
    @NonNull
    public String getBackgroundName() {
        return preferences.getString(KEY_BACKGROUND, NO_DYNAMIC_BACKGROUND);
    }

    public void setBackgroundName(String name) {
        preferences.edit().putString(KEY_BACKGROUND, name).apply();
    }

    public void setDynamicThemeName(String name) {
        setBackgroundName(name);
    }

    public void setActive(String name, Context context, boolean updateBackground) {
        applyTheme(name, context, updateBackground);
    }

    /**
     * Makes the named theme the one in use.
     *
     * @param updateBackground also set the dynamic background: the theme itself when it is a
     *                         dynamic theme, none otherwise. With false the caller sets it.
     */
    public void applyTheme(String name, Context context, boolean updateBackground) {
        Logger.d(TAG, "applyTheme: " + name);
        final Theme2 theme = loadTheme(name);
        synchronized (this) {
            currentTheme = theme;
        }
        preferences.edit().putString(KEY_THEME, theme.getPackageName()).apply();
        if (updateBackground) {
            setBackgroundName(isDynamicThemeAvailable(theme.getPackageName())
                    ? theme.getPackageName() : NO_DYNAMIC_BACKGROUND);
        }
        notifyChanged(theme.getPackageName());
    }

    public boolean isThemeActive(String name) {
        return name != null && name.equalsIgnoreCase(getCurrentTheme().getPackageName());
    }

    public boolean isThemeActivated(String packageName) {
        return getActivated().contains(packageName);
    }

    public boolean isThemeInstalled(String name) {
        if (isServerTheme(name)) {
            final ThemeSetterWithTime entry;
            synchronized (this) {
                entry = serverThemes.get(name);
            }
            return entry != null && isComplete(entry.setter);
        }
        return isThemePackage(name) && AppUtils.isPackageInstalled(name, context);
    }

    /**
     * @return true when a theme can be made from the installed package
     */
    public boolean isValidTheme(String packageName) {
        try {
            new PackageTheme2(context, packageName);
            return true;
        } catch (ThemeException e) {
            Logger.w(TAG, "isValidTheme: " + packageName, e);
            return false;
        }
    }

    /**
     * @return true when the named dynamic background can be shown: a downloaded server theme with
     * its own code, or an installed dynamic theme package
     */
    public boolean isDynamicThemeAvailable(String name) {
        if (isServerTheme(name)) {
            return isFileBackedTheme(name) && isThemeInstalled(name);
        }
        return name != null && name.endsWith(DYNAMIC_THEME_SUFFIX) && AppUtils.isPackageInstalled(name, context);
    }

    // ---------------------------------------------------------------- lists

    /**
     * @return the built-in theme and every installed theme package
     */
    @NonNull
    public List<Theme> getInstalledThemes() {
        final List<Theme> themes = new ArrayList<>();
        themes.add(new InstalledTheme(getDefaultTheme(), false, 0));
        final Set<String> seen = new HashSet<>();
        for (ResolveInfo info : AppUtils.queryActivities(ACTION_ACTIVATE, context, null)) {
            if (info.activityInfo != null && isThemePackage(info.activityInfo.packageName)
                    && seen.add(info.activityInfo.packageName)) {
                themes.add(new InstalledTheme(context, info.activityInfo));
            }
        }
        return themes;
    }

    /**
     * @return the installed theme packages and the downloaded server themes, without the built-in
     * theme
     */
    @NonNull
    public Collection<Theme> getAllThemes() {
        final List<Theme> themes = getInstalledThemes();
        themes.remove(0);
        themes.addAll(getServerThemeEntries());
        return themes;
    }

    @NonNull
    synchronized List<Theme> getServerThemeEntries() {
        final List<Theme> entries = new ArrayList<>();
        for (ThemeSetterWithTime entry : serverThemes.values()) {
            if (isComplete(entry.setter)) {
                entries.add(new ServerThemeEntry(entry.setter));
            }
        }
        return entries;
    }

    // ---------------------------------------------------------------- events

    public void addThemeListener(ThemeListener listener) {
        listeners.add(listener);
    }

    /**
     * Drops the listeners and the current theme's cached data.
     */
    public void release() {
        listeners.clear();
        final Theme2 theme = currentTheme;
        if (theme != null) {
            theme.clearCache();
        }
    }

    /**
     * Handles an intent that a theme app sends to the lock screen: action
     * {@link #ACTION_ACTIVATE} with the theme's package in the extra "package_name" activates and
     * applies that theme.
     */
    public void handleIntent(@Nullable Intent intent, Context context) {
        if (intent == null || !ACTION_ACTIVATE.equals(intent.getAction())) {
            return;
        }
        final String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        if (isThemePackage(packageName) && isValidTheme(packageName)) {
            onThemeActivated(packageName);
            applyTheme(packageName, context, true);
            saveLastPackage(packageName);
        }
    }

    /**
     * Falls back to the built-in theme when the one in use is gone, and retries the downloads of
     * server themes that are not complete.
     */
    public void refresh() {
        if (!getCurrentTheme().isAvailable()) {
            applyTheme(DEFAULT_THEME, context, true);
        }
        retryServerThemes();
    }

    /**
     * Reloads the named theme when it is the one in use.
     */
    public void refreshTheme(String name) {
        if (isThemeActive(name)) {
            getCurrentTheme().invalidate();
            final Theme2 theme = loadTheme(name);
            synchronized (this) {
                currentTheme = theme;
            }
            notifyChanged(name);
        }
    }

    /**
     * Called before the theme list is shown: drops a theme in use whose package is gone.
     */
    public void refreshThemes() {
        if (!getCurrentTheme().isAvailable()) {
            applyTheme(DEFAULT_THEME, context, true);
        }
    }

    public void onThemeApplied(String name) {
        notifyChanged(name);
    }

    public void onThemeActivated(String packageName) {
        final Set<String> activated = getActivated();
        if (activated.add(packageName)) {
            preferences.edit().putStringSet(KEY_ACTIVATED, activated).apply();
        }
        notifyChanged(packageName);
    }

    public void onThemePackageInstalled(String packageName) {
        final Set<String> activated = getActivated();
        activated.add(packageName);
        preferences.edit().putStringSet(KEY_ACTIVATED, activated).apply();
        for (ThemeListener listener : listeners) {
            listener.onThemeAdded(packageName);
        }
    }

    /**
     * A server theme finished downloading.
     */
    public void onThemeLoaded(ThemeSetterWithTime setterWithTime) {
        synchronized (this) {
            serverThemes.put(setterWithTime.setter.getName(), setterWithTime);
            storeServerThemes();
        }
        for (ThemeListener listener : listeners) {
            listener.onThemeAdded(setterWithTime.setter.getName());
        }
    }

    /**
     * A theme package was removed: it leaves the lists, and the built-in theme replaces it when it
     * was in use.
     */
    public void removeTheme(ThemeSetter setter) {
        final String name = setter.getName();
        final Set<String> activated = getActivated();
        if (activated.remove(name)) {
            preferences.edit().putStringSet(KEY_ACTIVATED, activated).apply();
        }
        if (isThemeActive(name)) {
            applyTheme(DEFAULT_THEME, context, true);
        }
        for (ThemeListener listener : listeners) {
            listener.onThemeRemoved(name);
        }
    }

    /**
     * Deletes a server theme's files and forgets it.
     */
    public void deleteTheme(ThemeSetter setter) {
        try {
            getServerThemeDao().deleteTheme(setter);
        } catch (DAOException e) {
            Logger.w(TAG, "deleteTheme", e);
        }
        synchronized (this) {
            serverThemes.remove(setter.getName());
            storeServerThemes();
        }
        removeTheme(setter);
    }

    /**
     * A server theme: an enabled one is downloaded and applied once complete, a disabled one is
     * deleted.
     */
    @Override
    public void processRecommendation(ThemeSetter setter) throws ProcessingException {
        if (setter == null || !isServerTheme(setter.getName())) {
            throw new ProcessingException("not a server theme: " + setter);
        }
        if (!setter.isEnable()) {
            deleteTheme(setter);
            return;
        }
        final ThemeSetterWithTime entry = new ThemeSetterWithTime();
        entry.setter = setter;
        entry.installTime = System.currentTimeMillis();
        entry.lastTimeTry = entry.installTime;
        synchronized (this) {
            final ThemeSetterWithTime old = serverThemes.get(setter.getName());
            if (old != null && old.setter.getThemeVersion() == setter.getThemeVersion() && isComplete(setter)) {
                return;
            }
            serverThemes.put(setter.getName(), entry);
            storeServerThemes();
        }
        getServerThemeDao().loadThemeAsync(entry, context, true, this);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * @return the theme of that name; the built-in theme when it can't be made
     */
    @NonNull
    private Theme2 loadTheme(String name) {
        if (TextUtils.isEmpty(name) || DEFAULT_THEME.equals(name) || context.getPackageName().equals(name)) {
            return getDefaultTheme();
        }
        if (isServerTheme(name)) {
            final ThemeSetterWithTime entry;
            synchronized (this) {
                entry = serverThemes.get(name);
            }
            if (entry == null) {
                return getDefaultTheme();
            }
            if (!isComplete(entry.setter)) {
                // shown with the built-in theme's look until the download is done
                return SetterTheme.wrap(getDefaultTheme(), entry.setter);
            }
            try {
                return getServerThemeDao().findById(entry.setter, null);
            } catch (DAOException e) {
                Logger.w(TAG, "loadTheme: " + name, e);
                return getDefaultTheme();
            }
        }
        try {
            return hasThumbnail(name) ? new ThumbnailTheme(context, name) : new PackageTheme2(context, name);
        } catch (ThemeException e) {
            Logger.w(TAG, "loadTheme: " + name, e);
            return getDefaultTheme();
        }
    }

    private boolean hasThumbnail(String packageName) {
        try {
            final Context themeContext = context.createPackageContext(packageName, 0);
            return themeContext.getResources().getIdentifier("theme_thumbnail", "drawable", packageName) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized ServerThemeDao getServerThemeDao() {
        if (serverThemeDao == null) {
            serverThemeDao = new ServerThemeDao(context, getDefaultTheme());
        }
        return serverThemeDao;
    }

    private boolean isComplete(ThemeSetter setter) {
        try {
            return getServerThemeDao().isComplete(setter);
        } catch (DAOException e) {
            return false;
        }
    }

    private void retryServerThemes() {
        final List<ThemeSetterWithTime> retries = new ArrayList<>();
        final long now = System.currentTimeMillis();
        synchronized (this) {
            for (ThemeSetterWithTime entry : serverThemes.values()) {
                if (!isComplete(entry.setter) && entry.checkIfThemeSetterNeedsRestart(launchTime)
                        && ThemeSetterWithTime.didRetryPeriodPass(now, entry.lastTimeTry)) {
                    entry.numberOFtries++;
                    entry.lastTimeTry = now;
                    entry.restartThemeSetterWithTime(this, launchTime);
                    retries.add(entry);
                }
            }
            if (!retries.isEmpty()) {
                storeServerThemes();
            }
        }
        for (ThemeSetterWithTime entry : retries) {
            getServerThemeDao().loadThemeAsync(entry, context, false, this);
        }
    }

    private Set<String> getActivated() {
        return new HashSet<>(preferences.getStringSet(KEY_ACTIVATED, new HashSet<String>()));
    }

    private void notifyChanged(String name) {
        for (ThemeListener listener : listeners) {
            listener.onThemeChanged(name);
        }
    }

    private synchronized void loadServerThemes() {
        serverThemes.clear();
        try {
            final List<ThemeSetterWithTime> stored = new Gson().fromJson(
                    preferences.getString(KEY_SERVER_THEMES, "[]"),
                    new TypeToken<List<ThemeSetterWithTime>>() { }.getType());
            if (stored != null) {
                for (ThemeSetterWithTime entry : stored) {
                    if (entry != null && entry.setter != null && entry.setter.getName() != null) {
                        serverThemes.put(entry.setter.getName(), entry);
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            Logger.w(TAG, "loadServerThemes", e);
        }
    }

    private void storeServerThemes() {
        preferences.edit().putString(KEY_SERVER_THEMES,
                new Gson().toJson(new ArrayList<>(serverThemes.values()))).apply();
    }
}
