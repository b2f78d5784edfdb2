/*
 * Shows a one-time overlay icon on the lock screen, places it next to an anchor (the settings
 * button, the widget area, a point near the screen bottom, a drawer, or a screen edge or center),
 * fades it in and out, and acts on the first tap. The constructor reads the screen size,
 * readConfiguration fills the target rectangle from the chosen anchor, and a task on the queue
 * executor loads the bitmap and calls layoutImage. layoutImage dispatches to a place method, which
 * asks findSlotAtLocation or findSlotAtOffset for a slot, falling back from LARGE to MEDIUM to
 * SMALL, and stores mTop and mLeft. The OVERLAY_IMAGE_PRESSED preference is shared state: once
 * true, construction stops early, hide and show do nothing, and later taps launch nothing.
 */
package com.evririo.lockscreen.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.ui.slidingmenu.SlidingMenu;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.widgets.AbstractWidget;
import com.evririo.lockscreen.widgets.WidgetManager;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;

/**
 * Overlay icon drawn on the lock screen next to a configured anchor. Tapping it
 * opens the target drawer or URI.
 */
public class OverlayImage extends SceneChild implements SelectionListener, SlidingMenu.MenuListener {

    private static final String TAG = OverlayImage.class.getSimpleName();

    /**
     * Assigned on the queue executor thread once loading finishes, so it stays null until then;
     * onDraw and hitTestImage check for null before using it.
     */
    private Drawable mDrawable;
    /**
     * Set only when readConfiguration gets past its early returns, so getPosition returns null for
     * an overlay that was never configured.
     */
    private ImagePosition mPosition;
    private int mSize = 0;
    /**
     * Read from preferences and passed to every impression and click report.
     */
    private String mSetterName;

    private String mIconPath;
    private int mIconPadding = 0;

    /**
     * Bounding box of the active widgets as computed by computeWidgetBounds: the smallest x and y,
     * the largest width, and the height from the top y down to the bottom of the widget with the
     * largest y.
     */
    private int mWidgetX;
    private int mWidgetY;
    private int mWidgetWidth;
    private int mWidgetHeight;
    /**
     * Anchor rectangle the icon is placed against, filled per position in readConfiguration;
     * placeTopLeft and placeTopCenter reset its origin to 0,0.
     */
    private int mTargetX;
    private int mTargetY;
    private int mTargetWidth;
    private int mTargetHeight;
    /**
     * makeSlot rejects slots whose left edge lies within this width when the target shares its top
     * or left with the widget frame, or when the widget frame's left is 0.
     */
    private int mPanelWidth;
    /**
     * Content height of the slider panel; placeTopLeft, placeCenterLeft and placeBottomLeft skip
     * placement when it reaches into the area they would use.
     */
    private int mPanelTop;
    /**
     * Screen height excludes a 25 dp status bar when that bar is shown, so bottom-anchored slots
     * end above it.
     */
    private int mScreenHeight;
    private int mScreenWidth;

    /**
     * Filled only for SPECIFIC_RIGHT_TO_DRAWER when the drawer has a plugin.
     */
    private String mPluginId;

    private State mState = State.INERT;
    /**
     * Stays null when the constructor returns before readConfiguration runs, which is why hide and
     * show check it first.
     */
    private SharedPreferences mPrefs;
    /**
     * onDraw draws nothing while this is false.
     */
    private boolean mIsVisible = true;

    /**
     * Tap target; a value without a scheme is rewritten to the startdrawer scheme in onTouch.
     */
    private Uri mTargetUri;

    /**
     * -1 means no slot was found; layoutImage then hides the drawable and onTouch ignores taps.
     */
    private int mTop = -1;
    private int mLeft = -1;

    private String mLocationName;

    /**
     * Configured in the constructor to go from 255 to 0 over 750 ms; start(..., false) fades out
     * and start(..., true) fades back in.
     */
    private AlphaAnimator mAlphaAnimator = new AlphaAnimator();

    private SliderPanel mSliderPanel;

    /**
     * Each constant's string equals its Gson serialized name, so getImagePosition maps the same
     * strings back to constants.
     */
    public enum ImagePosition implements KeepClass{
        @SerializedName("topLeft") TOP_LEFT("topLeft"),
        @SerializedName("topCenter") TOP_CENTER ("topCenter"),
        @SerializedName("centerLeft") CENTER_LEFT ("centerLeft"),
        @SerializedName("centerCenter") CENTER_CENTER ("centerCenter"),
        @SerializedName("centerCenterPanel") CENTER_CENTER_OFF_PANEL ("centerCenterPanel"),
        @SerializedName("centerRight") CENTER_RIGHT ("centerRight"),
        @SerializedName("bottomLeft") BOTTOM_LEFT ("bottomLeft"),
        @SerializedName("bottomCenter") BOTTOM_CENTER ("bottomCenter"),
        @SerializedName("bottomRight") BOTTOM_RIGHT ("bottomRight"),
        @SerializedName("leftToSettings") SPECIFIC_LEFT_TO_SETTINGS ("leftToSettings"),
        @SerializedName("belowSettings") SPECIFIC_BELOW_SETTINGS ("belowSettings"),
        @SerializedName("leftToPanel") SPECIFIC_LEFT_TO_PANEL("leftToPanel"),
        @SerializedName("abovePanel") SPECIFIC_ABOVE_PANEL("abovePanel"),
        @SerializedName("rightToPanel") SPECIFIC_RIGHT_TO_PANEL("rightToPanel"),
        @SerializedName("belowPanel") SPECIFIC_BELOW_PANEL("belowPanel"),
        @SerializedName("leftToStart") SPECIFIC_LEFT_TO_START("leftToStart"),
        @SerializedName("aboveStart") SPECIFIC_ABOVE_START("aboveStart"),
        @SerializedName("rightToStart") SPECIFIC_RIGHT_TO_START("rightToStart"),
        @SerializedName("belowStart") SPECIFIC_BELOW_START("belowStart"), 
        @SerializedName("rightToDrawer") SPECIFIC_RIGHT_TO_DRAWER ("rightToDrawer"),

