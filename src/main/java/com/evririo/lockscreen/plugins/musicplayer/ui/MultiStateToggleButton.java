/*
 * An ImageButton that shows one drawable per state and switches among them by index. The images
 * come either from an array resource, whose id is read from the first attribute of the
 * MultiStateToggleButton styleable, or straight from the constructor array. advanceState steps
 * through the images in a loop. setState jumps to a given index, which must lie in 0..stateCount-1
 * because it indexes the image array directly.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.evririo.lockscreen.go.R;

public class MultiStateToggleButton extends ImageButton{

    /**
     * Index of the current image in stateImages. It starts at 0, the image that initialize shows.
     */
    private int state      = 0;
    private int stateCount;
    private Drawable[] stateImages;

    public MultiStateToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStates( context, attrs);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStates( context, attrs);
    }

    public MultiStateToggleButton(Context context, Drawable[] stateImages) {
        super(context);
        this.stateImages = stateImages;
        initialize();
    }


    private void loadStates(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiStateToggleButton);
        // Index 0 is the first attribute declared in the styleable. The value is -1 when the
        // attribute is absent from the XML.
        final int resourceId = a.getResourceId(0, -1);
        a.recycle();
        // The resource must be an array whose items are drawable ids listed in state order. Item i
        // becomes the image for state i.
        final TypedArray array = getResources().obtainTypedArray(resourceId);
        final int size = array.length();
        stateImages = new Drawable[size];
        for (int i = 0; i < size; i++)
            stateImages[i] = context.getDrawable(array.getResourceId(i, -1));
        array.recycle();
        initialize();
    }

    private void initialize()
    {
        // The array needs at least one image, because index 0 is shown straight away.
        stateCount = stateImages.length;
        setImageDrawable(stateImages[0]);
    }

    public void setState(int state)
    {
        this.state = state;
        updateImage();
    }

    public void advanceState()
    {
        state++;
        // Wraps past the last image. With 3 images, state 2 becomes 3 and then 0.
        state %= stateCount;
        updateImage();
    }

    public int getState(){
        return state;
    }

    private void updateImage()
    {
        setImageDrawable(stateImages[state]);
    }
}
