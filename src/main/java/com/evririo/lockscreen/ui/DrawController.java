/*
 * Coordinates the lock screen scene on a surface view: the slider panel, notification drawer,
 * widgets, sliding menu button, lock icon, an optional overlay image, a panel stack and a dialog
 * overlay. The host calls layout to size the children and draw on each frame; draw returns true
 * while any child still needs another frame. The host also calls onTouch, which reduces
 * multi-touch to one tracked pointer before dispatchTouch offers the event to the children in
 * priority order. onResume and onPause re-show or dismiss tracked dialogs and register or
 * unregister a screen state receiver. The overlay image is rebuilt from shared preferences.
 */
package com.evririo.lockscreen.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.NotificationSliderChild;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.settings.DismissListener;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.ui.slidingmenu.SlidingMenu;
import com.evririo.lockscreen.ui.utils.LocaleManager;
import com.evririo.lockscreen.ui.utils.LocaleState;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.session.SessionManager;
import com.evririo.lockscreen.viewbinding.animations.AnimationSpace;
import com.evririo.lockscreen.widgets.WidgetManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DrawController implements ClickListener {

	private static final String TAG = DrawController.class.getSimpleName();

	/**
	 * Registered only between onResume and onPause. It copies the screen state into screenOn and
	 * the static AnimationSpace.mScreenOn, treating a starting dream as screen off and a stopping
	 * dream as screen on.
	 */
	public class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals("android.intent.action.DREAMING_STARTED")) {
				Logger.i(TAG, "DrawCont : ScreenReceiver - ACTION_SCREEN_OFF ");
				screenOn = false;
				AnimationSpace.mScreenOn = false;
				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals("android.intent.action.DREAMING_STOPPED")) {
				Logger.i(TAG, "DrawCont : ScreenReceiver - ACTION_SCREEN_ON ");
				screenOn = true;
				AnimationSpace.mScreenOn = true;
			}
		}
	}

	private static final int DIALOG_SCRIM_COLOR = Color.argb(204, 255, 255, 255);

	private Context mContext;

	private SurfaceView surfaceView;
	
	//Dialog that block activity interaction
	private SceneChild       dialogOverlay;
	
    /**
     * Holds the dialogs shown through showDialog and is guarded by the list's own monitor;
     * dismissListener removes each dialog when it closes and then forwards to dismissHandler if
     * one is set.
     */
    private ArrayList<Dialog> dialogs;
    private DialogInterface.OnDismissListener dismissListener;
    
    /** Handler to know when dialogs were dismissed */
	private DismissListener dismissHandler;

	private PanelStack       overlayContainer;

	private final SessionManager resumeTracker;

	SharedPreferences mPreference;

	private UnlockableRelativeLayout container;

	private SlidingMenuButton slidingMenuButton;

	private WidgetManager     mWidgetManager;

	private SliderPanel       sliderPanel;

	private OverlayImage      overlayImage;

	private NotificationSliderChild notificationDrawer;

	private SlidingMenu       slidingMenu;

	public SliderPanel getSliderPanel() {
		return sliderPanel;
	}

	private Handler mHandler;
  /** used for working with on lock icon */
  private ClickableIconChild lockIcon;
  
  public

	@NonNull
	SceneChild getLockIcon() {
		return lockIcon;
	}

	public DrawController(final Context parent, final SurfaceView surfaceView) {
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(parent);
		mContext = LocaleManager.createLocalizedContext(parent, LocaleState.getCurrentLocaleState(parent, preference)
				.getCurrentLangugae(parent, preference));
		this.surfaceView = surfaceView;
		overlayContainer = new PanelStack();
		resumeTracker = new SessionManager();
		dialogs = new ArrayList<Dialog>();
		dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// onPause clears this listener before dismissing, so a dialog closed by a pause
				// stays in the list and onResume shows it again; only other dismissals drop it.
				dialogs.remove(dialog);
				if (dismissHandler != null) {
					dismissHandler.onDismiss(dialog);
				}
			}
		};

		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);

		slidingMenuButton = new SlidingMenuButton(mContext, R.id.widget_sliding_menu_btn);
		slidingMenuButton.setListener(this);

		mWidgetManager = new WidgetManager(parent, this);
		sliderPanel = new SliderPanel(parent);

		// Runs once: on the first layout pass it stores the top of the current locker activity's
		// visible display frame in statusBarTop and then removes itself. If no locker activity
		// exists at that moment, statusBarTop stays -1.
		this.surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	final Rect rect = new Rect();
				final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
				if (lockerActivity != null) {
					lockerActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					statusBarTop = rect.top;
				}
				DrawController.this.surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }
		});
		
		OverlayPositioner.create(this, mWidgetManager, slidingMenuButton);

		notificationDrawer = new NotificationSliderChild(mContext, R.id.notification_drawer, sliderPanel, resumeTracker);

		sliderPanel.addDragListener(notificationDrawer.getSliderListener());
		sliderPanel.addVisibilityListener(notificationDrawer.getVisibilityListener());

		// Add listeners
		listeners.add(slidingMenuButton);
		// The menu button and slider panel are added here; within this class only the overlay
		// image entry is swapped later, by setOverlayImage2.
		listeners.add(sliderPanel);
		
		Drawable d = parent.getResources().getDrawable(R.drawable.lock);
		lockIcon = new ClickableIconChild(parent, d, true, R.id.unlock_item_right);
	}

	public void onResume() {
		resumeTracker.resetSession();
		if (mWidgetManager != null) {
			mWidgetManager.onResume();
		}
		// Show all dialogs
        synchronized (dialogs) {
            // Re-shows the dialogs kept by the last onPause and reattaches dismissListener, which
            // onPause removed.
            Iterator<Dialog> iterator = dialogs.iterator();
            while(iterator.hasNext()) {
                Dialog dialog = iterator.next();
                dialog.setOnDismissListener(dismissListener);
                dialog.show();
            }
        }
		sliderPanel.onResume();
		slidingMenuButton.startAnimation();
		// These are the four actions ScreenReceiver handles. receiverRegistered is set after
		// registering so that unregisterScreenReceiver knows there is something to undo.
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("android.intent.action.DREAMING_STARTED");
		filter.addAction("android.intent.action.DREAMING_STOPPED");
		mContext.registerReceiver(screenReceiver, filter);
		receiverRegistered = true;
		Logger.i(TAG, "mScreenReciever registered");
		mHandler=ExecutorsController.INSTANCE.UI_THREAD;
		// The overlay image is built from preferences once the starters exist.
		if (overlayImage == null) {
			setOverlayImage2();
		}
	}

	/**
	 * Only the sliding menu button registers this controller as its listener here. Its click opens
	 * the sliding menu, which setSlidingMenu must already have supplied, and reports the tap;
	 * other ids are ignored.
	 */
	@Override
	public void onChildClicked(SceneChild child) {
		switch (child.getId()) {
		case R.id.widget_sliding_menu_btn:
			slidingMenu.showMenu(true);
			GA.getInstance(mContext).reportSlideSettingsIconTap();
			break;
		}
	}

	/**
	 * The parent must be an UnlockableRelativeLayout, otherwise the cast throws
	 * ClassCastException.
	 */
	public void setContainer(ViewParent parent) {
		container = (UnlockableRelativeLayout) parent;
	}

	/**
	 * Dismisses the dialogs with the listener detached so they stay tracked for the next onResume.
	 * It then pauses the widgets, deactivates the slider panel and hides its children, unregisters
	 * the screen receiver and pauses the drawer.
	 */
	public void onPause() {
        synchronized (dialogs) {
            Iterator<Dialog> iterator = dialogs.iterator();
            while (iterator.hasNext()) {
                Dialog dialog = iterator.next();
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        }
		if (mWidgetManager != null) {
			mWidgetManager.onPause();
		}
		sliderPanel.setActiveChildState(false);
		sliderPanel.onPause();
		sliderPanel.setChildsVisible(false, false);
		unregisterScreenReceiver();
		notificationDrawer.onPause();
	}

	/**
	 * Acts only while a registration is outstanding, so repeated calls unregister once; Android
	 * throws IllegalArgumentException when unregistering a receiver that is not registered.
	 */
	public void unregisterScreenReceiver() {
		if (screenReceiver != null && receiverRegistered) {
			mContext.unregisterReceiver(screenReceiver);
			receiverRegistered = false;
			Logger.i(TAG, "mScreenReciever un-registered");
		}
	}

	public void refreshUiResources(Context context) {
		final Span span = Span.getNullSpan();
		Application.getInstance().getThemeManager().getCurrentTheme();
		
		mWidgetManager.updateUiResources();
		slidingMenuButton.applyThemeColor();
		
		span.done();
	}

	/**
	 * Checks the slider panel, then the notification drawer, and otherwise returns whatever the
	 * panel stack's own lookup gives.
	 */
	public SceneChild findChildById(int id) {
		SceneChild child = null;
		if (sliderPanel.getId() == id) {
			child = sliderPanel;
		} else if (notificationDrawer.getId() == id) {
			child = notificationDrawer;
		} else {
			child = overlayContainer.findChildById(id);
		}
		return child;
	}

	/**
	 * Stores the surface size first, because showChild and lock icon placement read mWidth and
	 * mHeight later. The menu button is pinned to the top right: on a 1080-wide surface with a 24
	 * px unlocker_icon_padding and a 48 px button, it goes to x = 1080 - 48 - 24 = 1008, y = 24.
	 * Each call also restarts its opacity animation.
	 */
	@SuppressLint("WrongCall")
	public void layout(int width, int height) {
		mHeight = height;
		mWidth = width;
		sliderPanel.layout(width, height);
		overlayContainer.layout(width, height);
		mWidgetManager.layoutWidgets(width, height);
		slidingMenuButton.layout(width, height);
		final int padding = (int) mContext.getResources().getDimension(R.dimen.unlocker_icon_padding);
		slidingMenuButton.setPosition(width - slidingMenuButton.getWidth() - padding, padding);
		slidingMenuButton.startAnimation();
		sliderWidth = sliderPanel.getWidth();
		notificationDrawer.layout(width, height);
    lockIcon.layout(width, height);
    int size = (int)mContext.getResources().getDimension(R.dimen.lock_icon_padding_from_bottom);
    positionLockIcon(mWidth/2, mHeight - size);
	}
  
  /**
   * Raises y by half the icon height before placing the icon: with a 100 px tall icon and y =
   * 1800, setPosition receives y = 1750.
   */
  private void positionLockIcon(int x, int y) {
    int halfHeight = (int) (0.5f * lockIcon.getHeight());
    lockIcon.setPosition(x, y - halfHeight);
  }
	
	/**
	 * Lifts the lock icon to clear the given view: the distance from the bottom is the view's
	 * height plus its bottom margin plus lock_icon_padding_from_emergency. With a 1920 px surface,
	 * a 120 px view, a 30 px margin and 40 px padding, y = 1920 - 150 - 40 = 1730. The view's
	 * layout params must be MarginLayoutParams, and layout must have run first.
	 */
	public void positionBelowView(View view) {
    int size = (int)mContext.getResources().getDimension(R.dimen.lock_icon_padding_from_emergency);
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    int margin = view.getHeight() + params.bottomMargin;
    positionLockIcon(mWidth/2, mHeight - margin - size);
    requestRedraw();
  }

	/**
	 * Builds the overlay image from preference keys, with the starter action setting pluginID. A
	 * value without a scheme becomes a startdrawer URI, and a startdrawer URI gives its path. Any
	 * other scheme is accepted only when external notifications are enabled, with pluginID left
	 * null; otherwise the method returns and the current overlay stays.
	 */
	public void setOverlayImage2() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String pluginID = null;
		final String iconPath = preferences.getString("addOverlayImage_OVERLAY_IMAGE_ICON_PATH", null);
		final String position = preferences.getString("addOverlayImage_OVERLAY_IMAGE_LOCATION", null);
		final String size = preferences.getString("addOverlayImage_OVERLAY_IMAGE_SIZE", null);
		final String openStarter = preferences.getString("addOverlayImage_OVERLAY_IMAGE_OPEN_STARTER", null);

		final String starterAction = preferences.getString("addOverlayImage_OVERLAY_STARTER_NAME", null);
		if (starterAction != null) {
			final Uri starterUri = Uri.parse(starterAction);
			String scheme = starterUri.getScheme();
			if (scheme == null) {
				pluginID = "startdrawer://" + starterAction;
			} else if ("startdrawer".equals(scheme)) {
				pluginID = starterUri.getPath();
			} else if (PluginSettings.isExternalNotificationsEnabled(mContext)) {
				pluginID = null;
			} else {
				Logger.d(TAG, "setOverlayImage() - External sites notification are blocked by user! Return!");
				return;
			}
		}

		// An overlay needs a network icon URL plus a position and a size. The right-to-drawer
		// position also needs a pluginID, so with no starter or an external-scheme starter it is
		// never built.
		if (iconPath != null && position != null && size != null && URLUtil.isNetworkUrl(iconPath.toLowerCase())
				&& (!position.equals(OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER.getValue()) || pluginID != null)) {
			final OverlayImage.ImagePosition p = OverlayImage.ImagePosition.getImagePosition(position);
			final OverlayImage.ImageSize s = OverlayImage.ImageSize.getImageSize(size);
			if (p != null && s != null) {
				final OverlayImage previous = overlayImage;

				// Anchors the overlay to the slider child of the plugin named by openStarter; if
				// that plugin or its child is missing, overlayImage keeps its earlier value. A
				// plugin with notifications disabled returns before the listener list is touched.
				if (p.equals(OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER)) {
					final ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(openStarter);
					if (plugin != null) {
						if (!isPluginNotificationEnabled(plugin)) {
							Logger.d(TAG, "setOverlayImage() - need to go back and NOT display overlay image because user DISABLE notifications for plugin: "
									+ plugin.getPluginId() + "!");
							return;
						}
						SliderChild child = sliderPanel.findChildByPluginId(plugin.getPluginId());
						if (child != null) {
							overlayImage = new OverlayImage(mContext, p, s, iconPath, starterAction, 0, mWidgetManager, slidingMenuButton,
									sliderPanel, child);
						}
					}
				} else {
					// Other positions need no plugin: an unknown openStarter still builds an
					// unanchored overlay, while a known plugin with notifications disabled aborts.
					final ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(openStarter);
					if (plugin != null && !isPluginNotificationEnabled(plugin)) {
						Logger.d(TAG, "setOverlayImage() - need to go back and NOT display overlay image because user DISABLE notifications for plugin: "
								+ plugin.getName() + "!");
						return;
					}
					overlayImage = new OverlayImage(mContext, p, s, iconPath, starterAction, 0, mWidgetManager, slidingMenuButton,
							sliderPanel, null);
				}

				// Replaces the earlier overlay with whatever overlayImage now holds, which may still be
				// the earlier overlay if the branch above created nothing. Null is not added.
				listeners.remove(previous);
				if (overlayImage != null) {
					listeners.add(overlayImage);
				}
			}
		}
	}
	
	private boolean isPluginNotificationEnabled(ILockScreenPlugin lockScreenPlugin) {
		
		boolean isNotificationEnabled = lockScreenPlugin.isNotificationEnabled();
		
		return isNotificationEnabled;
	}

	/**
	 * Draws back to front and ORs every child's result, so a single child that is still animating
	 * keeps the frame loop going. updateAnimations on the slider panel runs before anything is
	 * drawn, and the panel is drawn last among the regular children. dialogOverlay is read under
	 * the controller's monitor, the same lock dismissDialogs holds when clearing it.
	 */
	public boolean draw(Canvas canvas) {
		boolean draw = mWidgetManager.drawScreenWidgets(false, canvas);
		draw |= sliderPanel.updateAnimations();
		draw |= overlayContainer.draw(canvas);
		draw |= slidingMenuButton.draw(canvas);
		draw |= lockIcon.draw(canvas);
		if (overlayImage != null) {
			draw |= overlayImage.draw(canvas);
		}
		draw |= notificationDrawer.draw(canvas);
		draw |= sliderPanel.draw(canvas);
		
		synchronized (this) {
			// Darken the screen while menu is up
			if (dialogOverlay != null) {
				// Black at alpha 0x99 of 0xFF, roughly 60 percent opaque.
				canvas.drawColor(0x99000000);
				// Order is important! Dialogs should be drawn after the scrim.
				draw |= dialogOverlay.draw(canvas);
			}
		}

		return draw;
	}

	// all touches handling 
	public boolean onTouch(final MotionEvent ev) {
		// mActivePointerId is the pointer whose DOWN a child accepted, or -1 when no gesture is
		// tracked. Children see the tracked finger as a single-pointer DOWN, MOVE and UP sequence.
		boolean handled = false;
		final boolean didDown = mActivePointerId > -1;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {

			assert !didDown : "new ACTION_DOWN while old gesture still in progress";
			MotionEvent event = ev;
			// A DOWN whose down time differs from its event time is rebuilt with both equal to the
			// event time, so the gesture starts now.
			if (ev.getDownTime() != ev.getEventTime()) {
				event = MotionEvent.obtain(ev.getEventTime(),
						ev.getEventTime(), ev.getAction(), ev.getX(), ev.getY(), ev.getMetaState());
			}
			handled = dispatchTouch(event);
			if (handled) {
				mActivePointerId = event.getPointerId(event.getActionIndex());
			}
		}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Extra fingers are ignored while a gesture is tracked. Otherwise the new finger is
			// replayed as a one-pointer DOWN at its own coordinates and becomes tracked if a child
			// accepts it.
			if (didDown) {
				// A second pointer is down, but has no effect until a finger
				// swipe
			} else {
				final int uniqueIndex = ev.getActionIndex();
				final MotionEvent copy = MotionEvent.obtain(ev.getEventTime(), ev.getEventTime(), MotionEvent.ACTION_DOWN,
						ev.getX(uniqueIndex), ev.getY(uniqueIndex), 0);
				handled = dispatchTouch(copy);
				copy.recycle();
				if (handled) {
					mActivePointerId = ev.getPointerId(ev.getActionIndex());
				}
			}
		}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			final int uniqueIndex = ev.getActionIndex();
			// Lifting the tracked finger while others remain ends the gesture with a synthetic UP
			// at that finger's position; lifting any other finger is ignored.
			if (didDown && mActivePointerId == ev.getPointerId(uniqueIndex)) {
				mActivePointerId = -1;
				final MotionEvent copy = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_UP,
						ev.getX(uniqueIndex), ev.getY(uniqueIndex), 0);
				handled = dispatchTouch(copy);
				copy.recycle();
			} else {
				// Ignore the event - not the tracked pointer
			}
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			if (didDown) {
				MotionEvent event = null;
				// With several fingers down, only the tracked finger's coordinates go out, in a
				// one-pointer MOVE. If findPointerIndex cannot find it and returns -1, the
				// original event passes through.
				if (ev.getPointerCount() > 1) {
					final int uniqueIndex = ev.findPointerIndex(mActivePointerId);
					if (uniqueIndex >= 0 && uniqueIndex < ev.getPointerCount()) {
						event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_MOVE,
								ev.getX(uniqueIndex), ev.getY(uniqueIndex), 0);
					}
				}
				handled = dispatchTouch(event != null ? event : ev);
				if (event != null) {
					event.recycle();
				}
			}
		}
			break;
		case MotionEvent.ACTION_UP:
			if (didDown) {
				mActivePointerId = -1;
				handled = dispatchTouch(ev);
			}
			break;
		// CANCEL and other actions are forwarded only during a tracked gesture, and CANCEL also
		// ends tracking.
		default:
			if (didDown) {
				// An unexpected event for unused input - just pass through
				if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					mActivePointerId = -1;
				}
				handled = dispatchTouch(ev);
			}
			break;
		}
		return handled;
	}

	/**
	 * Offers the event in this order: dialog overlay, slider panel when touchLock is -1,
	 * notification drawer, the overlay image if it is visible and not yet pressed, widgets when no
	 * slider child is active, menu button, then panel stack. A handled event skips later children.
	 * An UP is the exception: it still reaches the widgets, menu button and panel stack so each
	 * can end its press, and it is always reported handled.
	 */
	public boolean dispatchTouch(final MotionEvent e) {
		// skip dispatching events if the notification plugin was clicked
		final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
		if (lockerActivity!=null && lockerActivity.isFullScreenMode()) return false;

		boolean handled = dialogOverlay != null && dialogOverlay.onTouch(e);
		if (handled) return true;
		
		if (sliderPanel.getActiveChild() == null) {
		}

		if (touchLock != -1) {
			handled = false;
		} else {
			handled = sliderPanel.onTouch(e);
			if (handled) {
				collapseLayout();
			}
		}

		if (!handled) {
			handled |= notificationDrawer.onTouch(e);
		}

		if (overlayImage != null) {
			boolean visible = overlayImage.getState() != OverlayImage.State.INVISIBLE;
			// OVERLAY_IMAGE_PRESSED in the application's default preferences marks the overlay as
			// already used; the overlay then gets no touches, and hasActiveOverlay reports false.
			boolean isOverlayPressed = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getBoolean("OVERLAY_IMAGE_PRESSED", false);
			if (visible && !isOverlayPressed && !handled) {
				handled |= overlayImage.onTouch(e);
			}
		}

		if ((!handled || e.getAction() == MotionEvent.ACTION_UP) && sliderPanel.getActiveChild() == null) {
			handled |= mWidgetManager.onTouch(e);
		}

		if (!handled || e.getAction() == MotionEvent.ACTION_UP) {
			handled |= slidingMenuButton.onTouch(e);
		}

		if (!handled || e.getAction() == MotionEvent.ACTION_UP) {
			handled |= overlayContainer.onTouch(e);
		}

		if (e.getAction() == MotionEvent.ACTION_UP) {
			handled = true;
		}


		// Any DOWN while the sliding menu is open resets the host gesture; slidingMenu must be set
		// before touches arrive.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (slidingMenu.isMenuOpen()) {
				collapseLayout();
			}
		}
		return handled;
	}

	private Boolean           pending = false;

	public boolean hasActiveOverlay() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		return overlayImage != null && !preferences.getBoolean("OVERLAY_IMAGE_PRESSED", false);
	}

	/**
	 * Pushes the panel only when no panel is on top or the top panel has another id. The panel is
	 * first laid out to the size from the last layout call.
	 */
	public void showChild(PanelChild panel, boolean forcefully) {
		PanelChild active = overlayContainer.getCurrentPanel();
		if (active == null || active.getId() != panel.getId()) {
			panel.layout(mWidth, mHeight);
			overlayContainer.pushPanel(panel, true, forcefully);
		}
	}

	public PanelStack getOverlayContainer() {
		return overlayContainer;
	}

	public WidgetManager getWidgetManager() {
		return mWidgetManager;
	}

	private int                 sliderWidth;
	/**
	 * -1 lets the slider panel see touches; any other value skips it in dispatchTouch.
	 */
	private int                 touchLock      = -1;
	private boolean             receiverRegistered;
	private boolean             screenOn       = true;
	private final ScreenReceiver screenReceiver = new ScreenReceiver();
	private int                 mActivePointerId = -1;


	private int                 mWidth;
	private int                 mHeight;
	/** Top of the visible display frame of the locker window, -1 until known */
	private int                 statusBarTop   = -1;

	/**
	 * Field initialisers run before the constructor body, so this list exists when the constructor
	 * adds to it. getListeners hands out the list itself, not a copy.
	 */
	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	public List<SelectionListener> getListeners() {
		return listeners;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public SlidingMenuButton getSlidingMenuButton() {
		return slidingMenuButton;
	}

	public void collapseLayout() {
		if (container != null) {
			container.resetGesture();
		}
	}

	public void setSlidingMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}

	public void requestRedraw() {
		surfaceView.invalidateView();
	}

	/**
	 * Clears the dialog overlay under the same lock draw uses, then dismisses every tracked dialog
	 * and empties the list. Unlike onPause, nothing is re-shown on the next onResume.
	 */
	public void dismissDialogs() {
        synchronized (this) {
            dialogOverlay = null;
        }
        synchronized (dialogs) {
            Iterator<Dialog> iterator = dialogs.iterator();
            while (iterator.hasNext()) {
                Dialog dialog = iterator.next();
                dialog.dismiss();
            }
            dialogs.clear();
        }
	}

	public void showDialog(Dialog dialog) {
        synchronized (dialogs) {
            dialogs.add(dialog);
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }
	}

	public void updateOverlayFor(SliderChild activeChild) {
		if (overlayImage != null && activeChild.getPlugin() != null) {
			overlayImage.markPressedForPlugin(activeChild.getPlugin());
		}
	}

	/**
	 * Showing skips an overlay in the INERT state. A right-to-drawer overlay is rebuilt from
	 * preferences and shown after 300 ms, while other positions show at once. Hiding acts only
	 * when the overlay is not already INVISIBLE.
	 */
	public void setOverlayVisible(boolean visible) {
		if (overlayImage != null) {
			if (visible && overlayImage.getState() != OverlayImage.State.INERT) {
				if (overlayImage.getPosition() == OverlayImage.ImagePosition.SPECIFIC_RIGHT_TO_DRAWER) {
					showOverlayDelayed();
				} else {
					overlayImage.show();
				}
			} else if (!visible && overlayImage.getState() != OverlayImage.State.INVISIBLE) {
				overlayImage.hide();
			}
		}
	}

	/**
	 * Runs on the UI-thread handler: the overlay is rebuilt first, and whatever overlayImage then
	 * holds is shown.
	 */
	private void showOverlayDelayed() {
		ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
			@Override
			public void run() {
				DrawController.this.setOverlayImage2();
				DrawController.this.overlayImage.show();
			}
		}, 300L);
	}

}
