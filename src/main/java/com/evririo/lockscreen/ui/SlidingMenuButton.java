/*
 * Scene child that draws the sliding-menu icon and reports taps to a ClickListener. Its size is
 * the icon's intrinsic size, the icon is tinted with the current theme's icon color, and its alpha
 * follows an opacity animation restarted by startAnimation. A tap needs a DOWN and then an UP,
 * both inside the icon's area widened by half its height. The SelectionListener callbacks do
 * nothing.
 */
package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.animation.OpacityAnimator;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

public class SlidingMenuButton extends SceneChild implements SelectionListener {
  private Drawable      icon;
  private boolean       pressed;
  private OpacityAnimator animation;
  private ClickListener listener;
  
  public SlidingMenuButton(Context context, int id) {
    super(context, id);
    pressed = false;
    icon = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_open));
    animation = new OpacityAnimator();
    animation.configure(750L, 255, 0);
  }

  @Override
    public void onSelected() {
    }

  @Override
    public void onDeselected() {
    }

  public void applyThemeColor() {
    int iconColor = Application.getInstance().getThemeManager().getCurrentTheme().getIconsColor();
    PorterDuffColorFilter dark_filter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
    icon.setColorFilter(dark_filter);
  }
  
  @Override
  public void onMeasure(int parentWidth, int parentHeight) {
    int width  = icon.getIntrinsicWidth();
    int height = icon.getIntrinsicHeight();
    icon.setBounds(0, 0, width, height);
    mWidth = width;
    mHeight = height;
  }

  @Override
    public void onLayout() {
  }

  @Override
    public void onDraw(Canvas canvas) {
	  // Alpha changes only while the animation runs, so the icon keeps its last alpha after the
	  // animation ends.
	  if (animation.isRunning()) {
		  int alpha = animation.getValue(SystemClock.uptimeMillis());
		  icon.setAlpha(alpha);
	  }  	  
	  canvas.save();
	  Rect bounds = icon.getBounds();
	  // Right-aligns the icon and centres it vertically within the child's size. After onMeasure
	  // the size equals the icon bounds, so both offsets are zero.
	  canvas.translate(mWidth - bounds.width(),
        (mHeight - bounds.height()) / 2);
	  icon.draw(canvas);
  	canvas.restore();
  }

  @Override
    public boolean isAnimated() {
	  return animation.isRunning();
  }
  
  public void startAnimation() {
    if (!isVisible()) {
      return;
    }
    animation.start(SystemClock.uptimeMillis(), true);
  }
  
  public int getIconWidth() {
    return icon.getBounds().width();
  }

  @Override
  public boolean onTouch(MotionEvent e) {
    boolean consumed = false;
    if (isVisible() && 
        (e.getAction() == MotionEvent.ACTION_DOWN ||
         e.getAction() == MotionEvent.ACTION_UP)){
      // Both gutters are half the icon height: for a 48x48 icon at (1000, 24), x must lie strictly
      // between 976 and 1072 and y strictly between 0 and 96.
      float Xgutter = mHeight / 2;
      float Ygutter = mHeight / 2;
      float x = e.getX();
      float y = e.getY();
      boolean insideX = x > (getX() - Xgutter) && 
                        x < (getX() + mWidth + Xgutter);
      boolean insideY = y > (getY() - Ygutter) &&
                        y < (getY() + mHeight + Ygutter);
      consumed = insideX && insideY;
      // A DOWN inside arms the press. An UP clicks only if it is inside and the press is armed,
      // and any UP disarms, even one outside.
      if (consumed && e.getAction() == MotionEvent.ACTION_DOWN) {
        pressed = true;
      } else if (e.getAction() == MotionEvent.ACTION_UP) {
        if (consumed && pressed && listener != null) {
          listener.onChildClicked(this);
        }
        pressed = false;
      }
    }
    return consumed;
  }

  public void setListener(ClickListener listener) {
    this.listener = listener;
  }
}