        ;
        private String mValue;

        private ImagePosition(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Exact, case-sensitive comparison against each constant in turn; returns null for a null
         * or unknown string.
         */
        public static ImagePosition getImagePosition(String s) {
            ImagePosition ip = null;

            if (s != null) {
                if (s.equals(TOP_LEFT.getValue())) {
                        ip = TOP_LEFT;
                    } else if (s.equals(TOP_CENTER.getValue())) {
                        ip = TOP_CENTER;
                    } else if (s.equals(CENTER_LEFT.getValue())) {
                        ip = CENTER_LEFT;
                    } else if (s.equals(CENTER_CENTER.getValue())) {
                        ip = CENTER_CENTER;
                    } else if (s.equals(CENTER_CENTER_OFF_PANEL.getValue())) {
                        ip = CENTER_CENTER_OFF_PANEL;
                    } else if (s.equals(CENTER_RIGHT.getValue())) {
                        ip = CENTER_RIGHT;
                    } else if (s.equals(BOTTOM_LEFT.getValue())) {
                        ip = BOTTOM_LEFT;
                    } else if (s.equals(BOTTOM_CENTER.getValue())) {
                        ip = BOTTOM_CENTER;
                    } else if (s.equals(BOTTOM_RIGHT.getValue())) {
                        ip = BOTTOM_RIGHT;
                    } else if (s.equals(SPECIFIC_LEFT_TO_SETTINGS.getValue())) {
                    	ip = SPECIFIC_LEFT_TO_SETTINGS;
                    } else if (s.equals(SPECIFIC_BELOW_SETTINGS.getValue())) {
                    	ip = SPECIFIC_BELOW_SETTINGS;
                    } else if (s.equals(SPECIFIC_LEFT_TO_PANEL.getValue())) {
                        ip = SPECIFIC_LEFT_TO_PANEL;
                    } else if (s.equals(SPECIFIC_ABOVE_PANEL.getValue())) {
                        ip = SPECIFIC_ABOVE_PANEL;
                    } else if (s.equals(SPECIFIC_RIGHT_TO_PANEL.getValue())) {
                        ip = SPECIFIC_RIGHT_TO_PANEL;
                    } else if (s.equals(SPECIFIC_BELOW_PANEL.getValue())) {
                        ip = SPECIFIC_BELOW_PANEL;
                    } else if (s.equals(SPECIFIC_LEFT_TO_START.getValue())) {
                        ip = SPECIFIC_LEFT_TO_START;
                    } else if (s.equals(SPECIFIC_ABOVE_START.getValue())) {
                        ip = SPECIFIC_ABOVE_START;
                    } else if (s.equals(SPECIFIC_RIGHT_TO_START.getValue())) {
                        ip = SPECIFIC_RIGHT_TO_START;
                    } else if (s.equals(SPECIFIC_BELOW_START.getValue())) {
                        ip = SPECIFIC_BELOW_START;
                    } else if (s.equals(SPECIFIC_RIGHT_TO_DRAWER.getValue())){
                        ip = SPECIFIC_RIGHT_TO_DRAWER;
                    }
            }

            return ip;
        }
    };

    public enum ImageSize {
        SMALL ("SMALL"), MEDIUM("MEDIUM"), LARGE("LARGE");

        private String mValue;

        private ImageSize(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Returns null for a null or unmatched string; matching is exact and case-sensitive.
         */
        public static ImageSize getImageSize(String value) {
            ImageSize s = null;

            if (value != null) {
                if (value.equals(SMALL.getValue())) {
                    s = SMALL;
                } else if (value.equals(MEDIUM.getValue())) {
                    s = MEDIUM;
                } else if (value.equals(LARGE.getValue())) {
                    s = LARGE;
                }
            }

            return s;
        }
    }

    private static int sDefaultPadding = 15;

    /**
     * Side of the target rectangle on which findSlotForLocation puts the slot.
     */
    private enum Location {
        LEFT_TO, RIGHT_TO, ABOVE, BELOW
    };

    /**
     * INVISIBLE is set by hide and cleared to INERT by show; GONE stops both drawing and
     * isAnimated.
     */
    public static enum State {
        INERT, BACK_ANIMATED, IN_ACTION, GONE, INVISIBLE
    };

    public OverlayImage(final Context context, final ImagePosition pos,
            final ImageSize size, final String path, final String target,
            final int id, final WidgetManager widgetManager,
            final SlidingMenuButton settingUnlocker, final SliderPanel sliderPlugView,
            final SliderChild childDrawer) {
        super(context, id);
        final String iconPath = path;

        // Duration first, then the alpha at the start and at the end of a forward run.
        mAlphaAnimator.setRange(750, 255, 0);

        // The screen size is needed by readConfiguration below.
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

        LockerActivity activity = LockerActivity.getCurrentActivity();

        // The 25 dp strip is removed when no activity exists or its status bar is shown; at 320
        // dpi that is 320 / 160 * 25 = 50 px.
        if (activity == null || !activity.isStatusBarHidden()) {
            mScreenHeight -= dpToPx(25);
        }

        // Assigned before the early return because hide and placeCenterOffPanel read it.
        mSliderPanel = sliderPlugView;
        // An empty icon path skips configuration entirely; a failed configuration also leaves
        // mDrawable null, so nothing is drawn and hitTestImage rejects every touch.
        if (TextUtils.isEmpty(iconPath)
                || !readConfiguration(context, pos, size, target,
                        widgetManager, settingUnlocker, sliderPlugView, childDrawer)) {
            return;
        }

        // loading bitmap for image icon
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapResolver.getInstance().getPicasso()
                            .load(iconPath).get();
                } catch (IOException e) {
                    Logger.w(OverlayImage.class.getSimpleName(), e);
                }

