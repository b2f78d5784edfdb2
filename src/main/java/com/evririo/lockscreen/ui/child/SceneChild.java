package com.evririo.lockscreen.ui.child;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.evririo.lockscreen.VibrationManager;
import com.evririo.lockscreen.ui.OpacityListener;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

import java.util.ArrayList;

/**
 * represents Drawable object rendered on the surface
 * implements rendering transformations
 */
public abstract class SceneChild implements OpacityListener, TouchHandler {

    static final String TAG = SceneChild.class.getSimpleName();

    private boolean mSelected;

    protected ActionListener mActionListener;
    protected boolean DEBUG = false;

    /**
     * Bit for setFlags and clearFlags.
     */
    public static final int FLAG_DISABLE_REMESURING = 1;

    private int mID = 0;

    protected boolean mVisible = true;
    protected int mHeight, mWidth;

    private Point mPoint = new Point();
    private Point mPivotPoint = new Point();

    protected float transX = 0;
    protected float transY = 0;

    private float mRotationAngle = 0f;
    protected float mScaleX = 1f, mScaleY = 1f;

    protected int mOpacity = 255;

    /**
     * Child nodes, laid out before this one and searched by findChildById.
     */
    protected ArrayList<SceneChild> mChilds = new ArrayList<>(5);

    protected int mFlags = 0;

    protected final Context mContext;

    /**
     * when this child was selected
     */
    public static final long VIBRATION_DURATION = 30;

    /**
     * user input listener
     */
    public interface ActionListener {

        /**
         * user started selecting
         * @param self
         */
        void onSelected(SceneChild self);

        /**
         * user finished selecting
         * @param self
         */
        void onDeselected(SceneChild self);

        /**
         * user completed input
         * @param self
         */
        void onTap(SceneChild self);

    }

    public SceneChild(Context context, int id) {
        this.mContext = context;
        mID = id;
    }

    /**
     * lays out the children first, then
     * calls onLayout after onMeasure
     *
     * @param maxWidth
     * @param maxHeight
     */
    @SuppressLint("WrongCall")
	public void layout(int maxWidth, int maxHeight) {
        // Children are laid out first. Then onMeasure sets this child's size before onLayout reads
        // it.
        for (SceneChild c : mChilds) {
            c.layout(maxWidth, maxHeight);
        }
        onMeasure(maxWidth, maxHeight);
        onLayout();
    }

    /**
     *
     * @param flags
     */
    public int setFlags(int flags) {
        // Only ORs bits in and never clears them. Returns the combined flags.
        mFlags |= flags;
        return mFlags;
    }

    /**
     * clear flaaags
     * @param flags
     */
    public int clearFlags(int flags) {
        // Clears only the given bits and keeps the rest.
        mFlags &= ~flags;
        return mFlags;
    }

    /**
     * subclass can implement internal layout while not messing itself with layout informing
     */
    public void onLayout() {
        // Centres the child on its position. A 100×40 child gets offset (-50, -20). Integer
        // division drops odd halves.
        setOffset(-mWidth / 2, -mHeight / 2);
    }

    /**
     * visible
     * @return
     */
    public final boolean isVisible() {
        return mVisible;
    }

    /**
     * determines measurement and position
     * @param dx
     * @param dy
     */
    protected void setOffset(float dx, float dy) {
        transX = dx;
        transY = dy;
    }

    /**
     * set user action listener
     * @param listener
     */
    public void setOnActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    /**
     * set position on the surface
     *
     * @param x
     * @param y
     */
    public void setPosition(int x, int y) {
        mPoint.set(x, y);
    }

    /**
     * rotate it
     *
     * @param degrees
     */
    public void setRotation(float degrees) {
        mRotationAngle = degrees;
    }

    /**
     * scale it
     *
     * @param sx
     * @param sy
     */
    public void setScale(float sx, float sy) {
        mScaleX = sx;
        mScaleY = sy;
    }

    /* (non-Javadoc)
     * @see com.evririo.lockscreen.ui.OpacityListener#setOpacity(int)
     *
     * set opacity to [0-255] range, 255 means not transparent at all
     */
    @Override
    public void setOpacity(int opacity) {
        // No clamping. Callers keep the value within 0-255.
        mOpacity = opacity;
    }

    /**
     * X
     * @return
     */
    public int getX() {
        return mPoint.x;
    }

