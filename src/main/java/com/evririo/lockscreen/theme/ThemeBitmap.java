package com.evririo.lockscreen.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.base.Preconditions;

/**
 * Pairs a bitmap drawable with whether it was tinted. The Resources argument of the constructor is
 * not kept.
 */
public class ThemeBitmap {
	private final BitmapDrawable drawable;
	private boolean tinted=false;

	public ThemeBitmap(BitmapDrawable _drawable, Resources r, boolean _tinted){
		drawable=_drawable;
		tinted = _tinted;
	}

	public static ThemeBitmap create(Bitmap bitmap, Resources r,
			boolean tinted)
	{
		// Both arguments must be non-null, or NullPointerException is thrown.
		Preconditions.checkNotNull(bitmap);
		Preconditions.checkNotNull(r);

		BitmapDrawable drawable=new BitmapDrawable(r, bitmap);

		return new ThemeBitmap(drawable, r, tinted);
	}

	/**
	 * @return the wrapped bitmap drawable
	 */
	public BitmapDrawable getDrawable(){
		return drawable;
	}

	/**
	 * Specifies whether this bitmap was tinted or not.
	 * @return <code>true</code> if bitmap was tinted, <code>false</code> otherwise
	 */
	public boolean isTinted() {
		return tinted;
	}
}
