/*
 * Base class for drawable widgets in a scene: it sets up an anti-aliased paint, reads preferences
 * from the widget's persistence data and collects the keys of its boolean preferences. Between
 * onResume and onPause it listens to those preferences and asks the widget manager to post a
 * widgets update when one of the collected keys changes. Subclasses supply sizing, data and style.
 */
package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.ui.PaintHolder;
import com.evririo.lockscreen.ui.child.SceneChild;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractWidget extends SceneChild implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	protected final PaintHolder mPaint;
	protected final SharedPreferences mPreference;
	protected final String mWidgetName;
	protected final WidgetManager mWidgetManager;

	/**
	 * Color of the text shadow
	 */
	protected int mTextShadowColor;
	private final WidgetPersistenceData widgetPersistence;

	/**
	 * Holds only the boolean preference keys, so changes to any other key do not trigger an
	 * update.
	 */
	private final Collection<String> allPreferenceKeys;

	public AbstractWidget(final Context context, final int z, final WidgetManager wm, final String widgetName,
	                      final WidgetPersistenceData persistenceData) {
		super(context, z);
		mPaint = new PaintHolder(new Paint());
        widgetPersistence = persistenceData;
        mPreference = persistenceData.getPreferences(context);
		this.mPaint.setAntiAlias(true);
		mWidgetName = widgetName;
		mWidgetManager = wm;
		allPreferenceKeys = new ArrayList<>();
		for (final WidgetPreference wp : widgetPersistence.getAllBooleanPreferences()) {
			allPreferenceKeys.add(wp.getPersistanceKey());
		}
	}

	/**
	 * Sets font for drawing text
	 */
	protected void setTypeface(final Typeface typeface) {
		mPaint.setTypeface(typeface);
	}

	/**
	 * Sets font color from SharedPreferences and applies the current opacity
	 */
	public void setColorFromPreference() {
		final int defaultColor = getThemeManager().getCurrentTheme().getTextColor();
		int color = mPreference.getInt(mContext.getString(R.string.setting_color_selection_key), defaultColor);
		// A color of 0, whether stored or taken from the theme default, leaves the paint color and
		// alpha unchanged.
		if (color != 0) {
			mPaint.setColor(color);
			mPaint.setAlpha(mOpacity);
		}
	}

	/**
	 * Base defaults are size 0, max scale 0 and a no-op restoreDefaultSizes, for subclasses to
	 * override.
	 */
	public int getSizeFromPreference() {
		return 0;
	}

	public abstract void saveSizeToPreference(final int size);

	public void restoreDefaultSizes() {

	}

	public abstract void setSize(float size);
	
	public abstract float getSize();

	public abstract int getDefaultSize(final Context context);
	
	/**
	 * Return the maximum scale value for the widget
	 */
	public float getMaxScaleValue() {
		return 0f;
	}
	
	public abstract boolean isScalableByUser();

	/**
	 * Sets text shadow color and reapplies the current opacity
	 */
	public void setTextShadowColor(final int shadow) {
		this.mTextShadowColor = shadow;
		setOpacity(mOpacity);
	}

	public abstract void updateData();

	public abstract void updateStyle();

	public final String getName() {
		return mWidgetName;
	}

	public final boolean isEnabled() {
		// Not cached here; each call queries the persistence data.
		return widgetPersistence.isEnabled(mContext);
	}

	@Override
	public boolean isAnimated() {
		return false;
	}

	/**
	 * Must be paired with onPause, which removes the same listener registration.
	 */
	public void onResume() {
		mPreference.registerOnSharedPreferenceChangeListener(this);
	}

	public void onPause() {
		mPreference.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// The lookup is a linear scan of the collected keys.
		if (allPreferenceKeys.contains(key)) {
			mWidgetManager.postWidgetsUpdate();
		}
	}

    public WidgetPersistenceData getPersistance() {
        return widgetPersistence;
    }

    @NonNull
    protected final ThemeManager getThemeManager() {
        // Reads the theme manager from the application singleton on each call rather than storing
        // it.
        return Application.getInstance().getThemeManager();
    }
}
