/*
 * Lists the app's fonts, each with an asset path taken from string resources and a lazily loaded
 * Typeface. Each constant reads its path through Application.getInstance() when the enum class
 * first loads, so that instance must already exist. getInstance loads the typeface on first call
 * and caches it. update swaps the path and drops the cache only when the path changed, so the next
 * getInstance reloads it. newInstance loads at once.
 */
package com.evririo.lockscreen.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

public enum Typefaces  {
    WhitneyBold(Application.getInstance().getString(R.string.WhitneyBold)),
    WhitneyBook(Application.getInstance().getString(R.string.WhitneyBook)),
    WhitneyBookItalic(Application.getInstance().getString(R.string.WhitneyBookIt)),
    WhitneyLight(Application.getInstance().getString(R.string.WhitneyLight)),
    WhitneyLightItalic(Application.getInstance().getString(R.string.WhitneyLightIt)),
    WhitneyMedium(Application.getInstance().getString(R.string.WhitneyMedium)),
    WhitneySemibold(Application.getInstance().getString(R.string.WhitneySemibold)),
    ProximaRegular(Application.getInstance().getString(R.string.proxima_regular)),
    ProximaLight(Application.getInstance().getString(R.string.ProximaNovaRegular)),
    ProximaSemiBold(Application.getInstance().getString(R.string.ProximaNovaSemibold));

    /**
     * Null until the first getInstance, and again after update changes the path.
     */
    private Typeface typeface = null;
    private String mFontPath;

    private Typefaces (String path) {
        mFontPath = path;
    }


    /**
     * Only the first call's context is used, to reach the assets. Later calls return the cached
     * typeface whatever context is passed.
     */
    public Typeface getInstance(Context c) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(c.getAssets(), mFontPath);
        }
        return typeface;
    }

    public void newInstance(Context c, String fontPathName) {
        if (typeface != null) {
            typeface = null;
        }
        mFontPath = fontPathName;
        // The path and typeface are replaced together, so a later update compares against this
        // path.
        typeface = Typeface.createFromAsset(c.getAssets(), fontPathName);
    }

    public void update(String fontPath) {
        // Comparing first keeps the cached typeface when the resource still yields the same path.
        if (!mFontPath.equals(fontPath)) {
            mFontPath = fontPath;
            typeface = null;
        }
    }

    /**
     * Re-reads the paths for the constants listed here from this context's resources. Each one
     * whose path changed reloads on its next getInstance.
     */
    public static void updateAll(Context context) {
        WhitneyBold.update(context.getString(R.string.WhitneyBold));
        WhitneySemibold.update(context.getString(R.string.WhitneySemibold));
        WhitneyLightItalic.update(context.getString(R.string.WhitneyLightIt));
        WhitneyLight.update(context.getString(R.string.WhitneyLight));
        WhitneyBook.update(context.getString(R.string.WhitneyBook));
        WhitneyBookItalic.update(context.getString(R.string.WhitneyBookIt));
        WhitneyMedium.update(context.getString(R.string.WhitneyMedium));
        ProximaRegular.update(context.getString(R.string.proxima_regular));
    }

}
