/*
 * Draws the pull-to-refresh header shown in the gap above a pulled list. It holds three labels and
 * a state. updateForPull turns the pull distance into an arrow angle and picks the pull-down or
 * release label. ListChild calls layout on resize, drawRefresh each frame the gap is open, and
 * showLoading, showPullDown and isReadyToRelease around a gesture.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

public class RefreshScroll {
    public enum RefreshText {LOADING, PULL_DOWN, RELEASE}
    public interface RefreshListener {
        void refresh();
    }
    
    private int mHeight;
    private int mWidth;
    private Context mContext;
    private Drawable background;
    private TextView pullDownLabel;
    private TextView loadingLabel;
    private TextView releaseLabel;
    private TextView currentLabel;
    private int textWidth;
    private int textHeight;
    private int textOffsetX;
    private RefreshText refreshText = RefreshText.PULL_DOWN;
    private final float pullRatio = 1.5f;
    private int rotationAngle = 0;
    /**
     * Angle saved at the last pull, so updateRotation during loading spins on from where the pull
     * left the arrow.
     */
    private int lastRotation = 0;
    /**
     * Half the label height, which is the center of the square arrow bounds set in layout.
     */
    private int rotationPivot = 0;
    private Drawable arrowDrawable;
    
    public RefreshScroll(Context context) {
        mContext = context;
        background = context.getResources().getDrawable(R.drawable.refresh_bkg);
        arrowDrawable = context.getResources().getDrawable(R.drawable.default_ptr_rotate);
        pullDownLabel = (TextView) View.inflate(mContext, R.layout.refresh_title, null);
        releaseLabel = (TextView) View.inflate(mContext, R.layout.refresh_title, null);
        releaseLabel.setText(R.string.pull_to_refresh_from_bottom_release_label);
        loadingLabel = (TextView) View.inflate(mContext, R.layout.refresh_title, null);
        loadingLabel.setText(R.string.pull_to_refresh_from_bottom_refreshing_label);
        currentLabel = pullDownLabel;
    }
    public void updateRotation(int rotation) {
        // For example, 90 saved from the pull plus 45 from the loading animator draws the arrow at
        // 135 degrees.
        rotationAngle = lastRotation + rotation;
    }

    public void showLoading() {
        refreshText = RefreshText.LOADING;
        currentLabel = loadingLabel;
    }
    
    public void showPullDown() {
        refreshText = RefreshText.PULL_DOWN;
        currentLabel = pullDownLabel;
    }


    public void layout(int width, int height) {
        // Measuring is skipped when the size is unchanged.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            measureLabel(releaseLabel);
            measureLabel(pullDownLabel);
            measureLabel(loadingLabel);
            textHeight = pullDownLabel.getHeight();
            textWidth = pullDownLabel.getWidth();
            // The arrow is sized to the label's height, so it stays in line with the text.
            rotationPivot = (textHeight)/2;
            background.setBounds(0, 0, mWidth, mHeight);
            arrowDrawable.setBounds(0,0,textHeight, textHeight);
            textOffsetX = (mWidth - textWidth)/2;
         
        }
    }
     

    private void measureLabel(TextView label) {
        // The labels are not attached to a window, so they are measured unbounded and laid out by
        // hand here before they can be drawn.
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
    }
    public void drawRefresh(Canvas canvas, int leadingGap) {
        canvas.save();
        // The clip keeps the background and the labels inside the pulled gap, even though the
        // background bounds cover the full height.
        canvas.clipRect(0, 0, mWidth, leadingGap);
     	background.draw(canvas);
        updateForPull(leadingGap);
        // Indents by one label height and centers the label row vertically in the gap.
        canvas.translate(textHeight, (leadingGap - textHeight)/2);
        
        canvas.save();
        // Rotates counterclockwise about the arrow's own center.
        canvas.rotate(-rotationAngle, rotationPivot, rotationPivot);
        arrowDrawable.draw(canvas);
        canvas.restore();

        canvas.translate(textOffsetX, 0);
        currentLabel.draw(canvas);
        canvas.restore();
    }

    public int getHeight() {
        // A 40 px label gives 60, which ListChild uses as the loading animator's base.
        return (int)(currentLabel.getHeight() * pullRatio);
    }
    public boolean isReadyToRelease() {
        return refreshText == RefreshText.RELEASE;
    }    
    public void updateForPull(int pullOffset) {
        // Pulling does not change the loading state; it resumes once the gap drops to 1 px or
        // less.
        if (refreshText == RefreshText.LOADING && pullOffset > 1) {
            return;
        }
        // The angle grows 90 degrees per arrow width of pull: with a 48 px arrow, a 96 px pull
        // gives 180.
        rotationAngle = (int)((pullOffset *1.0f/ arrowDrawable.getIntrinsicWidth())*90);
        lastRotation = rotationAngle;
        // With a 48 px arrow, a pull of 72 px or more switches to the release label.
        RefreshText newText = pullOffset < arrowDrawable.getIntrinsicWidth() * pullRatio ? RefreshText.PULL_DOWN : RefreshText.RELEASE; 
        if (refreshText != newText) {
            refreshText = newText;
            switch (refreshText) {
            case LOADING:
                currentLabel = loadingLabel;
                break;
            case PULL_DOWN:
                currentLabel = pullDownLabel;
                break;
            case RELEASE:
                currentLabel = releaseLabel;
                break;
            }
        }
    }

}
