/*
 * Draws one notification view as a scene child over the slider panel, places it with
 * OverlayPositioner and forwards touches to that view when it is a TouchHandler. setNotification
 * measures and lays out the view, then animates it in at once if already visible, shows it if the
 * lock screen is up and the panel is idle, or else posts a 3 second timeout that reports the
 * notification as missed unless show or clearNotification cancels it. The panel drives show and
 * hide through its drag listener and through visibility changes that are posted to a main-looper
 * handler. show plays the template's primary effect and hide its secondary effect before hiding,
 * onShown is reported only when the session change detector sees a change, and refreshSliderPanel
 * follows each state change so the panel redraws.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.animation.NotificationAnimation;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.ui.OverlayImage;
import com.evririo.lockscreen.ui.OverlayPositioner;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;
import com.evririo.lockscreen.utils.session.SessionChangeDetector;
import com.evririo.lockscreen.utils.session.SessionObserver;
import com.evririo.lockscreen.utils.session.SessionProvider;

import java.lang.ref.WeakReference;

/**
 * As a Handler.Callback it processes its own messages on the main looper; only message code 1,
 * carrying visibility, is handled.
 */
public class NotificationSliderChild extends SceneChild implements Handler.Callback {

    private NotificationAnimation animator;
    private AbsNotification notification;
    /**
     * Weak reference to the slider child of the notification's target starter, refreshed in
     * onLayout and in getSliderChildRef.
     */
    private WeakReference<SliderChild> sliderChild;
    /**
     * Subtracted from the height of template A views when centring them vertically in onLayout.
     */
    private float closeButtonMargin;
    private final Handler mHandler;
    private final SessionObserver displayPolicy;

    /**
     * Posted only by setNotification while not visible; show and clearNotification remove it, so
     * the missed report fires only if neither runs within 3 seconds.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() {
            if(notification != null) {
                notification.reportMissed();
            }
        }
    };

    private SliderPanel.DragListener sliderStateListener = new SliderPanel.DragListener() {
        @Override
        public void onStart() {
            hide();
        }

        @Override
        public void onEnd() {
            show();
        }
    };

    private SliderPanel.VisibilityListener visibilityListener = new SliderPanel.VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean isVisible) {
            // Going through the handler runs show or hide on the main thread whatever thread
            // reports the change; code 1 with a Boolean payload matches handleMessage.
            Message m = mHandler.obtainMessage(1, Boolean.valueOf(isVisible));
            mHandler.sendMessage(m);
        }
    };

    private SliderPanel sliderPanel;

    public NotificationSliderChild(Context context, int index, SliderPanel sliderPanel,
            SessionProvider sessionProvider) {
        super(context, index);
        //sends arg to prevent close button from going outside boundaries of the notification
        closeButtonMargin = Math.abs(context.getResources().getDimension(R.dimen.layout_a_close_btn_margin_top));
        this.sliderPanel = sliderPanel;
        // Starts hidden, so nothing is drawn or touched until show runs or setNotification finds
        // the child visible.
        setVisible(false);

        mHandler = new Handler(Looper.getMainLooper(), this);
        // Checked in maybeNotifyShown to decide whether this display counts as a new showing.
        displayPolicy = new SessionChangeDetector(sessionProvider);
    }


    /**
     * Stores the parent's width and height
     *
     */
    @Override
    public void onMeasure(int parentWidth, int parentHeight) {
        // Only the size is kept; positions are computed later in onLayout.
        mWidth = parentWidth;
        mHeight = parentHeight;
    }

    @Override
    public void onLayout() {
        // Nothing is placed until both a positive size and a notification exist.
        if (mWidth > 0 && mHeight > 0 && notification != null) {
            // do layout specific to slider
            View notificationView = notification.getView();
            int[] pos = OverlayPositioner.getInstance().calculatePosition(notification.getPosition(),
                    notificationView.getWidth(), notificationView.getHeight(), notification.getTargetStarter());
            // pos[2] and pos[3] are treated as the centre point: with pos[2] = 300 and a width of
            // 200, the left edge goes to 100.
            notificationView.setX(pos[2] - notificationView.getWidth()/2); // this can go off edge of the screen
            notificationView.setY(pos[3] - notificationView.getHeight()/2);
            if (notification.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER && notification.getTargetStarter() != null) {
                SliderChild sliderChild = sliderPanel.findChildByPluginId(notification.getTargetStarter());
                this.sliderChild = new WeakReference<>(sliderChild);
                if (notification.getTemplate() == TemplateBuilder.Template.TEMPLATE_A) {
                    // Centres a reduced height: with a height of 120 and a margin of 10, y is 110
                    // and the top goes to pos[3] - 55, 5 pixels lower than plain centring.
                    int y = (int) (notificationView.getHeight() - closeButtonMargin);
                    notificationView.setY(pos[3] - y / 2);
                } else if (notification.getTemplate() == TemplateBuilder.Template.TEMPLATE_D && sliderChild != null) {
                        // The template builder may resize the view next to the starter; the view
                        // is measured again only when it reports a change, and otherwise keeps the
                        // Y set above.
                        boolean isChanged = notification.getTemplateBuilder().updateForSlider(notificationView, pos,
                                                                                              sliderChild, sliderPanel);
                        if (isChanged) {
                            measureView(notificationView);
                        }
                 }
                else {
                    notificationView.setY(pos[3] - notificationView.getHeight()/2);
                }
            } else {
                notificationView.setY(pos[3] - notificationView.getHeight()/2);
            }
            // The width may have changed during the re-measure, so X is centred again.
            notificationView.setX(pos[2] - notificationView.getWidth()/2); // re-adjusting after a possible re-measure
        }
    }

