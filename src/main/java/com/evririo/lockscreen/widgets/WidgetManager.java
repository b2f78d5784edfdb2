/*
 * Coordinates the lock-screen widgets. It builds clock, date, battery and alarm widgets, keeps the
 * subset whose isEnabled is true, and hands their layout to an IWidgetAlignPattern chosen from a
 * preference. Draw, touch and opacity calls from the scene go to the enabled widgets and to an
 * optional music player widget. Refreshing the enabled list, relayout, long-press detection and
 * the impression report are queued as messages on one Handler, so repeated requests collapse into
 * one. A long press switches to absolute layout and starts a drag; dropping the widget onto the
 * trash-can icon turns its enabled preference off. Static helpers apply boolean widget preferences
 * from an Intent and report their state.
 */
package com.evririo.lockscreen.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.child.IOnDragListener;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.DrawController;
import com.evririo.lockscreen.ui.OpacityListener;
import com.evririo.lockscreen.ui.IconChild;
import com.evririo.lockscreen.ui.utils.LocaleManager;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WidgetManager implements IOnDragListener, OpacityListener {

    private final static String TAG = WidgetManager.class.getSimpleName();
    private DrawController mDrawController;
    private Context mContext;
    /**
     * Copy-on-write, so the draw, touch and opacity loops iterate over a snapshot while
     * updateEnabledWidgets clears and refills the list.
     */
    private final List<AbstractWidget> mEnabledWidgets;
    /**
     * Drawn every frame and placed at the bottom centre in layoutWidgets. Its tag holds the widget
     * now hovering over it, or null when none is.
     */
    private final IconChild mTrashCan;

    private IWidgetAlignPattern mWidgetPattern;
    /**
     * Last size accepted by layoutWidgets and reused by MSG_RELAYOUT. It stays -1 until the first
     * valid layout, and layoutWidgets rejects -1.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;
    /**
     * Point of the ACTION_DOWN that armed the long tap; BeginDrag starts from it.
     */
    private int mDownX = -1;
    private int mDownY = -1;
    /**
     * Previous drag point, set at the end of every onDrag call. Drag moves the widget by the
     * difference between the new point and this one.
     */
    private int mLastTouchX;
    private int mLastTouchY;
    /**
     * Set by a down on a widget and cleared on up or cancel. onTouch returns it, so the moves of
     * that gesture are consumed.
     */
    private boolean mHandlingGesture = false;
    /**
     * Last value passed to setOpacity, where 255 is fully opaque. A player widget attached later
     * starts at this value.
     */
    private int mCurrentOpacity = 255;

    private AbstractWidget mDraggedWidget;

    /**
     * Handler message codes. Codes 5 and 6 are declared next to requestUpdateData.
     */
    private final static int MSG_UPDATE_WIDGETS = 1;
    private final static int MSG_RELAYOUT = 2;
    private final static int MSG_LONGTAP = 3;
    private final static int MSG_REPORT_NPWM_IMPRESSION = 4;


    /**
     * Whether the impression for the current player widget has been reported. removePlayerWidget
     * resets it.
     */
    private boolean mNpwmImpressionReported = false;

    private IMusicWidgetListener mMusicWidgetListener;

    private final Handler mUIHandler;

    //----------------------- Music player widget -------------------------
    MusicPlayerWidget mMediaPlayerWidget;

    /**
     * Widgets, which are managed by {@link WidgetManager} facade
     */
    ClockWidget mClockWidget;
    DateWidget mDateWidget;
    BatteryWidget mBatteryWidget;
    AlarmWidget mAlarmWidget;

    /**
     * Static, so getWidgets can read it without an instance. Each constructor call replaces it.
     */
    private static List<AbstractWidget> mAllWidgets;

    //---------------------------------------------------------------------

    public WidgetManager(final Context context,
            final DrawController drawController) {

        this.mEnabledWidgets = new CopyOnWriteArrayList<AbstractWidget>();
        mDrawController = drawController;

        // A no-argument Handler binds to the Looper of the constructing thread, so every message
        // below runs on that thread.
        mUIHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                final Span span = Span.forName(TAG, "handleMessage: msg=" + msg);
                switch (msg.what) {
                case MSG_UPDATE_WIDGETS:
                    updateEnabledWidgets();
                    break;
                case MSG_RELAYOUT:
                    // Uses the stored size. Before any valid layout the -1 values make
                    // layoutWidgets return without doing anything.
                    WidgetManager.this.layoutWidgets(mScreenWidth, mScreenHeight);
                    break;
                case MSG_LONGTAP: {
                    AbstractWidget activeWidget = (AbstractWidget) msg.obj;
                    // Reached when the finger stayed within the touch slop for the whole
                    // long-press timeout. The drag begins at the original down point.
                    WidgetManager.this.onDrag(activeWidget, DragEvent.BeginDrag, mDownX, mDownY);
                    break;
                }
                case MSG_REPORT_NPWM_IMPRESSION:
                    reportNpwmImpression();
                    break;
                // MSG_UPDATE_DATA_CLOCK, sent by requestUpdateData. A disabled clock is skipped.
                case 5: {
                    if (mClockWidget.isEnabled()) {
                        mClockWidget.updateData();
                    }
                    break;
                }
                // MSG_UPDATE_DATA_DATE, sent by requestUpdateData. A disabled date widget is
                // skipped.
                case 6: {
                    if (mDateWidget.isEnabled()) {
                        mDateWidget.updateData();
                    }
                    break;
                }
                }
                span.done();
            }
        };

        // mContext is used for strings, preferences and system services. The widgets receive the
        // context that was passed in.
        mContext = createLocaleContext(context);

        mClockWidget = new ClockWidget(context, 0, this);
        mDateWidget = new DateWidget(context, 0, this);
        mBatteryWidget = new BatteryWidget(context, 0, this);
        mAlarmWidget = new AlarmWidget(context, 0, this);
        // Queued rather than run inline. It reads mAllWidgets through getAllWidgets, and that list
        // is filled by createAllWidgetsList further down this constructor.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {

            @Override
            public void run() {
                for (AbstractWidget widget : getAllWidgets()) {
                    widget.updateStyle();
                    widget.updateData();
                }
            }
        });

        createAllWidgetsList();
        // Has no icon until a drag begins.
        mTrashCan = new IconChild(context, 0);
    }

    public List<AbstractWidget> getAllWidgets() {
        return mAllWidgets;
    }

    private Context createLocaleContext(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below Nougat, apply the current locale to the context
            LocaleManager.applyCurrentLocale(context);
        }
        // From Nougat on, the context is returned unchanged.
        return context;
    }

    /**
     * When the music-widget setting is on, the list also holds the alarm widget. Otherwise the
     * alarm widget gets none of the updates, drawing or lifecycle calls made through this list.
     * Arrays.asList returns a fixed-size list.
     */
    private void createAllWidgetsList() {
        if (Application.getInstance().getSettings().widgetSettings.musicWidgetEnabled.get()) {
            // add alarm widget
            mAllWidgets = Arrays.asList(mClockWidget, mDateWidget, mBatteryWidget, mAlarmWidget);
        } else {
            mAllWidgets = Arrays.asList(mClockWidget, mDateWidget, mBatteryWidget);
        }
    }

    /**
     * Rebuilt from isEnabled each time, then a relayout is queued so the pattern positions only
     * the current set.
     */
    private void updateEnabledWidgets() {
        this.mEnabledWidgets.clear();
        for (AbstractWidget widget : mAllWidgets) {
            if (widget.isEnabled()) {
                mEnabledWidgets.add(widget);
            }
        }
        requestRelayout();
    }

    /**
     * The result is needRedraw OR-ed with every enabled widget's draw result; the player widget's
     * result is ignored. The trash can is drawn first, so widgets appear above it.
     */
    public boolean drawScreenWidgets(boolean needRedraw, Canvas canvas) {

        mTrashCan.draw(canvas);

        for (AbstractWidget b : mEnabledWidgets) {
            if (b.draw(canvas)) {
                needRedraw = true;
            }
        }

        if (mMediaPlayerWidget != null) {
            mMediaPlayerWidget.draw(canvas);
        }

        return needRedraw;
    }

    public void layoutWidgets(int width, int height) {

        // A zero or negative size, or no pattern yet (one is set in onResume), is ignored and the
        // size is not stored.
        if (width <= 0 || height <= 0 || mWidgetPattern == null) {
            return;
        }

        this.mScreenWidth = width;
        this.mScreenHeight = height;
        mWidgetPattern.layoutWidgets(width, height);

        LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
        if (lockerActivity != null) {
            lockerActivity.invalidate();
        }

        // Centred horizontally at 90% of the height; a 1080x1920 screen puts it at (540, 1728).
        mTrashCan.setPosition(mScreenWidth / 2, (int) (mScreenHeight * 0.90f));

        if (mMediaPlayerWidget != null) {
            mMediaPlayerWidget.layout(width, height);
        }
    }

    /**
     * @return all created widgets (both enabled & disabled)
     */
    public static List<AbstractWidget> getWidgets() {
        // Returns a copy, so callers cannot change the shared list. Returns null before any
        // manager has been built.
        return mAllWidgets == null ? null : new ArrayList<AbstractWidget>(mAllWidgets);
    }

    public BatteryWidget getBatteyWidget() {
        return mBatteryWidget;
    }

    /**
     * Resumes every widget, re-reads the pattern preference, then rebuilds the enabled list, which
     * queues a relayout.
     */
    public void onResume() {
        for (AbstractWidget widget : mAllWidgets) {
            widget.onResume();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext
                .getApplicationContext());

        String patternName = preferences.getString(
                mContext.getString(R.string.widget_pattern_key),
                mContext.getString(R.string.wp_theme_default));

        applyAlignPattern(patternName);
        updateEnabledWidgets();
    }

    private void applyAlignPattern(String stPattern) {
        // The default value is replaced by the current theme's description, which is then matched
        // like any other pattern name.
        if (stPattern.equals(mContext.getString(R.string.wp_theme_default))) {
            // recursive call to apply pattern independent from the preference
            applyAlignPattern(Application.getInstance().getThemeManager().getCurrentTheme()
                    .getDescription());
            return;
        }

        // A new pattern is created only when the pref key changes, so an existing
        // AbsolutePositionPattern keeps its state across resumes.
        if (mWidgetPattern == null || !mWidgetPattern.getPrefKey().equals(stPattern)) {
            mWidgetPattern = createPatternByName(stPattern);
        }
    }

    /**
     * Handle touch events for widgets. Return true if the event was consumed
     * by a widget or by a widget gesture.
     */
    public boolean onTouch(MotionEvent event) {
        // Widgets, then the player widget, see the event first. If any of them consumes it, the
        // gesture logic below is skipped.
        boolean consume = false;

        for (AbstractWidget w : mEnabledWidgets) {
            if (w.onTouch(event)) {
                return true;
            }
        }

        if (mMediaPlayerWidget != null && mMediaPlayerWidget.onTouch(event)) {
            return true;
        }

        int action = event.getAction();
        int evX = (int) event.getX();
        int evY = (int) event.getY();

        // Handle long tap
        if (action == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {

            // Bounds are exclusive. The first enabled widget containing the point arms a delayed
            // long tap with itself as msg.obj. A down outside every widget leaves mHandlingGesture
            // unchanged.
            for (AbstractWidget w : mEnabledWidgets) {
                int wx = w.getX();
                int wy = w.getY();
                if (evX > wx && evX < wx + w.getWidth() && evY > wy && evY < wy + w.getHeight()) {
                    Message lpMsg = mUIHandler.obtainMessage(MSG_LONGTAP, w);
                    mUIHandler.sendMessageDelayed(lpMsg, ViewConfiguration.getLongPressTimeout());
                    mDownX = evX;
                    mDownY = evY;
                    mHandlingGesture = true;
                    break;
                }
            }

        } else if (mUIHandler.hasMessages(MSG_LONGTAP) && action == MotionEvent.ACTION_MOVE) {
            int dX = evX - mDownX;
            int dY = evY - mDownY;
            int touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
            // Squared distances avoid a square root. With a slop of 8, a move of (6, 6) gives 72 >
            // 64, so the long tap is cancelled.
            if (dX * dX + dY * dY > touchSlop * touchSlop) {
                mUIHandler.removeMessages(MSG_LONGTAP);
            }

        } else if (mUIHandler.hasMessages(MSG_LONGTAP)
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // Lifting before the timeout cancels the long tap and consumes the up.
            mUIHandler.removeMessages(MSG_LONGTAP);
            mHandlingGesture = false;
            return true;

        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mDraggedWidget != null) {

            // Once the long tap has fired, its message is gone, so this branch ends the drag.
            onDrag(mDraggedWidget, DragEvent.EndDrag, evX, evY);
            mHandlingGesture = false;
            return true;

        } else if (action == MotionEvent.ACTION_MOVE && mDraggedWidget != null) {

            // Continues to the final return, which reports mHandlingGesture.
            onDrag(mDraggedWidget, DragEvent.Drag, evX, evY);

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

            mHandlingGesture = false;
            return true;
        }

        // True for the rest of a gesture that began on a widget.
        consume = mHandlingGesture;
        return consume;
    }

    public AlarmWidget getAlarmWidget() {
        return mAlarmWidget;
    }

    public void onPause() {
        for (AbstractWidget widget : mAllWidgets) {
            widget.onPause();
        }
        // The absolute pattern stores the widget positions when the screen pauses.
        if (mWidgetPattern instanceof AbsolutePositionPattern) {
            AbsolutePositionPattern absPattern = (AbsolutePositionPattern) mWidgetPattern;
            absPattern.saveState();
        }
    }

    /**
     * Pending updates are removed before sending, so a burst of calls leads to one rebuild.
     */
    public void postWidgetsUpdate() {
        Message msg = mUIHandler.obtainMessage(MSG_UPDATE_WIDGETS);
        mUIHandler.removeMessages(msg.what);
        msg.sendToTarget();
    }

    static String getUniqueWidgetId(String simpleName) {
        // For example, "Clock" gives "widgets.Clock".
        return String.format("widgets.%s", simpleName);
    }

    /*
         * The code below works only with boolean widget preferences.
         */

    private enum WidgetsRegistry {
        /**
         * Only these widgets are handled by the static preference helpers below; the alarm widget
         * is not listed.
         */
        CLOCK(ClockWidget.makeWidgetPersistenceData()), BATTERY(BatteryWidget
                .makeWidgetPersistenceData()), DATE(DateWidget.makeWidgetPersistenceData());

        public final WidgetPersistenceData persistenceData;

        private WidgetsRegistry(WidgetPersistenceData wdp) {
            this.persistenceData = wdp;
        }
    }

    /**
     * Each preference key is read as a string extra. "true", in any case, parses to true, and any
     * other non-null value to false. The value is written together with "<key>_byuser" set to
     * false. Editors are grouped per SharedPreferences, so each file is applied once.
     */
    @SuppressLint("CommitPrefEdits")
    public static void updateWidgetsFromIntent(
            final Intent data, final Context context) {

        // Without extras, nothing is changed.
        if (data.getExtras() == null) {
            return;
        }

        Map<SharedPreferences, SharedPreferences.Editor> map =
                new HashMap<SharedPreferences, SharedPreferences.Editor>();

        for (WidgetsRegistry widget : WidgetsRegistry.values()) {
            for (final WidgetPreference preference : widget.persistenceData
                    .getAllBooleanPreferences()) {
                final String bool = data.getStringExtra(preference
                        .getKey());
                if (bool != null) {
                    boolean value = Boolean.parseBoolean(bool);
                    SharedPreferences prefs = widget
                            .persistenceData.getPreferences(context);
                    // One editor per preferences file
                    if (map.get(prefs) == null) {
                        map.put(prefs, prefs.edit());
                    }

                    Logger.d(TAG, String.format("updateWidgetsFromIntent: key=%s value=%b",
                            preference, value));
                    map.get(prefs).putBoolean(
                            preference.getPersistanceKey(), value);
                    map.get(prefs).putBoolean(
                            String.format("%s_byuser",
                                    preference.getPersistanceKey()), false);
                }
            }
        }

        for (SharedPreferences.Editor editor : map.values()) {
            // apply writes each file asynchronously.
            editor.apply();
        }
    }

    /**
     * Each widget's info is preceded by a comma, so the result starts with one, for example
     * ",a,b,c".
     */
    public static String getWidgetsInfo(final Context context) {
        final StringBuilder sb = new StringBuilder();
        for (WidgetsRegistry widget : WidgetsRegistry.values()) {
            sb.append(",").append(widget.persistenceData
                    .getBooleanPreferencesInfo(context));
        }
        return sb.toString();
    }

    public static void setupPreference(final Preference widgetPreference,
            final PreferenceScreen parentPreference, final Context context) {
        // Starts disabled. It is enabled only when the key matches a registry widget's enabled key
        // and that widget's toggle preference is true. A false visible preference removes it from
        // the screen.
        widgetPreference.setEnabled(false);
        WidgetPersistenceData wdp = findDataByKey(widgetPreference
                .getKey());
        if (wdp != null) {
            widgetPreference.setEnabled(wdp.isToggle(context));
            if (!wdp.isVisible(context)) {
                parentPreference.removePreference(widgetPreference);
            }
        }
    }

    /**
     * Returns null when no registry widget's enabled key matches.
     */
    private static WidgetPersistenceData findDataByKey(String key) {
        for (WidgetsRegistry widget : WidgetsRegistry.values()) {
            if (widget.persistenceData.getEnabledPersistanceKey().equals(key)) {
                return widget.persistenceData;
            }
        }
        return null;
    }

    //--------------------- OpacityListener ---------------------------------

    @Override
    public void setOpacity(int opacity) {
        // Stored so that a player widget attached later gets the same opacity.
        mCurrentOpacity = opacity;
        for (AbstractWidget widget : mEnabledWidgets) {
            widget.setOpacity(opacity);
        }
        if (mMediaPlayerWidget != null) {
            mMediaPlayerWidget.setOpacity(opacity);
        }
        // At full opacity, an impression report is scheduled.
        if (opacity >= 255) {
            onNpwmVisible();
        }

    }

    /**
     * @return bounds in which widget should be drawn
     */
    public Rect getBounds() {
        // Delegates to the current pattern, which onResume sets.
        return mWidgetPattern.getWidgetsBounds();
    }

    public Context getContext() {
        return mContext;
    }

    public void updateUiResources() {
        for (AbstractWidget aw : mAllWidgets) {
            aw.updateStyle();
        }
    }

    /**
     * Removing before sending leaves at most one relayout pending.
     */
    public void requestRelayout() {
        mUIHandler.removeMessages(MSG_RELAYOUT);
        mUIHandler.sendEmptyMessage(MSG_RELAYOUT);
    }

    public List<AbstractWidget> getEnabledWidgets() {
        return mEnabledWidgets;
    }

    /**
     * Names are compared with localized strings, and unknown names fall back to centered. The
     * absolute pattern receives the previous pattern.
     */
    public IWidgetAlignPattern createPatternByName(String patternName) {
        if (patternName.equals(mContext.getString(R.string.wp_centered))) {
            return new CenteredPattern(this);
        } else if (patternName.equals(mContext.getString(R.string.wp_alignTopRight))) {
            return new AlignTopRightPattern(this, mDrawController);
        } else if (patternName.equals(mContext.getString(R.string.wp_absolute))) {
            return new AbsolutePositionPattern(this, mDrawController, mWidgetPattern);
        }
        return new CenteredPattern(this);

    }

    @Override
    public void onDrag(SceneChild drawnChild, DragEvent event, int x, int y) {

        switch (event) {
        case BeginDrag:
            // Half opacity (125 of 255) while dragging. Absolute layout is saved to preferences,
            // so it still holds after the next onResume, and it is applied at once.
            mDraggedWidget = (AbstractWidget) drawnChild;
            mDraggedWidget.setOpacity(125);

            String key = mContext.getString(R.string.widget_pattern_key);
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(mContext.getApplicationContext());
            pref.edit()
                    .putString(key, mContext.getString(R.string.wp_absolute))
                    .apply();

            applyAlignPattern(mContext.getString(R.string.wp_absolute));
            requestRelayout();
            mTrashCan.setIcon(getContext().getResources().getDrawable(
                    R.drawable.icon_trashcan_normal));
            mTrashCan.setTag(null);
            mDrawController.collapseLayout();
            break;

        case Drag:
            // The change since the previous event, so the widget follows the finger.
            int dX = x - mLastTouchX;
            int dY = y - mLastTouchY;
            mDraggedWidget.setPosition(dX + mDraggedWidget.getX(), dY + mDraggedWidget.getY());
            mDrawController.requestRedraw();

            // Hover is detected when the widget centre lies within a radius of the smaller widget
            // side from the trash can. For a 200x100 widget the radius is 100, and an offset of
            // (60, -80) gives 3600+6400=10000 <= 10000, which counts as hovering.
            int distanceX = (drawnChild.getX() + drawnChild.getWidth() / 2) - mTrashCan.getX();
            int distanceY = (drawnChild.getY() + drawnChild.getHeight() / 2) - mTrashCan.getY();

            int radius = Math.min(drawnChild.getWidth(), drawnChild.getHeight());

            if (distanceX * distanceX + distanceY * distanceY <= radius * radius) {
                // The tag makes the icon change and the 30 ms vibration happen only on entering
                // the hover zone.
                if (mTrashCan.getTag() == null) {
                    mTrashCan.setIcon(getContext().getResources().getDrawable(
                            R.drawable.icon_trashcan_hover));
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE))
                            .vibrate(30);
                    mTrashCan.setTag(drawnChild);
                }
            } else if (mTrashCan.getTag() != null) {
                mTrashCan.setIcon(getContext().getResources().getDrawable(
                        R.drawable.icon_trashcan_normal));
                mTrashCan.setTag(null);
            }
            break;

        case EndDrag:
            // A drop while hovering writes false to the widget's enabled key. Any other drop
            // passes the move to the pattern, which is cast to absolute because BeginDrag switched
            // to it.
            if (mTrashCan.getTag() == drawnChild) {
                final AbstractWidget widget = (AbstractWidget) drawnChild;
                final String enabledPersistanceKey = widget
                        .getPersistance().getEnabledPersistanceKey();
                PreferenceManager
                        .getDefaultSharedPreferences(mContext)
                        .edit()
                        .putBoolean(enabledPersistanceKey, false).apply();
                mTrashCan.setTag(null);
            } else {
                ((AbsolutePositionPattern) mWidgetPattern)
                        .onWidgetMove(mDraggedWidget);
            }
            mDraggedWidget.setOpacity(255);
            mDraggedWidget = null;

            // Hides the trash can until the next drag.
            mTrashCan.setIcon(null);
            break;
        }
        mLastTouchX = x;
        mLastTouchY = y;
    }

    //--------------------- Music player widget ----------------------------

    public MusicPlayerWidget displayPlayerWidget(MusicPlayerWidget pwWidget) {
        // if widget is already displayed, nothing to do here
        if (pwWidget != mMediaPlayerWidget) {
            // A new player widget takes the current opacity, queues a relayout, schedules the
            // impression if fully visible, and notifies the listener. Passing the widget already
            // shown changes nothing.
            mMediaPlayerWidget = pwWidget;
            mMediaPlayerWidget.setOpacity(mCurrentOpacity);
            requestRelayout();
            if (mCurrentOpacity >= 255) {
                onNpwmVisible();
            }
            if (mMusicWidgetListener != null) {
                mMusicWidgetListener.onAttached();
            }

        }
        return mMediaPlayerWidget;
    }

    private void onNpwmVisible() {
        if (!mNpwmImpressionReported) {
            // Each call restarts the 300 ms delay. At run time the report still requires an
            // attached player widget.
            mUIHandler.removeMessages(MSG_REPORT_NPWM_IMPRESSION);
            mUIHandler.sendEmptyMessageDelayed(MSG_REPORT_NPWM_IMPRESSION, 300);
        }
    }

    private void reportNpwmImpression() {
        if (mMediaPlayerWidget != null && !mNpwmImpressionReported) {
            PowerManager pm = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE));
            // On a non-interactive screen the flag stays false, so a later visibility can retry.
            if (pm.isInteractive()) {
                GA.getInstance(mContext).reportMusicWidgetAppearance();
                mNpwmImpressionReported = true;
            }
        }
    }

    public void removePlayerWidget() {
        mMediaPlayerWidget = null;
        mDrawController.requestRedraw();
        if (mMusicWidgetListener != null) {
            mMusicWidgetListener.onRemoved();
        }
        // Clearing the flag lets the next player widget report once.
        mNpwmImpressionReported = false;
    }

    public void setMusicWidgetListener(IMusicWidgetListener mWidgetListener) {
        this.mMusicWidgetListener = mWidgetListener;
    }

    //----------------------------------------------------------------------

    public interface IMusicWidgetListener {

        void onAttached();

        void onRemoved();
    }

    private static final int MSG_UPDATE_DATA_CLOCK = 5;

    private static final int MSG_UPDATE_DATA_DATE = 6;

    /**
     * Each pending request is removed and resent, so repeated calls give one clock refresh and one
     * date refresh.
     */
    public void requestUpdateData() {
        mUIHandler.removeMessages(MSG_UPDATE_DATA_CLOCK);
        mUIHandler.removeMessages(MSG_UPDATE_DATA_DATE);
        mUIHandler.sendEmptyMessage(MSG_UPDATE_DATA_CLOCK);
        mUIHandler.sendEmptyMessage(MSG_UPDATE_DATA_DATE);
    }
}