    /**
     * Y
     * @return
     */
    public int getY() {
        return mPoint.y;
    }

    /**
     * taken during layout
     * @return
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * taken during layout
     * @return
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * subclass must implement this
     */
    public abstract void onMeasure(int w, int h);

    /**
     * draws this child with its position, rotation, scale and offset applied
     */
    @SuppressLint("WrongCall")
    public synchronized boolean draw(Canvas canvas) {
        // Invisible children draw nothing and report not animated, so they never request another
        // frame.
        if (mVisible) {
            // keep save/restore balance

            canvas.save();
            // Transform order: move to position, rotate and scale about the pivot relative to that
            // position, then apply the layout offset. Every save is matched by a restore.
            canvas.translate(mPoint.x, mPoint.y);

            // Identity rotation and scale are skipped.
            if (mRotationAngle != 0f) {
                canvas.rotate(mRotationAngle, mPivotPoint.x, mPivotPoint.y);
            }
            if (mScaleX != 1f || mScaleY != 1f) {
                canvas.scale(mScaleX, mScaleY, mPivotPoint.x, mPivotPoint.y);
            }
            canvas.translate(transX, transY);
            this.onDraw(canvas);
            canvas.restore();

            if (DEBUG) {
                // Debug overlay: a red dot at the position and translucent blue bounds at the
                // offset.
                canvas.save();
                int x = mPoint.x;
                int y = mPoint.y;
                canvas.rotate(mRotationAngle, x, y);
                canvas.scale(mScaleX, mScaleY, x, y);

                // pivot point
                mDebugPaint.setColor(Color.RED);
                canvas.drawCircle(x, y, 3, mDebugPaint);

                // bounds
                x += transX;
                y += transY;

                mDebugPaint.setColor(Color.argb(70, 0, 0, 255));
                canvas.drawRect(x, y, x + mWidth, y + mHeight, mDebugPaint);

                canvas.restore();
            }

            // Tells the caller whether another frame is needed.
            return isAnimated();
        }

        return false;
    }

    /**
     * Shared by all children. Its colour is reset before each debug shape.
     */
    static final Paint mDebugPaint = new Paint();
    static {
        mDebugPaint.setColor(Color.RED);
        mDebugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public abstract void onDraw(Canvas canvas);

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {

        // Listeners hear only real changes. Selecting vibrates before onSelected, and deselecting
        // does not vibrate.
        if (selected != mSelected) {
            mSelected = selected;
            if (mSelected) {
                VibrationManager.getInstance().vibrate(VIBRATION_DURATION);

                if (mActionListener != null) {
                    mActionListener.onSelected(this);
                }
            }
            else if (mActionListener != null) {
                mActionListener.onDeselected(this);
            }
        }

    }

    /**
     * @param visible
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * while animation render flag must be set on SurfaceView
     *
     * @return if it's animated return true
     * otherwise return false
     */
    public abstract boolean isAnimated();

    /**
     * Call this to stop animation immediately
     *
     */
    public void finishAnimation() {
    }

    /* (non-Javadoc)
     * @see com.evririo.lockscreen.ui.touchHandling.TouchHandler#onTouch(android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        // By default touches are not consumed.
        return false;
    }

    /* (non-Javadoc)
     * @see com.evririo.lockscreen.ui.touchHandling.TouchHandler#cancel()
     */
    @Override
    public void cancel() {

    }

    /**
     * @return the id
     */
    public int getId() {
        return mID;
    }

    /**
     * finds this child or a descendant with the given id
     * @param id the id to look for
     */
    public SceneChild findChildById(int id) {
        SceneChild result = null;

        // Depth-first search that checks this node first and returns the first match, or null.
        if (getId() == id) {
            result = this;
        } else {
            for (SceneChild child : mChilds) {
                result = child.findChildById(id);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return mContext;
    }

    // Transient Property

    /**
     * subclass can set tag if needed
     */
    private Object mTag;

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * set pivot point
     *
     * @param x
     * @param y
     */
    public void setPivot(int x, int y) {
        // Pivot coordinates are relative to the position set by setPosition.
        mPivotPoint.x = x;
        mPivotPoint.y = y;
    }

    public void setId(int id) {
        mID = id;
    }

    /**
     * how many children in case of hierarchy tree
     * @return
     */
    public int getChildCount() {
        // Counts direct children only.
        return mChilds.size();
    }

}
