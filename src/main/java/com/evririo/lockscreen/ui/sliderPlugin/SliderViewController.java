/*
 * Contract for an object that can add a view to a ViewGroup, with layout params and a scroll flag,
 * and can remove itself from one.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public interface SliderViewController
{
	public Context getContext();
	public void removeFromContainer(ViewGroup container);
	public void addToContainer(ViewGroup container, RelativeLayout.LayoutParams params, View view, boolean bScrollTo);

}
