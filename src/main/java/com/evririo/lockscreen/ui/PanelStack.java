package com.evririo.lockscreen.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ui.animation2.TimedValueAnimator;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

import java.util.ArrayList;

/**
 * Handles scrolls between stacks on panels.
 *
 */
public class PanelStack implements TimedValueAnimator.AnimationListener, TouchHandler {
	public static final String TAG = PanelStack.class.getSimpleName();

    /**
     * Static, so each new PanelStack rewrites the duration shared by all instances from the
     * fastAnimation setting at construction time.
     */
    private static long animationDuration = 500;

	/**
	 * Interface for listening to panel changes
	 */
	public interface PanelListener {
		/**
		 * Called when the panel was changed
		 * @param panel the new panel which was currently set.
		 */
		void onPanelChanged(PanelChild panel);
	}

	private PanelListener listener;
	private ArrayList<PanelChild> panels = new ArrayList<PanelChild>(10);
	private int currentIndex = 0;
	private TimedValueAnimator timer;
	private boolean pendingSelect = false;
	public boolean arrowVisible = false;
	private int boundsTop, boundsBottom, boundsRight, boundsLeft;
    private Drawable background;
    boolean selectionEmpty;


    public PanelStack() {
        if(Application.getInstance().getSettings().animationPreferences.fastAnimation.get().booleanValue())
			animationDuration = 300;
		else animationDuration = 500;
        timer = new TimedValueAnimator(animationDuration);
		timer.setListener(this);
		background =  createBackground();
	}