    /**
     * Looks up the slider child of the notification's target starter and refreshes the reference to it.
     * @return the refreshed reference
     */
    public WeakReference<SliderChild> getSliderChildRef() {
        // Requires a notification; called with none, getTargetStarter is dereferenced on null.
        SliderChild sliderChild = sliderPanel.findChildByPluginId(notification.getTargetStarter());
        this.sliderChild = new WeakReference<>(sliderChild);
        return this.sliderChild;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (notification == null || !mVisible) {
            return;
        }

        float offsetX = notification.getView().getX();
        float offsetY = getViewOffsetY();
        // Saving and restoring keeps the translate from affecting what the panel draws next; while
        // an animation runs, the animator draws in place of the view.
        int savedCount = canvas.save();
        if (animator != null && animator.isRunning()) {
            animator.onDraw(canvas);
            canvas.restoreToCount(savedCount);
        } else {
            canvas.translate(offsetX, offsetY);
            notification.getView().draw(canvas);
            canvas.restoreToCount(savedCount);
        }
    }

    private float getViewOffsetY() {
        float returnY = notification.getView().getY();
        if(notification.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER && notification.getTargetStarter() != null) {
            // Views tied to a starter on the right of the drawer follow the panel's scroll, and
            // drawing, hit testing and touch offsets all use this same value.
            returnY += sliderPanel.getScrollOffset();
        }
        return returnY;
    }

    @Override
    public boolean isAnimated() {
        return animator == null ? false : animator.isRunning();
    }

