/*
 * Suggests launcher apps whose label contains a word that starts with the query, ignoring case.
 * The launcher activity list is fetched from PackageManager on the first non-empty query and
 * cached for the provider's lifetime, so apps installed after that do not appear. Each match
 * becomes an APP suggestion with label, icon and package name, and the list is sorted by label.
 */
package com.evririo.lockscreen.plugins.search.suggestions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSuggestionProvider extends SuggestionProvider {

    /**
     * Filled at most once, inside the synchronized block, because getSuggestions may run on
     * several pool threads.
     */
    private List<ResolveInfo> installedApps;

    public AppSuggestionProvider(Context context) {
        super(context);
    }

    @Override
    public List<Suggestion> getSuggestions(String query) {
        List<Suggestion> suggestions = null;

        // A null or empty query returns null, not an empty list.
        if (query != null && !query.isEmpty()) {
            PackageManager pm = mContext.getPackageManager();
            synchronized (this) {
                if (installedApps == null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                    installedApps = mContext.getPackageManager().queryIntentActivities(intent, 0);
                }
            }

            suggestions = new ArrayList<Suggestion>();
            for (ResolveInfo appInfo : installedApps) {
                String name = appInfo.loadLabel(pm).toString();
                // Example: "Google Maps" splits into "Google" and "Maps", so the query "ma"
                // matches the second word. The break adds each app at most once.
                String[] words = name.split("\\s+");
                for (int i = 0; i < words.length; i++) {
                    if (words[i].toLowerCase().startsWith(query.toLowerCase())) {
                        Suggestion suggestion = new Suggestion();
                        suggestion.setType(SuggestionType.APP);
                        suggestion.setQuery(name);
                        suggestion.setOriginalQuery(query);
                        suggestion.setIcon(appInfo.loadIcon(pm));
                        suggestion.setData(appInfo.activityInfo.packageName);
                        suggestions.add(suggestion);
                        break;
                    }
                }
            }

            // Sorts by Suggestion.compareTo, which compares labels in lower case.
            Collections.sort(suggestions);

        }

        return suggestions;
    }
}