    private Drawable createBackground()
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Application.getInstance().getSettings().colorPreferences.arrowBackgroundColor.get().intValue());
        return shape;
    }

    /**
	 * Pushes a new panel on top of current one and animate a scroll to it
	 * @param newPanel the panel to push
	 * @param animate should animate this scrolling to the panel
	 * @param pendingSelect should select the first panel once animation ends.
	 */
	public synchronized void pushPanel(PanelChild newPanel, boolean animate, boolean pendingSelect) {

		if(newPanel != null) {

            // Recorded before setCurrentIndex runs, which reads it to decide arrow visibility.
            if(newPanel.getChildCount() == 0) { selectionEmpty = true; }
            else selectionEmpty = false;
			// Stop any animation in progress...
			timer.stop();

			// Set the pending select (meaning if select animation is needed after we will push this panel)
			this.pendingSelect = pendingSelect;

			// Remove all panels after the current index
			for(int i = panels.size()-1; i > currentIndex; --i) {
				// Pushing discards every panel ahead of the current one.
				panels.remove(i);
			}

			// If we have any panels on our list
			if(!panels.isEmpty()) {

				// Get the last panel
				PanelChild last = panels.get(panels.size() - 1);

				// Set the new panel's progress to be right after the last panel...
				newPanel.applyProgress(last.progress + 1);
			} else {

				// No panels in list, position at 1 (next to self)
				newPanel.applyProgress(1);
			}

			// Add the new panel to list
			panels.add(newPanel);

			// Apply progress to all panels
			updateProgress(newPanel.progress);

			// set the new current index
			setCurrentIndex(panels.size() - 1);

			// stop anim - notice that the last panel is the current one
			timer.stop();

			// find the delta progress we need to swip to (last to current)
			float delta = Math.abs(0 - newPanel.progress);

            // Scroll time is proportional to distance, capped at the full duration. Delta 0.5 at
            // 500 ms gives 250 ms.
            long time = delta > 1 ? animationDuration : (long)(delta*animationDuration);

			// start animation from progress of last panel to progress of current (original)
			timer.setRangeAndDuration(newPanel.progress, 0, time);

			// and go!
			if(animate) {
				// Without animation, the panels jump straight to their final progress below.
				timer.start();
			} else {
				updateProgress(0);
			}
		}
	}

	/**
	 * Selects a panel visually.
	 * @param index the index of the panel to select
	 * @param animate should it be animated selection or jump directly to index
	 */
	public synchronized void selectPanel(int index, boolean animate) {

		// set the current index
		setCurrentIndex(index);

		// Distance that moves the chosen panel to progress 0. For an earlier panel at -2 this is
		// 2.
		float progress = 0 - panels.get(index).progress;

		// stop any current animation
		timer.stop();

		// if animating the select
		if(animate) {

			// Notice: We are taking the last panel. this is the only one we need to
			// take care of in terms of animation. the rest should follow
			PanelChild last = panels.get(panels.size() - 1);

            // Same capping rule as pushPanel. Any distance over 1 takes the full duration.
            long time = progress > 1 ? animationDuration : (long)(progress*animationDuration);

			// set the range of animation to be last plus progress (move from 0-progress)
			timer.setRangeAndDuration(last.progress, last.progress + progress, time);

			// go!
			timer.start();
		} else {

			// delete all panels after the current one
			for(int i = panels.size()-1; i > currentIndex; --i) {
				// Jumping directly also discards the panels after the selected one.
				panels.remove(i);
			}

			// apply progress (which should be 0) to all panels
			updateProgress(0);
		}
	}

	/**
	 * sets the current index to index
	 * @param index the index to set to
	 */
	private void setCurrentIndex(int index) {

		// Among valid indices, only index 1 shows the arrow, and only if the last pushed panel had
		// children. The old panel is deselected before currentIndex changes, so panels must be
		// non-empty here.
		if( index != 0 && index <= 1 && !selectionEmpty)
			arrowVisible = true;
		 
		else arrowVisible = false;

		// Deselect the current panel
		panels.get(currentIndex).setSelected(false);

		// Set new current index
		currentIndex = index;

		// Get the current panel
		PanelChild panel = panels.get(currentIndex);

		// Set it as selected
		panel.setSelected(true);

		// Notify listener
		if(listener != null) {
			// The listener is notified after the new panel is already selected.
			listener.onPanelChanged(panel);
		}
	}

	/**
	 * Applies progress to all the panels
	 * @param progress
	 */
	private void updateProgress(float progress) {
		// The last panel gets the given progress and each earlier one gets 1 less. With 3 panels
		// and 0, they get -2, -1, 0.
		for(int i = panels.size()-1; i >= 0; --i) {
			panels.get(i).applyProgress(progress);
			progress--;
		}
	}

    /**
     * Draws this stack on canvas
     * @param canvas the canvas to draw on
     * @return true if something is an animation in progress and false if not
     */
    public synchronized boolean draw(Canvas canvas) {
        boolean isDrawingAllow = false;

        // if animation is running - update progress
        if(timer.isRunning()) {
            isDrawingAllow = true;
            updateProgress(timer.getValue());
        }

        if (arrowVisible) {
            background.setBounds(boundsLeft, boundsTop, boundsRight, boundsBottom);
        } else {
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(canvas);


        // draw all panels - only those in progress
        for(PanelChild child : panels) {
            // Only panels with progress strictly between -2 and 1 are drawn. The current panel
            // sits at 0 and the previous one near -1.
            if((child.progress > -2) && child.progress < 1) {
                isDrawingAllow |= child.draw(canvas);
            }
        }

        return isDrawingAllow;
    }


	/**
	 * Layout all the panels with new size
	 *
	 * @param width
	 *            the new width for all
	 * @param height
	 *            the new height for all
	 */
	public synchronized void layout(int width, int height) {
        int originalSmaller;
        int originalBigger;

        if (width > height) {
            originalBigger = width;
            originalSmaller = height;
        }
        else {
            originalBigger = height;
            originalSmaller = width;
        }
		// Arrow background is a square oval inset 3% of the short side. On 1080x1920 this gives
		// left 32, right 1048, bottom 2073, top 1057.
		boundsLeft = (int) (originalSmaller * 0.03);
		boundsRight = originalSmaller - boundsLeft;
		// Bottom is 108% of the long side, so the oval extends past the screen edge.
		boundsBottom = (int) (originalBigger * 1.08);
		boundsTop = boundsBottom - (boundsRight - boundsLeft);
        for(PanelChild panel : panels) {
            panel.layout(width, height);
        }
	}

	/**
	 * Handles touch events
	 *
	 * @param e
	 * @return
	 */
	@Override
	public synchronized boolean onTouch(MotionEvent e) {
        boolean actionDone = false;

        // Only the current panel receives touches. Panels behind it never see them.
        actionDone = panels.get(currentIndex).onTouch(e);

        return actionDone;
	}


	//region - implements TimedValueAnimator.AnimationListener
	@Override
	public void onStart(TimedValueAnimator animator) {
		// do nothing
	}

	@Override
	public void cancel() {
		// do nothing
	}

	/**
	 * The flag is cleared before selectPanel restarts the timer, so the end of that second
	 * animation does not select again.
	 */
	@Override
	public synchronized void onEnd(TimedValueAnimator animator) {
		/*
		 * In the case of scrolling to new panel we set a pending select.
		 * once we finished updating the list we can select the first panel.
		 */
		if(pendingSelect) {
			// reset flag
			pendingSelect = false;

			// select the first panel.
			selectPanel(0, true);
		}
	}
	//endregion

    /**
     * Find child component by it's id.
     * @param id the id of the child
     * @return the child with id or null if no child exists with the given id
     */
    public synchronized SceneChild findChildById(int id) {

        // for every panel
        for(PanelChild panel : panels) {

            // find the child under the panel
            SceneChild child = panel.findChildById(id);

            // if found
            if(child != null) {

                // return
                return child;
            }
        }

        // not found
        return null;
    }

	public synchronized PanelChild getCurrentPanel() {
		// Returns null when currentIndex is past the end of the list.
		if (currentIndex < panels.size()) {
			return panels.get(currentIndex);
		}

		return null;
	}
}
