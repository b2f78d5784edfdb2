/*
 * Lays out children in a grid of equal cells, filled row by row from the top left, with touches
 * routed through a TouchDelegate. onMeasure works out the row count from the child and column
 * counts and stores it in rowNumber. onLayout reuses that stored value, so layout depends on a
 * prior measure pass. Clicks go to the gesture detector's click listener.
 */
package com.evririo.lockscreen.ui.viewWithTouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.ui.touchHandling.GestureHost;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;

public class ChildGridLayout extends ViewGroup implements GestureHost<View> {

    /**
     * Columns per row; measure and layout both divide by it, so it must stay above zero.
     */
    private int columnNumber = 3;
    /**
     * Computed in onMeasure and read in onLayout; it is zero until the first measure.
     */
    private int rowNumber = 0;

    /**
     * Floor for rowNumber, so a few children still get cells sized as if the grid had this many
     * rows; for an empty grid it must be at least 1.
     */
    private int minRowNumber = 3;

    private TouchDelegate<ChildGridLayout> touchDelegate;

    public ChildGridLayout(Context context) {
        super(context);
        init();
    }

    public ChildGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return onTouch(ev);
    }

    /**
     * Will initialize controller.
     */
    public void init() {
        touchDelegate = new TouchDelegate<ChildGridLayout>(this);
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        return touchDelegate.onTouch(ev);
    }

    @Override
    public void cancel() {
        touchDelegate.cancel();
    }

    @Override
    public IGestureDetector<View> getGestureController() {
        return touchDelegate.getGestureDetector();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int childCount = getChildCount();
        // Ceiling division: 7 children in 3 columns give 3 rows and 6 give 2, and the result is
        // then raised to minRowNumber.
        rowNumber = childCount % columnNumber == 0 ? childCount / columnNumber : childCount / columnNumber + 1;
        if (rowNumber < minRowNumber) {
            rowNumber = minRowNumber;
        }
        // Each child is measured exactly to one cell, e.g. 300 px wide with 3 columns gives 100
        // px, and 600 px high with 4 rows gives 150 px.
        final int childWidth = MeasureSpec.getSize(widthMeasureSpec) / columnNumber;
        final int childHeight = MeasureSpec.getSize(heightMeasureSpec) / rowNumber;
        measureChildren(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        //get the size of each grid cell
        final int childWidth = (getWidth() - (getPaddingLeft() + getPaddingRight())) / columnNumber;
        // Cells here are sized inside the padding, while the measure pass split the whole spec
        // size.
        final int childHeight = (getHeight() - (getPaddingTop() + getPaddingBottom())) / rowNumber;

        int x = getPaddingLeft();
        int y = getPaddingTop();

        // counter is the column within the current row, and x and y are the next cell's top-left
        // corner.
        for (int i = 0, counter = 0; i < childCount; i++, counter++) {
            View view = getChildAt(i);
            view.layout(x, y, x + childWidth, y + childHeight);
            x = x + childWidth;

            // With 3 columns, children 0 to 2 fill row one; after child 2, x returns to the left
            // padding and y drops one cell, and counter goes to -1 so the loop increment makes it
            // 0.
            if (counter >= columnNumber - 1) {
                counter = -1;
                x = getPaddingLeft();
                y = y + childHeight;
            }
        }
    }

    public int getMinRowNumber() {
        return minRowNumber;
    }

    /**
     * Set minimal number of rows in this layout
     */
    public void setMinRowNumber(int minRowNumber) {
        // Read only in onMeasure, so a change applies at the next measure; nothing here requests
        // one.
        this.minRowNumber = minRowNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        // Takes effect at the next measure and layout; it must not be zero.
        this.columnNumber = columnNumber;
    }

    /**
     * Clicks are delivered by the gesture detector; a null listener passes null through.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        touchDelegate.getGestureDetector().setClickListener(TouchDelegate.wrapClickListener(onClickListener));

    }

}
