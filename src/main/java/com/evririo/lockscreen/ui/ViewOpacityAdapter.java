/*
 * Applies opacity values from 0 to 255 to a View's alpha as 0..1, so 128 becomes about 0.5; values
 * outside that range are ignored and leave the current alpha unchanged.
 */
package com.evririo.lockscreen.ui;

import android.support.annotation.NonNull;
import android.view.View;

public class ViewOpacityAdapter implements OpacityListener {

	private View mView ;

    public ViewOpacityAdapter(@NonNull View view) {
		this.mView = view;
	}

	@Override
	public void setOpacity(int opacity) {
        if(mView!=null){
            if(opacity>=0 && opacity<=255) {
                mView.setAlpha(opacity/255f);
            }
        }
	}

}
