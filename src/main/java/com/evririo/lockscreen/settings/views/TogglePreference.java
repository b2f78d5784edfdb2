/*
 * A CheckBoxPreference whose default style is taken from the theme attribute
 * preferenceToggleStyle, so the theme decides how the toggle looks.
 */
package com.evririo.lockscreen.settings.views;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.evririo.lockscreen.go.R;

class TogglePreference extends CheckBoxPreference {

	public TogglePreference(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.preferenceToggleStyle);
	}
}