                if (bitmap != null) {
                    // wrap bitmap into drawable object
                    mDrawable = new BitmapDrawable(context.getResources(),
                            bitmap);
                    // If the passed drawer or the panel's active child is not collapsed, the icon
                    // is laid out but hidden; setVisible(false) has to follow layoutImage, because
                    // layoutImage makes the drawable visible whenever it finds a slot.
                    final SliderChild drawer = sliderPlugView.getActiveChild();
                    // if a drawer is not collapsed
                    if ((childDrawer != null && childDrawer.getState() != SliderChild.State.Collapsed)
                            || (drawer != null && drawer.getState() != SliderChild.State.Collapsed)) {
                        // layout the image to set mHeight and mWidth
                        layoutImage(pos, size);
                        // keep the drawable hidden while the drawer is opened
                        mDrawable.setVisible(false, false);
                    } else {
                        // layoutImage may still hide the drawable again if no slot fits.
                        mDrawable.setVisible(true, false);
                        layoutImage(pos, size);
                    }
                } else {
                    // A failed load leaves a hidden drawable with no bitmap and zero bounds;
                    // layoutImage is never called for it, so mTop and mLeft stay -1.
                    mDrawable = new BitmapDrawable(context.getResources());
                    mDrawable.setVisible(false, false);
                }
            }
        });

    }

    /**
     * Returns false when the overlay was already pressed, when there is no widget frame, or when
     * the settings button or drawer that the position needs is null. Preferences are read before
     * the pressed check, so mPrefs is set even when this returns false.
     */
    private boolean readConfiguration(final Context context,
            final ImagePosition pos, final ImageSize size,
            final String target, final WidgetManager widgetManager,
            final SlidingMenuButton settingUnlocker, final SliderPanel sliderPlugView,
            final SliderChild childDrawer) {
        mIconPadding = (int) mContext.getResources().getDimension(
                R.dimen.unlocker_icon_padding);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext
                .getApplicationContext());
        mIconPath = mPrefs.getString("addOverlayImage_OVERLAY_IMAGE_ICON_PATH", null);
        mLocationName = mPrefs.getString("addOverlayImage_OVERLAY_IMAGE_LOCATION", null);

        // Once the flag is stored, every later construction stops here and no bitmap is loaded.
        if (mPrefs.getBoolean("OVERLAY_IMAGE_PRESSED", false) == true) {
            return false;
        }

        // The widget frame is required for every position, including those placed only against the
        // screen.
        int[] widgetFrame = computeWidgetBounds(widgetManager);

        if (widgetFrame == null) {
            return false;
        }

        mWidgetX = widgetFrame[0];
        mWidgetY = widgetFrame[1];
        mWidgetWidth = widgetFrame[2];
        mWidgetHeight = widgetFrame[3];

        switch (pos) {
        case SPECIFIC_LEFT_TO_SETTINGS:
        case SPECIFIC_BELOW_SETTINGS:
        	if (settingUnlocker == null) {
        		return false;
        	}
        	// Centers the icon's width inside the button: a button at x 600 and 120 wide with a 48
        	// px icon gives 600 + 60 - 24 = 636.
        	mTargetX = settingUnlocker.getX() + (settingUnlocker.getWidth()/2 - settingUnlocker.getIconWidth()/2);
        	mTargetY = settingUnlocker.getY();
        	mTargetWidth = settingUnlocker.getIconWidth();
        	mTargetHeight = settingUnlocker.getHeight();
        	break;
        case SPECIFIC_LEFT_TO_PANEL:
        case SPECIFIC_ABOVE_PANEL:
        case SPECIFIC_RIGHT_TO_PANEL:
        case SPECIFIC_BELOW_PANEL:
        	mTargetX = mWidgetX;
            mTargetY = mWidgetY;
            mTargetWidth = mWidgetWidth;
            mTargetHeight = mWidgetHeight;
            break;
        case SPECIFIC_LEFT_TO_START:
        case SPECIFIC_ABOVE_START:
        case SPECIFIC_RIGHT_TO_START:
        case SPECIFIC_BELOW_START:
        	// The start anchor is a 1x1 point at half the width and 90 percent of the height: on a
        	// 1080x1800 area that is (540, 1620).
        	mTargetX = mScreenWidth / 2;
            mTargetY = (int)(mScreenHeight * 0.90f);
            mTargetWidth = 1;
            mTargetHeight = 1;
            break;
        case SPECIFIC_RIGHT_TO_DRAWER:
            if (childDrawer==null){
                return false;
            }

            if (childDrawer.getPlugin() != null){
                mPluginId = childDrawer.getPlugin().getPluginId();
            }

            mTargetX = childDrawer.getX();
            mTargetY = childDrawer.getY();
            mTargetWidth = childDrawer.getIconWidth();
            mTargetHeight = childDrawer.getSliderHeight();
            break;
        // Positions placed against the screen get an empty target at the origin.
        default:
            mTargetX = 0;
            mTargetY = 0;
            mTargetWidth = 0;
            mTargetHeight = 0;
            break;
        }

        mPosition = pos;

        mSetterName = mPrefs.getString("addOverlayImage_OVERLAY_IMAGE_SETTER_NAME", null);
        // sliderPlugView is dereferenced here with no null check, so every successful
        // configuration needs a panel.
        mPanelWidth = sliderPlugView.getWidth();
        mPanelTop = sliderPlugView.getContentHeight();

        // With no target, a tap still sets the pressed flag and fades the icon out but opens
        // nothing.
        if (target != null) {
            mTargetUri = Uri.parse(target);
        }

        return true;
    }

    /**
     * Returns {x, y, width, height}, or null when the manager or widget list is null. Widgets with
     * a zero size or at x 0 or y 0 are skipped; if none remain, x and y keep the display size,
     * width is 0 and height is 0 - y. Example: widgets at (40,300) 1000x200 and (40,520) 1000x400
     * give x 40, y 300, width 1000 and height 520 + 400 - 300 = 620.
     */
    private int[] computeWidgetBounds(WidgetManager widgetManager) {
        if (widgetManager == null) {
            return null;
        }
        List<AbstractWidget> activeWidgets = WidgetManager.getWidgets();
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int x = display.getWidth();
        int y = display.getHeight();
        int widgetHeight = 0;
        int widgetWidth = 0;

        int[] bottomWidget = new int[] { 0, 0 };

        if (activeWidgets == null) {
            return null;
        }

        for (int i = 0; i < activeWidgets.size(); i++) {
            AbstractWidget w = activeWidgets.get(i);
            if (w.getWidth() == 0 || w.getHeight() == 0 || w.getX() == 0
                    || w.getY() == 0) {
                continue;
            }

            if (w.getX() != 0 && w.getX() < x) {
                x = w.getX();
            }

            if (w.getY() != 0 && w.getY() < y) {
                y = w.getY();
            }

            if (w.getWidth() > widgetWidth) {
                widgetWidth = w.getWidth();
            }

            // The height comes from the widget with the largest top, not the one with the lowest
            // bottom edge.
            if (w.getY() > bottomWidget[0]) {
                bottomWidget = new int[] { w.getY(), w.getHeight() };
            }
        }
        widgetHeight = (bottomWidget[0] + bottomWidget[1] - y);

        return new int[] { x, y, widgetWidth, widgetHeight };
    }

    /**
     * Scales by densityDpi / 160 and truncates: 25 dp at 480 dpi gives 75 px.
     */
    private int dpToPx(float value) {
        return (int) (mContext.getResources().getDisplayMetrics().densityDpi / 160f * value);
    }

    /**
     * Called only from the loading task. It resets mTop and mLeft so that placement from a
     * previous call cannot survive, lets the chosen place method set them and possibly shrink the
     * slot, then fits the image inside the slot.
     */
    private void layoutImage(ImagePosition pos, ImageSize size) {
        mTop = -1;
        mLeft = -1;

        int[] slotSizes = computeSizes(size);
        int slotSize = slotSizes[0];

        switch (pos) {
        case SPECIFIC_LEFT_TO_SETTINGS:
        	slotSize = placeLeftOfSettings(slotSize, size);
            break;
        case SPECIFIC_BELOW_SETTINGS:
        	slotSize = placeBelowSettings(slotSize, size);
            break;
        case SPECIFIC_LEFT_TO_PANEL:
        case SPECIFIC_LEFT_TO_START:
        	slotSize = placeLeftOfPanel(slotSize, size);
        	break;
        case SPECIFIC_ABOVE_PANEL:
        case SPECIFIC_ABOVE_START:
        	slotSize = placeAbovePanel(slotSize, size);
        	break;
        case SPECIFIC_RIGHT_TO_PANEL:
        case SPECIFIC_RIGHT_TO_START:
        case SPECIFIC_RIGHT_TO_DRAWER:
        	slotSize = placeRightOfPanel(slotSize, size);
        	break;
        case SPECIFIC_BELOW_PANEL:
        case SPECIFIC_BELOW_START:
        	slotSize = placeBelowPanel(slotSize, size);
        	break;
        case TOP_LEFT:
            slotSize = placeTopLeft(slotSize, size);
            break;
        case TOP_CENTER:
            slotSize = placeTopCenter(slotSize, size);
            break;
        case CENTER_LEFT:
            slotSize = placeCenterLeft(slotSize, size);
            break;
        case CENTER_CENTER:
            slotSize = placeCenter(slotSize, size);
            break;
        case CENTER_CENTER_OFF_PANEL:
        	slotSize = placeCenterOffPanel(slotSize, size);
            break;            
        case CENTER_RIGHT:
            slotSize = placeCenterRight(slotSize, size);
            break;
        case BOTTOM_LEFT:
            slotSize = placeBottomLeft(slotSize, size);
            break;
        case BOTTOM_CENTER:
            slotSize = placeBottomCenter(slotSize, size);
            break;
        case BOTTOM_RIGHT:
            slotSize = placeBottomRight(slotSize, size);
            break;
        }

        // mWidth and mHeight are set even when no slot was found; onTouch reads mHeight for its
        // margin.
        mWidth = slotSize;
        mHeight = slotSize;

        // Check top either left to detect if one been set, if not it's
        // invisible (hide state)
        if (mTop > -1 || mLeft > -1) {

            // The image keeps its aspect ratio and fills the slot along its longer side.
            com.evririo.lockscreen.ui.utils.ImageSize imageSize = computeImageSize(slotSize);

            // center the image inside the slot
            int wspace = (slotSize - imageSize.width) / 2;
            int hspace = (slotSize - imageSize.height) / 2;

            mDrawable.setVisible(true, false);

            // Beside the settings button all horizontal space goes on the left and all vertical
            // space below, so the image sits in the slot's top-right corner: a 135 px wide image
            // in a 270 px slot starts at left+134.
            if (pos == ImagePosition.SPECIFIC_LEFT_TO_SETTINGS){
                mDrawable.setBounds(
                        mLeft + wspace*2,
                        mTop,
                        mLeft + slotSize,
                        mTop + slotSize - hspace*2);
            } else {
                mDrawable.setBounds(
                        mLeft + wspace,
                        mTop + hspace,
                        mLeft + slotSize - wspace,
                        mTop + slotSize - hspace);
            }

            // Impressions are reported only when the context is a LockerActivity that is not
            // paused.
            if (mContext instanceof LockerActivity) {
                LockerActivity activity = (LockerActivity) mContext;
                if (!activity.isPaused()) {
                    GA.getInstance(mContext).reportOverlayImpression(
                            mSetterName, mTargetUri != null ? mTargetUri.toString() : "", mLocationName);
                }
            }

        } else {
            mDrawable.setVisible(false, false);
        }
    }

    /**
     * ratio is height / width. A 200 tall, 100 wide image in a 270 slot has ratio 2 and becomes
     * 135 wide and 270 tall; a 100 tall, 400 wide image has ratio 0.25 and becomes 270 wide and 67
     * tall. A zero intrinsic size fills the whole slot.
     */
    private com.evririo.lockscreen.ui.utils.ImageSize computeImageSize(int slotSize) {
        int height = mDrawable.getIntrinsicHeight();
        int width = mDrawable.getIntrinsicWidth();
        com.evririo.lockscreen.ui.utils.ImageSize res = null;

        if (height == 0 || width == 0) {
            res = new com.evririo.lockscreen.ui.utils.ImageSize(slotSize, slotSize);
        } else {
            float ratio = (float) height / (float) width;

            if (ratio > 1) {
                width = (int) (slotSize / ratio);
                height = slotSize;
            } else {
                width = slotSize;
                height = (int) (ratio * slotSize);
            }

            res = new com.evririo.lockscreen.ui.utils.ImageSize(height, width);
        }

        return res;
    }

    /**
     * Skipped when the panel has any content height. TOP_LEFT leaves target width and height at 0,
     * so the RIGHT_TO slot lands at (0, 0).
     */
    private int placeTopLeft(int slotSize, ImageSize size) {
        int[] slot = null;
        if (mPanelTop > 0) {
            return slotSize;
        }

        mTargetX = 0;
        mTargetY = 0;

        slot = findSlotAtLocation(slotSize, size, Location.RIGHT_TO);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    /**
     * With mTargetY at 0, the ABOVE branch puts the slot at y 0, centered horizontally on the
     * screen.
     */
    private int placeTopCenter(int slotSize, ImageSize size) {
        int[] slot = null;

        mTargetX = 0;
        mTargetY = 0;

        slot = findSlotAtLocation(slotSize, size, Location.ABOVE);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    /**
     * Skipped when the panel content reaches below the slot's top. The slot is centered vertically
     * on the left edge: with a 1800 px height and a 270 slot, y = 900 - 135 = 765.
     */
    private int placeCenterLeft(int slotSize, ImageSize size) {
        if (mPanelTop > (mScreenHeight - slotSize) / 2) {
            return slotSize;
        }

        int[] slot = null;

        slot = findSlotAtOffset(
                slotSize,
                size, 
                0,
                0,
                mScreenHeight / 2,
                -0.5);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    /**
     * Each coefficient is multiplied by the slot size and added to its anchor: -0.5 centers the
     * slot on the anchor, -1 ends it there and 0 starts it there.
     */
    private int placeCenter(int slotSize, ImageSize size) {
        int[] slot = null;
        
        slot = findSlotAtOffset(
                slotSize,
                size,
                mScreenWidth / 2,
                -0.5,
                mScreenHeight / 2,
                -0.5);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }
    
    /**
     * Centers horizontally on the area right of the panel: a 300 px panel on a 1080 px screen
     * gives an anchor of 300 + 390 = 690, minus half the slot.
     */
    private int placeCenterOffPanel(int slotSize, ImageSize size) {
        int[] slot = null;
        
        slot = findSlotAtOffset(
                slotSize,
                size,
                mSliderPanel.getWidth() + ((mScreenWidth - mSliderPanel.getWidth()) / 2),
                -0.5,
                mScreenHeight / 2,
                -0.5);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }    

    private int placeCenterRight(int slotSize, ImageSize size) {
        int[] slot = null;
        
        slot = findSlotAtOffset(
                slotSize,
                size,
                mScreenWidth,
                -1,
                mScreenHeight / 2,
                -0.5);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    /**
     * Skipped when the panel content reaches below the slot's top edge at the bottom of the
     * screen.
     */
    private int placeBottomLeft(int slotSize, ImageSize size) {
        if (mPanelTop > mScreenHeight - slotSize) {
            return slotSize;
        }

        int[] slot = null;
        
        slot = findSlotAtOffset(
                slotSize, 
                size,
                0,
                0,
                mScreenHeight,
                -1);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    /**
     * Passes SMALL instead of the requested size, so the slot is always the SMALL size and no
     * larger size is tried.
     */
    private int placeBottomCenter(int slotSize, ImageSize size) {
        int[] slot = null;
        
        slot = findSlotAtOffset(
                slotSize,
                ImageSize.SMALL,
                mScreenWidth / 2,
                -0.5,
                mScreenHeight,
                -1);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    private int placeBottomRight(int slotSize, ImageSize size) {
        int[] slot = null;
        
        slot = findSlotAtOffset(
                slotSize,
                size,
                mScreenWidth,
                -1,
                mScreenHeight,
                -1);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }
    
    /**
     * The slot ends half a target width left of the button's icon and shares its top: with target
     * x 636 and width 48 the slot ends at 612.
     */
    private int placeLeftOfSettings(int slotSize, ImageSize imageSize) {
    	int[] slot = null;

        slot = findSlotAtOffset(
                slotSize, 
                imageSize,
                mTargetX - mTargetWidth / 2,
                -1,
                mTargetY,
                0);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
	}
    
    /**
     * The slot's right edge lines up with the icon's right edge, and its top starts at the
     * button's bottom.
     */
    private int placeBelowSettings(int slotSize, ImageSize imageSize) {
    	int[] slot = null;

        slot = findSlotAtOffset(
                slotSize, 
                imageSize,
                mTargetX + mTargetWidth,
                -1,
                mTargetY + mTargetHeight,
                0);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
	}

    /**
     * The four panel and start placements reject a missing or empty target; the start anchor
     * passes because it is 1x1.
     */
    private int placeLeftOfPanel(int slotSize, ImageSize imageSize) {
        int[] slot = null;

        if (mTargetX < 0 || mTargetY < 0 || mTargetWidth <= 0
                || mTargetHeight <= 0) {
            return slotSize;
        }

        slot = findSlotAtLocation(slotSize, imageSize, Location.LEFT_TO);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    private int placeRightOfPanel(int slotSize, ImageSize imageSize) {
        int[] slot = null;

        if (mTargetX < 0 || mTargetY < 0 || mTargetWidth <= 0
                || mTargetHeight <= 0) {
            return slotSize;
        }

        slot = findSlotAtLocation(slotSize, imageSize, Location.RIGHT_TO);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }
    
    private int placeAbovePanel(int slotSize, ImageSize imageSize) {
        int[] slot = null;

        if (mTargetX < 0 || mTargetY < 0 || mTargetWidth <= 0
                || mTargetHeight <= 0) {
            return slotSize;
        }

        slot = findSlotAtLocation(slotSize, imageSize, Location.ABOVE);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    private int placeBelowPanel(int slotSize, ImageSize imageSize) {
        int[] slot = null;

        if (mTargetX < 0 || mTargetY < 0 || mTargetWidth <= 0
                || mTargetHeight <= 0) {
            return slotSize;
        }

        slot = findSlotAtLocation(slotSize, imageSize, Location.BELOW);

        if (slot != null && slot[0] > 0) {
            slotSize = slot[0];
            mTop = slot[1];
            mLeft = slot[2];
        }

        return slotSize;
    }

    /**
     * Index 0 is the slot edge, and it is the only index the methods here read. On a 1080 px wide
     * screen SMALL gives 270, MEDIUM 360 and LARGE 540; any size not listed falls to SMALL.
     */
    private int[] computeSizes(ImageSize imageSize) {
        int[] sizes = new int[] { 0, 0, 0 };

        switch (imageSize) {
        case MEDIUM:
            sizes[0] = mScreenWidth / 3;
            sizes[1] = mScreenWidth / 6;
            sizes[2] = mScreenHeight / 10;
            break;
        case LARGE:
            sizes[0] = mScreenWidth / 2;
            sizes[1] = mScreenWidth / 3;
            break;
        case SMALL:
        default:
            sizes[0] = mScreenWidth / 4;
            sizes[1] = mScreenWidth / 18;
            sizes[2] = mScreenHeight / 9;
            break;
        }

        return sizes;
    }

    /**
     * LARGE falls back to MEDIUM and MEDIUM to SMALL, so the result is the largest size that fits,
     * or null; the slot array holds {size, top, left}.
     */
    private int[] findSlotAtLocation(int defaultSize, ImageSize size,
            Location loc) {
        int[] slot = null;

        if (size == ImageSize.SMALL) {
            slot = findSlotForLocation(size, loc);
        } else if (size == ImageSize.MEDIUM) {
            if ((slot = findSlotForLocation(size, loc)) == null) {
                slot = findSlotAtLocation(defaultSize, ImageSize.SMALL, loc);
            }
        } else if (size == ImageSize.LARGE) {
            if ((slot = findSlotForLocation(size, loc)) == null) {
                slot = findSlotAtLocation(defaultSize, ImageSize.MEDIUM, loc);
            }
        }

        return slot;
    }
    
    /**
     * Same LARGE, MEDIUM, SMALL fallback as findSlotAtLocation, but for slots positioned by anchor
     * and coefficient.
     */
    private int[] findSlotAtOffset(int defaultSize, ImageSize size,
                                  int x, double xCoof, int y, double yCoof) {
        int[] slot = null;

        if (size == ImageSize.SMALL) {
            slot = computeOffsetSlot(size, x, xCoof, y, yCoof);
        } else if (size == ImageSize.MEDIUM) {
            if ((slot = computeOffsetSlot(size, x, xCoof, y, yCoof)) == null) {
                slot = findSlotAtOffset(defaultSize, ImageSize.SMALL, x, xCoof, y, yCoof);
            }
        } else if (size == ImageSize.LARGE) {
            if ((slot = computeOffsetSlot(size, x, xCoof, y, yCoof)) == null) {
                slot = findSlotAtOffset(defaultSize, ImageSize.MEDIUM, x, xCoof, y, yCoof);
            }
        }

        return slot;
    }    

    private int[] computeOffsetSlot(ImageSize size, int x, double xCoof, int y, double yCoof) {
        int[] slotSizes = computeSizes(size);

        // The compound assignment truncates the double result back to int.
        x += slotSizes[0] * xCoof;
        y += slotSizes[0] * yCoof;

        // Allows the slot to pass the right or bottom edge by fewer than 10 px: with width 1080
        // and slot 270, x 810 gives 1070 and is kept, while x 820 gives 1080 and is rejected.
        if (y < 0 || x < 0 || slotSizes[0] + y - 10 >= mScreenHeight
                || slotSizes[0] + x - 10 >= mScreenWidth) {
            return null;
        }

        return makeSlot(slotSizes[0], x, y);
    }    

    /**
     * Returns {slotSize, top, left}. When the target's top or left matches the widget frame, or
     * the frame's left is 0, a slot starting left of mPanelWidth is refused; with a 300 px panel,
     * x 0 returns null.
     */
    private int[] makeSlot(int slotSize, int x, int y) {

        if (mTargetY == mWidgetY || mTargetX == mWidgetX || mWidgetX == 0) {
            if (x < mPanelWidth) {
                return null;
            }

            return new int[] { slotSize, y, x };
        } else {
            return new int[] { slotSize, y, x };
        }
    }

    /**
     * LEFT_TO ends the slot at the target's left and centers it vertically on the target. RIGHT_TO
     * starts it at the target's right. ABOVE leaves a 10 px gap, and BELOW sits directly under the
     * target; both center horizontally on the screen, not the target. Example: ABOVE a target at y
     * 300 with slot 270 gives y = 300 - 270 - 10 = 20.
     */
    private int[] findSlotForLocation(ImageSize size, Location loc) {
        int y = -1;
        int x = -1;
        int[] slotSizes = computeSizes(size);

        switch (loc) {
        case LEFT_TO:
            y = mTargetY + (mTargetHeight - slotSizes[0]) / 2;
            x = mTargetX - slotSizes[0];
            break;
        case RIGHT_TO:
            y = (mTargetHeight > 0) ? mTargetY
                    + (mTargetHeight - slotSizes[0]) / 2 : mTargetY;
            x = mTargetX + mTargetWidth;
            break;
        case ABOVE:
            y = (mTargetY > 0) ? mTargetY - slotSizes[0] - 10
                    : 0;
            x = (mScreenWidth - slotSizes[0]) / 2;
            break;
        case BELOW:
            y = mTargetY + mTargetHeight;
            x = (mScreenWidth - slotSizes[0]) / 2;
            break;
        }

        // Same bounds rule as computeOffsetSlot, allowing fewer than 10 px of overhang.
        if (y < 0 || x < 0 || slotSizes[0] + y - 10 >= mScreenHeight
                || slotSizes[0] + x - 10 >= mScreenWidth) {
            return null;
        }

        return makeSlot(slotSizes[0], x, y);
    }

    @Override
    public void onMeasure(int width, int height) {

    }

    /**
     * Alpha comes from the fade animator and is 255 before any fade has started.
     */
    @Override
    public void onDraw(final Canvas canvas) {

        if (mState == State.GONE || !mIsVisible) {
            return;
        }

        int alpha = 255;
        if (mAlphaAnimator != null) {
            alpha = mAlphaAnimator.getAlphaAt(SystemClock.uptimeMillis());
        }

        if (mDrawable != null) {
            mDrawable.setAlpha(alpha);
            mDrawable.draw(canvas);
        }
    }

    /**
     * isRunning only turns false when getAlphaAt samples a time past the interval, so this stays
     * true until a draw reads an alpha after the fade has ended.
     */
    @Override
    public boolean isAnimated() {
        return mState != State.GONE && mAlphaAnimator.isRunning();
    }

    /**
     * Fades out only while the overlay is unpressed, lies above the height of the panel's active
     * child, and is not already INVISIBLE or GONE; the drawable's visibility flag is left as it
     * is.
     */
    public void hide() {

        if (mPrefs != null && !mPrefs.getBoolean("OVERLAY_IMAGE_PRESSED", false)) {
            if (mTop < mSliderPanel.getActiveChildHeight() && mState != State.INVISIBLE && mState != State.GONE) {
                setState(State.INVISIBLE);
                mAlphaAnimator.start(SystemClock.uptimeMillis(), false);
            }
        }
    }

    /**
     * Resets the state to INERT and fades back in; if a fade-out is still running, start reverses
     * it from the current alpha.
     */
    public void show() {
        if (mPrefs != null && !mPrefs.getBoolean("OVERLAY_IMAGE_PRESSED", false)) {
            if (mState != State.INERT) {
                setState(State.INERT);
            }

            if (mDrawable != null){
                mDrawable.setVisible(true, false);
            }

            mAlphaAnimator.start(SystemClock.uptimeMillis(), true);
        }
    }

    public void setState(State state) {
        this.mState = state;
    }

    public State getState() {
        return mState;
    }

    /**
     * Handles only ACTION_DOWN inside the drawable bounds, with the panel inactive. The first such
     * tap stores the pressed flag before launching anything, so the overlay is used up even when
     * nothing opens. Returns true for any tap in the area, even after the flag was set.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
    	
        boolean ret = false;
        // Ignore movements
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return ret;
        }

        if (hitTestImage(event) == false) {
            Logger.d(
                    TAG,
                    "onTouch() - event coordinates intersected with image icon! NOT handling touch event! return false!");
            return ret;
        }

        if (mLeft < 0 || mTop < 0) {
            return ret;
        }

        // The accepted area extends half the slot height beyond the slot on every side.
        final int margin = mHeight / 2;
        final float x = event.getX();
        final float y = event.getY();

        final boolean onX = x > mLeft - margin && x < mLeft + mWidth + margin;
        final boolean onY = y > mTop - margin && y < mTop + mHeight + margin;

        if (onX && onY && LockerActivity.getSliderPanel().isActive() == false) {
            if (mPrefs.getBoolean("OVERLAY_IMAGE_PRESSED", false) == false) {
                final SharedPreferences.Editor e = mPrefs.edit();
                e.putBoolean("OVERLAY_IMAGE_PRESSED", true);
                e.apply();

                mAlphaAnimator.start(SystemClock.uptimeMillis(), false);
                SurfaceView.getInstance().invalidateView();

                if (mTargetUri != null && mTargetUri.getScheme() == null) {
                    mTargetUri = Uri.parse("startdrawer://"
                            + mTargetUri.getPath());
                }

                if (mTargetUri != null && mTargetUri.getScheme() != null
                        && mTargetUri.getScheme().equals("startdrawer")) {
                    ILockScreenPlugin plugin = PluginsController
                            .getDefaultInstance().getPluginById(
                                    mTargetUri.getAuthority());

                    // An unknown plugin id opens nothing and reports no click.
                    if (plugin != null) {
                        LockerActivity.getCurrentActivity().openPlugin(plugin.getPluginId());
                        GA.getInstance(mContext).reportOverlayClick(
                                mSetterName, plugin.getPluginId(),
                                mTargetUri.toString());
                    }
                } else if (mTargetUri != null) {
                    // Any other scheme is handed to the system as a VIEW intent. The context is
                    // the localized one, not an activity, so the intent starts a new task.
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(mTargetUri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GA.getInstance(mContext).reportOverlayClick(mSetterName,
                            "", mTargetUri.toString());
                    mContext.startActivity(it);
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The left, top and right edges count as hits; the bottom edge does not.
     */
    private boolean hitTestImage(final MotionEvent event) {

        if (mDrawable == null) {
            return false;
        }

        Rect imageBounds = mDrawable.getBounds();
        int x1 = imageBounds.left; // the left coordinate of the rect
        int y1 = imageBounds.top; // the top coordinate
        int x2 = imageBounds.right; // the right coordinate
        int y2 = imageBounds.bottom; // the bottom coordinate
        int imgWidth = x2 - x1; // the width of the image
        int imgHeight = y2 - y1; // the height of the image
        float localX = event.getX();
        float localY = event.getY();
        boolean hitX = localX >= x1 && localX <= x1 + imgWidth;
        boolean hitY = localY >= y1 && localY < y1 + imgHeight;
        return hitX && hitY;
    }

    /**
     * Stores the pressed flag when the given plugin is the one the startdrawer target points to,
     * so later hide and show calls and the next construction treat the overlay as used.
     */
    public void markPressedForPlugin(ILockScreenPlugin plugin) {
        if (mTargetUri == null
                || !"startdrawer".equals(mTargetUri.getScheme())) {
            return;
        }

        String authority = mTargetUri.getAuthority();
        boolean pressed = mPrefs.getBoolean("OVERLAY_IMAGE_PRESSED", false);

        if (plugin.getPluginId().equals(authority) && !pressed) {
            SharedPreferences.Editor e = mPrefs.edit();
            e.putBoolean("OVERLAY_IMAGE_PRESSED", true);
            e.apply();
        }
    }

	@Override
	public void onShowStarted() {
		// do nothing
	}

	@Override
	public void onShowFinished() {
		// do nothing
	}

	@Override
	public void onHideStarted() {
		// do nothing
	}

	@Override
	public void onHideFinished() {
		// do nothing
	}

	/**
	 * The value is stored only after a drawable exists and only when it is between 0 and 255.
	 */
	@Override
	public void setOpacity(int value) {
		if (mDrawable != null && value >= 0 && value <=  255) {
			mOpacity = value;
		}
	}

	@Override
	public void onSelected() {
	}

	@Override
	public void onDeselected() {
	}
	
    /**
     * Linear alpha ramp over a fixed interval. Forward runs go from the start alpha to the end
     * alpha, and reverse runs go back. Every method is synchronized, because the state is read on
     * the drawing path and changed by start.
     */
    private static class AlphaAnimator {

        public interface AnimationListener {

            public void onAnimationEnd();
        }

        private int mEndAlpha;

        private int mStartAlpha;

        private long mInterval;

        private long mStartTime;

        private boolean mRunning = false;

        private boolean mReverse = false;

        private AnimationListener mListener;

        public synchronized boolean isRunning() {
            return mRunning;
        }

        public synchronized void setRange(long interval, int start, int end) {

            mInterval = interval;
            mStartAlpha = start;
            mEndAlpha = end;
        }

        /**
         * Restarting while running shifts the start time so the new direction continues from the
         * current alpha. With range 255 to 0 over 750 ms, a fade-out at alpha 102 reversed gives
         * (0 - 102) / (0 - 255) = 0.4 of 750 = 300 ms back, and interpolateDown then yields 255 *
         * 0.4 = 102.
         */
        public synchronized void start(long startTime, boolean reverse) {

            if (mRunning) {
                int alpha = getAlphaAt(startTime);
                double dt;
                if (reverse) {
                    dt = (mEndAlpha - (double) alpha)
                            / (mEndAlpha - mStartAlpha);
                    dt *= mInterval;
                } else {
                    dt = (mStartAlpha - (double) alpha)
                            / (mStartAlpha - mEndAlpha);
                    dt *= mInterval;
                }

                startTime -= dt;
            }

            mReverse = reverse;
            mStartTime = startTime;
            mRunning = true;
        }

        /**
         * Returns the alpha at the given time, interpolated linearly between
         * the start and end alpha over the animation interval.
         */
        public synchronized int getAlphaAt(long time) {

            // Before the first start, or with a zero interval, the alpha is fully opaque.
            if (mStartTime == 0 || mInterval == 0) {
                return 255;
            }

            if (!mReverse) {
                return interpolateUp(time);
            } else {
                return interpolateDown(time);
            }
        }

        /**
         * Once finished it holds the end alpha, so a completed fade-out stays at 0. On reaching
         * the end it clears mRunning and calls the listener if one is set.
         */
        private int interpolateUp(long time) {
            int alpha = 255;

            if (!mRunning) {
                return mEndAlpha;
            }

            double dt = (time - mStartTime) / (double) mInterval;

            if (dt <= 0) {
                alpha = mStartAlpha;
            } else if (dt >= 1) {
                mRunning = false;
                if (mListener != null) {
                    mListener.onAnimationEnd();
                }
                alpha = mEndAlpha;
            } else {
                alpha = (int) (mStartAlpha + (mEndAlpha - mStartAlpha) * dt);
            }
            return alpha;
        }

        /**
         * Runs from the end alpha back to the start alpha and holds the start alpha once finished,
         * so a completed fade-in stays at 255.
         */
        private int interpolateDown(long time) {
            int alpha = 255;
            if (!mRunning) {
                return mStartAlpha;
            }
            double dt = (time - mStartTime) / (double) mInterval;

            if (dt <= 0) {
                alpha = mEndAlpha;
            } else if (dt >= 1) {
                mRunning = false;
                alpha = mStartAlpha;
            } else {
                alpha = (int) (mEndAlpha - ((mEndAlpha - mStartAlpha) * dt));
            }
            return alpha;
        }
    }

    /**
     * Null when configuration failed before the position was stored or never ran.
     */
    public ImagePosition getPosition() {
        return mPosition;
    }

}