    @Override
    public boolean onTouch(MotionEvent event) {

        if (notification == null || !isVisible()) {
            return false;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        View childView = notification.getView();
        if(childView instanceof TouchHandler){
            TouchHandler touchable = (TouchHandler) childView;
            float offsetX = childView.getX();
            float offsetY = getViewOffsetY();

            if (isTouchInsideView(event)) {
                // need to adjust x and y based on layout and offset
                MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                        eventX - offsetX, eventY - offsetY, event.getMetaState());

                // The copy is in the view's own coordinates: a touch at (250, 400) on a view at
                // (200, 300) arrives as (50, 100); the copy is recycled right after use.
                boolean isSuccess = touchable.onTouch(newEvent);
                newEvent.recycle();

                //make sure down events get forwarded in order to follow through in mainView as well
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A down event inside the view is always claimed, whatever the view returned.
                    isSuccess = true;
                }
                return isSuccess;
            } else {

                /* If event is UP/CANCEL action, explicitly stopping animation of the template,
                 * as when we're in touch mode, with UP action animation stops, and after moving scroll
                 * if you are "not on" the card anymore, and release, the event goes to the scroll view
                 */
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    touchable.cancel();
                }
            }
        }
        return false;
    }

   public boolean isTouchInsideView(MotionEvent event){
       if(notification != null && notification.getView() instanceof TouchHandler){
           float eventX = event.getX();
           float eventY = event.getY();
           float startX = notification.getView().getX();
           float startY = getViewOffsetY();
           float endX = startX + notification.getView().getWidth();
           float endY = startY + notification.getView().getHeight();

           // Edges count as inside, so a touch exactly at the right or bottom edge still hits.
           if (eventX >= startX && eventX <= endX && eventY >= startY && eventY <= endY) {
               return true;
           }
       }
       return false;
   }

    public void onPause() {
        if (animator != null && animator.isRunning()) {
            animator.stop();
        }
        // Pausing hides at once without the secondary effect, after stopping any running
        // animation.
        setVisible(false);
        LockerActivity.refreshSliderPanel();
    }

    public void show() {
        setVisible(true);
        // Showing cancels the pending missed report from setNotification.
        mHandler.removeCallbacks(timeoutRunnable);

        if (notification != null) {
            if(notification.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER) {
                // The starter this view sits next to may have moved, so the position is computed
                // again before showing.
                relayout();
            }

            maybeNotifyShown();

            // make sure we check again if notification is still there after relayout
            if (notification != null) {
                // A new primary effect is picked on every show and started only when the animation
                // setting is on.
                animator = notification.getTemplateBuilder().pickPrimaryEffect(notification);
                // animation can be null here if pickPrimaryEffect returns null
                if (animator != null && isAnimationEnabled()) {
                    animator.attachToSlider(sliderPanel);
                    animator.start();
                }
                LockerActivity.refreshSliderPanel();
            }
        }
    }

    private void maybeNotifyShown() {
        if (displayPolicy.hasChanged()) {
            notification.onShown();
        }
    }

    public void hide() {
        if(notification == null) {
            setVisible(false);
        } else {
            // With an effect and animations on, the child stays visible for the 200 ms effect and
            // is hidden only in onAnimationEnd.
            animator = notification.getTemplateBuilder().pickSecondaryEffect(notification);
            // animation can be null here if pickSecondaryEffect returns null
            if (animator != null && isAnimationEnabled()) {
                animator.attachToSlider(sliderPanel);
                animator.setDuration(200);
                animator.setAnimationListener(new NotificationAnimation.AnimationListener() {
                    @Override
                    public void onAnimationStart() {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd() {
                        setVisible(false);
                    }
                });
                animator.start();
            } else {
                // Without an effect, or with animations off, the child is hidden at once.
                setVisible(false);
            }

            LockerActivity.refreshSliderPanel();
        }
    }

    /**
     * Calculates layout for this scene if width and height have been setup
     */
    public void relayout() {
        layout(mWidth, mHeight);
    }

    public void setNotification(@NonNull AbsNotification session) {
        // The view is measured and laid out before relayout so onLayout can centre it by its real
        // size.
        measureView(session.getView());
        notification = session;
        notification.setContainer(this);
        relayout();

        if (isVisible()) {
            // ui is on the screen - start animation immediately
            animator = notification.getTemplateBuilder().pickPrimaryEffect(notification);
            // animation can be null here if pickPrimaryEffect returns null
            if (animator != null && isAnimationEnabled()) {
                animator.attachToSlider(sliderPanel);
                animator.start();
            }
            // Already on screen, so this counts as a showing, still filtered by the session change
            // detector.
            maybeNotifyShown();
        } else if (LockerActivity.isShowing() && !sliderPanel.isActive()) {
            // The lock screen shows: no later visibility change of the starters may come.
            show();
        } else {
            // The child is neither visible nor about to be shown, so the notification is reported
            // missed after 3000 ms unless it appears first.
            mHandler.postDelayed(timeoutRunnable, 3000);
        }
        LockerActivity.refreshSliderPanel();
    }

    private void measureView(View view) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Each dimension stays UNSPECIFIED unless the layout params give a positive size;
        // MATCH_PARENT and WRAP_CONTENT are negative, so they stay UNSPECIFIED, while a width of
        // 300 becomes EXACTLY 300.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (lp != null) {
            if (lp.width > 0) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
            }
            if (lp.height > 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
            }
        }
        view.measure(widthSpec, heightSpec);
        // Laid out at the origin; its on-screen place comes only from the setX and setY calls in
        // onLayout.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public void clearNotification() {
        // Removing the timeout stops a cleared notification from being reported as missed later.
        mHandler.removeCallbacks(timeoutRunnable);
        notification = null;
        if (animator != null && animator.isRunning()) {
            animator.stop();
        }
        LockerActivity.refreshSliderPanel();
    }

    public NotificationSession getNotification() {
        return notification;
    }

    public SliderPanel.DragListener getSliderListener() {
        return sliderStateListener;
    }

    public SliderPanel.VisibilityListener getVisibilityListener() {
        return visibilityListener;
    }

    public SliderPanel getSliderPanel() {
        return sliderPanel;
    }

    public boolean isAnimationEnabled() {
        // The setting is read on each call, so a change applies to the next effect.
        return Application.getInstance().getSettings().notificationSettings.animateNotifications.get().booleanValue();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
        case 1:
            boolean isVisible = (Boolean)msg.obj;
            if (isVisible) {
                show();
            } else {
                hide();
            }
            // Only code 1 is reported as handled; any other code returns false.
            result = true;
        }
        return result;
    }

}
