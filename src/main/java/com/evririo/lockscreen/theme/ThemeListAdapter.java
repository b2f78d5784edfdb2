/*
 * Binds a list of Theme items to rows showing each theme's label and icon, plus a radio button
 * checked when the item matches the ThemeManager's current theme. Rows handed back by the list are
 * reused instead of inflated again.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;

import java.util.List;

public class ThemeListAdapter extends ArrayAdapter<Theme> {

	private final ThemeManager themeProvider;

	public ThemeListAdapter(Context context, List<Theme> values, ThemeManager themeProvider) {
		super(context, 0, values);
		this.themeProvider = themeProvider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		if (convertView == null){ // first time construction
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// while leaving it to the list to add the row.
			rowView = inflater.inflate(R.layout.setting_theme_item, parent, false);
		} else {
			rowView = convertView;
		}

        final Theme item = getItem(position);
		final TextView nameView = (TextView)rowView.findViewById(R.id.theme_name_view);
		final ImageView iconView = (ImageView)rowView.findViewById(R.id.theme_icon_view);
		final RadioButton button = (RadioButton)rowView.findViewById(R.id.theme_enable);

        nameView.setText(item.getLabel());
		bindIcon(item, iconView);
		// The current theme is queried on every bind, so the checked state shows the selection as
		// of the last time the row was bound.
		button.setChecked(item.matches(themeProvider.getCurrentTheme()));

		return rowView;
	}

	private void bindIcon(Theme item, ImageView iconView) {
        // The drawable returned now is shown at once; a bitmap that arrives later is delivered to
        // the ImageViewTarget built on this row's image view.
        final Drawable drawable = item.getIcon(new ImageViewTarget(iconView));
	    iconView.setImageDrawable(drawable);
	}
}
