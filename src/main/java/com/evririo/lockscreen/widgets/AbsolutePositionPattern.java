/*
 * Places widgets at freely chosen positions, keeping each widget's x, y, size and line count in an
 * in-memory map of LayoutSpec entries. The constructor fills that map either from saved
 * preferences or from the widgets' current positions. layoutWidgets applies the map and fills gaps
 * from a fallback pattern, onWidgetMove updates it as widgets move, and saveState writes the
 * entries marked unsaved back to preferences.
 */
package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.DrawController;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class AbsolutePositionPattern implements IWidgetAlignPattern {
	
	public static final String DEFAULT_PATTERN_KEY = "absolutePatternDefault";
	public static final String KEY_POS_X = ".posX";
	public static final String KEY_POS_Y = ".posY";
	public static final String KEY_SIZE = ".size";
	public static final String KEY_LINES = ".lines";
	
	private WidgetManager mWm;
	private DrawController mDc;
	private HashMap<AbstractWidget, LayoutSpec> mLayoutSpecs = new HashMap<AbstractWidget, LayoutSpec>();
	private Context mContext;
	private IWidgetAlignPattern mDefaultPattern;

	public AbsolutePositionPattern(WidgetManager wm, DrawController dc, IWidgetAlignPattern defaultPattern) {
		mWm = wm;
		mDc = dc;
		mContext = wm.getContext();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext.getApplicationContext());
		mDefaultPattern = defaultPattern;
		// Without a given pattern, the fallback comes from the stored pattern name, defaulting to
		// the wp_centered string; a widget is restored only if both saved coordinates are
		// non-negative, so missing keys (read as -1) leave it out of the map.
		if (mDefaultPattern == null) {
			mDefaultPattern = mWm.createPatternByName(prefs.getString(DEFAULT_PATTERN_KEY, 
					mContext.getString(R.string.wp_centered)));
			// No pre-defined mode, so load positions from prefs
			Collection<AbstractWidget> widgets = mWm.getAllWidgets();
			for (AbstractWidget w : widgets) {
				String wId = w.getPersistance().getWidgetId();
				int x = prefs.getInt(wId + KEY_POS_X, -1);
				int y = prefs.getInt(wId + KEY_POS_Y, -1);
				float size = prefs.getFloat(wId + KEY_SIZE, -1);
				int nl = prefs.getInt(wId + KEY_LINES, -1);
				if (x >= 0 && y >= 0) {
					LayoutSpec ls = new LayoutSpec(x, y, size);
					if (nl >= 0) {
						ls.lineNum = nl;
					}
					mLayoutSpecs.put(w, ls);
				}
			}
		} else {
			String patternKey = mDefaultPattern.getPrefKey();
			// Stores the given pattern's key, so a later construction without a pattern falls back
			// to it.
			prefs.edit().putString(DEFAULT_PATTERN_KEY, patternKey).apply();
			// Default pattern provided, so save current coordinates for later use in saveState
			for (AbstractWidget w : mWm.getEnabledWidgets()) {
				LayoutSpec ls = new LayoutSpec(w.getX(), w.getY(), w.getSize());
				if (w instanceof DateWidget) {
					ls.lineNum = ((DateWidget) w).getLinesCount();
				}
				// Marked unsaved so that saveState persists these snapshot positions.
				ls.unsaved = true;
				mLayoutSpecs.put(w, ls);
			}
		}
	}

	@Override
	public void layoutWidgets(int width, int height) {
		for (AbstractWidget w : mWm.getEnabledWidgets()) {
			// The fallback lays out all widgets, but the loop below restores every mapped widget
			// from its spec, so only widgets that had no spec keep the fallback position.
			if (!mLayoutSpecs.containsKey(w)) {
				mDefaultPattern.layoutWidgets(width, height);
				LayoutSpec ls = new LayoutSpec(w.getX(), w.getY(),w.getSize());
				ls.unsaved = true;
				if(w instanceof DateWidget) {
					ls.lineNum = ((DateWidget) w).getLinesCount();
				}
				mLayoutSpecs.put(w, ls);
			}
		}

		for (AbstractWidget w : mWm.getEnabledWidgets()) {
			// Every enabled widget has a spec at this point, since the first loop added any that
			// were missing.
			LayoutSpec ls = mLayoutSpecs.get(w);
			if (w instanceof DateWidget) {
				((DateWidget)w).setLines(ls.lineNum);
			}
			w.setSize(ls.size);
			w.setPosition(ls.x, ls.y);
		}
	}

	@Override
	public Rect getWidgetsBounds() {
		// This is never known in this mode.
		//  Use default bounds from a pre-defined layout.
		return mDefaultPattern.getWidgetsBounds();
	}
	
	@Override
	public String getPrefKey() {
		return mContext.getString(R.string.wp_absolute);
	}
	
	public void saveState() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext.getApplicationContext());
		Editor ed = prefs.edit();
		Set<AbstractWidget> widgets = mLayoutSpecs.keySet();
		for (AbstractWidget w : widgets) {
			LayoutSpec ls = mLayoutSpecs.get(w);
			// unsaved is never cleared here, so each call rewrites every entry ever marked; keys
			// are the widget id plus a suffix, so id "abc" gives "abc.posX".
			if (ls.unsaved) {
				String wId = w.getPersistance().getWidgetId();
				ed.putInt(wId + KEY_POS_X, ls.x)
						.putInt(wId + KEY_POS_Y, ls.y)
						.putFloat(wId + KEY_SIZE, ls.size);
				if (ls.lineNum >= 0) {
					ed.putInt(wId + KEY_LINES, ls.lineNum);
				}
			}
		}
		ed.apply();
	}

	public void onWidgetMove(AbstractWidget w) {
		// Expects a spec for w, which layoutWidgets creates for each enabled widget; size and line
		// count keep their earlier values.
		LayoutSpec ls = mLayoutSpecs.get(w);
		// Too frequent for the preferences. Keep in memory only
		ls.x = w.getX();
		ls.y = w.getY();
		ls.unsaved = true;
	}
	
	private class LayoutSpec {
		private int x = -1, y = -1;
		private float size = -1;
		private boolean unsaved = false;
		private int lineNum = -1;

		public LayoutSpec(int x, int y, float size) {
			this.x = x;
			this.y = y;
			this.size = size;
		}
	}

}
