/*
 * Draws a drawable as a scene child and turns a press that starts and ends inside its bounds into
 * a click reported to a listener. onMeasure sizes the icon and sets its drawable bounds at the
 * origin, onLayout copies those bounds into mBounds, and setPosition moves mBounds to the child's
 * translation. Because onLayout overwrites mBounds, whichever of onLayout and setPosition runs
 * last decides where mBounds sits. onTouch tests child-local coordinates against mBounds.
 */
package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.evririo.lockscreen.ui.child.SceneChild;
import com.crashlytics.android.Crashlytics;

public class ClickableIconChild extends SceneChild{


	/**
	 * Side in pixels used for both width and height when intrinsic sizing is off; it is public and
	 * non-final, so changing it affects every instance measured afterwards.
	 */
	public static int DEFAULT_SIZE = 48;

    protected Drawable mIcon;
    private boolean useIntrinsicSize;
    protected Rect mBounds=new Rect();
	/**
	 * True between an ACTION_DOWN inside the bounds and the next up, cancel or move outside; while
	 * it is false, every event other than ACTION_DOWN is ignored.
	 */
	boolean pressed = false;

	public ClickableIconChild(Context context, Drawable drawable, boolean useIntrinsicSize, int index){
        super(context, index);
        mIcon = drawable;
        this.useIntrinsicSize = useIntrinsicSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIcon != null) {
            mIcon.setAlpha(mOpacity);
            mIcon.draw(canvas);
        }
    }

    @Override
    public void onMeasure(int width, int height) {
        // Without intrinsic sizing the icon is forced square at DEFAULT_SIZE, e.g. 48x48 whatever
        // the drawable's own size; with intrinsic sizing and no icon, the previous width and
        // height are kept.
        if (!useIntrinsicSize) {
            mHeight= DEFAULT_SIZE;
            mWidth=mHeight;
        } else if (mIcon != null) {
            mHeight = mIcon.getIntrinsicHeight();
            mWidth = mIcon.getIntrinsicWidth();
        }
        if (mIcon != null) {
            mIcon.setBounds(0, 0, mWidth, mHeight);
        }
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public void setPosition(int transX, int transY) {
        super.setPosition(transX, transY);
        // Only moves mBounds' top-left corner; its size stays what onLayout copied.
        mBounds.offsetTo(transX, transY);
    }

    @Override
    public void onLayout() {
        super.onLayout();
        if (mIcon != null) {
            // Replaces mBounds with the drawable's bounds, which onMeasure placed at (0,0),
            // discarding any offset that setPosition applied earlier.
            mIcon.copyBounds(mBounds);
        } else {
            Crashlytics.log("mIcon is null");
        }
    }

	@Override
	public boolean onTouch(MotionEvent e) {
		boolean handled = false;
		// Converts to child-local coordinates by removing the child's translation, e.g. a touch at
		// (130,70) with translation (100,50) gives (30,20).
		int x=(int)(e.getX()-transX);
		int y=(int)(e.getY()-transY);

		// Moves, ups and cancels only matter once a press has begun here.
		if (pressed == false && e.getAction() != MotionEvent.ACTION_DOWN)
		    return handled;
		// Leaving the bounds drops the press without a click, so a later ACTION_UP does nothing;
		// an ACTION_DOWN outside is likewise not handled.
		if (!mBounds.contains(x,y)) {
			pressed=false;

            return handled;
		}

		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed=true;
				break;
			// Releasing inside the bounds ends the press and fires onClick; a cancel only ends it.
			case MotionEvent.ACTION_UP:
				pressed=false;
                onClick();
				break;
			case MotionEvent.ACTION_CANCEL:
				pressed=false;
				break;
		}

        // Any event reaching here is inside the bounds and counts as handled, including
        // ACTION_MOVE, which leaves pressed unchanged.
        handled = true;
		return handled;
	}

    private void onClick(){
        if (clickListener != null) {
            clickListener.onChildClicked(this);
        }
    }

    private ClickListener clickListener;


}
