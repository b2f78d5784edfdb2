/*
 * An HSV color picker dialog whose result is an int kept in the default SharedPreferences under
 * setting_color_selection_key. When the dialog view is built, the saved color is loaded into the
 * shared hsv array; touches on the hue strip and the saturation/brightness square rewrite that
 * array, move their cursors and repaint the new-color swatch. OK saves HSVToColor(hsv), Cancel
 * only reports, and Default loads the theme text color and marks the choice so that a later OK
 * removes the key instead of storing a value. Every button press is reported through GA, and the
 * dialog window goes to the ScreenDimmer while the dialog is showing.
 */
package com.evririo.lockscreen.settings.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.colorPicker.ColorPickerKotak;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.ScreenDimmer;
import com.evririo.lockscreen.utils.Logger;

public class ColorPickerPreference extends DialogPreference implements ScreenDimmerHolder {
    private static final String TAG = ColorPickerPreference.class.getSimpleName();

    ImageView targetView;  //cursor on the saturation/brightness view
    View hueView;     //this view is used to pick up hue
    ColorPickerKotak satBriView;    //this view is used to pick up sat & bri
    ImageView oldColorView;
    ImageView newColorView;
    ImageView hueCursor;
    ViewGroup container;

    private SharedPreferences mPreferences;
    /**
     * Fallback when no color is saved; it is 0 until a color has been saved or picked here.
     */
    private int mColor;

    /**
     * Set by Default and cleared by any touch edit, so OK removes the saved key only when Default
     * was the last action.
     */
    private boolean useDefaultColor;

    private ScreenDimmer screenDimmer;

    /**
     * Hue in degrees from 0 up to but excluding 360, then saturation and brightness from 0 to 1;
     * all cursors and swatches read from here.
     */
    float[] hsv = new float[3];

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void updateHueCursor() {
        // Hue rises from the bottom of the strip to the top: with a 360 px strip, hue 90 gives y =
        // 360 - 90 = 270.
        float y = hueView.getMeasuredHeight() - (getHue() * hueView.getMeasuredHeight() / 360);
        // Hue 0 would land at the bottom edge; it is moved to the top so it matches where touches
        // that produce 0 are made.
        if (y==hueView.getMeasuredHeight()) y = 0.f;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)hueCursor.getLayoutParams();
        // Centres the cursor on the strip's left edge; the container padding is subtracted because
        // margins are measured inside it.
        layoutParams.leftMargin = (int)(hueView.getLeft() - Math.floor(hueCursor.getMeasuredWidth()/2) - container.getPaddingLeft());
        layoutParams.topMargin = (int)(y + hueView.getTop() - Math.floor(hueCursor.getMeasuredHeight()/2) - container.getPaddingTop());
        hueCursor.setLayoutParams(layoutParams);
    }

    protected void updateSatBriCursor() {
        // Saturation runs left to right and brightness top to bottom: in a 200 x 100 square,
        // saturation 0.5 and brightness 1 give x = 100, y = 0.
        float x = getSaturation() * satBriView.getMeasuredWidth();
        float y = (1.f-getBrightness()) * satBriView.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)targetView.getLayoutParams();
        layoutParams.leftMargin = (int)(x + satBriView.getLeft() - Math.floor(targetView.getMeasuredWidth()/2) - container.getPaddingLeft());
        layoutParams.topMargin = (int)(y + satBriView.getTop() - Math.floor(targetView.getMeasuredHeight()/2) - container.getPaddingTop());
        targetView.setLayoutParams(layoutParams);
    }

    private void showDefaultColor() {
        int defaultColor = getDefaultColor();
        newColorView.setBackgroundColor(defaultColor);
        // Only the swatch and hsv change here; the caller moves the cursors afterwards.
        Color.colorToHSV(defaultColor, hsv);
    }

    private int getDefaultColor() {
        int textColor;
        try {
            // Any failure along the theme lookup chain falls back to the theme_icon_color
            // resource.
            textColor = Application.getInstance().getThemeManager().getCurrentTheme().getTextColor();
        } catch (Throwable e) {
            Logger.logFormatted(TAG, "error=%s", new Object[]{e});
            textColor = ResourcesCompat.getColor(getContext().getResources(), R.color.theme_icon_color, null);
        }
        return textColor;
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    private float getHue() {
        return hsv[0];
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getBrightness() {
        return hsv[2];
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    private void setBrightness(float brightness) {

        hsv[2] = brightness;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The buttons route to onClick(DialogInterface, int). The neutral button gets its own
        // listener in showDialog.
        builder.setPositiveButton(R.string.color_picker_ok, this)
                .setNegativeButton(R.string.color_picker_cancel, this)
                .setNeutralButton(R.string.color_picker_default, this)
                .setTitle(null);
        // Reset each time the dialog is prepared so a Default pressed in an earlier session does
        // not remove the key on this OK.
        useDefaultColor = false;
    }

    @Override
    protected View onCreateDialogView() {
        Logger.d(TAG, "onCreateDialogView");
        Context context = getContext();
        // A saved value wins; otherwise the last mColor is used.
        mColor = mPreferences.getInt(context.getString(R.string.setting_color_selection_key), mColor);
        Color.colorToHSV(mColor, hsv);
        final View view = LayoutInflater.from(context).inflate(R.layout.color_picker_dialog, null);

        hueView = view.findViewById(R.id.ambilwarna_viewHue);
        satBriView = (ColorPickerKotak)view.findViewById(R.id.ambilwarna_viewSatBri);
        hueCursor = (ImageView)view.findViewById(R.id.ambilwarna_cursor);
        oldColorView = (ImageView)view.findViewById(R.id.ambilwarna_warnaLama);
        newColorView = (ImageView)view.findViewById(R.id.ambilwarna_warnaBaru);
        targetView = (ImageView)view.findViewById(R.id.ambilwarna_target);
        container = (ViewGroup)view.findViewById(R.id.ambilwarna_viewContainer);

        satBriView.setHue(getHue());
        // The old swatch keeps the starting color for comparison while only the new swatch follows
        // edits.
        oldColorView.setBackgroundColor(mColor);
        newColorView.setBackgroundColor(mColor);

        hueView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Other actions, such as a cancelled gesture, are not consumed and leave the color
                // unchanged.
                if (event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP) {

                    float y = event.getY();
                    if (y < 0.f) y = 0.f;
                    if (y > hueView.getMeasuredHeight())
                        y = hueView.getMeasuredHeight() - 0.001f; //to avoid looping from end to start.
                    // With a 300 px strip, a touch at y = 75 gives 360 - 1.2 * 75 = 270; a touch
                    // at the top gives 360.
                    float hue = 360f - 360f / hueView.getMeasuredHeight() * y;
                    // 360 and 0 are the same red; keeping 0 holds the hue below 360.
                    if (hue == 360f) hue = 0.f;
                    setHue(hue);
                    useDefaultColor = false;

                    // The square is redrawn for the new hue so its colors match the selection.
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    newColorView.setBackgroundColor(getColor());
                    result = true;
                }
                return result;
            }
        });
        satBriView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result=false;
                if ((event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP)) {

                    float x = event.getX();
                    float y = event.getY();
                    if (x < 0.f) x = 0.f;
                    if (x > satBriView.getMeasuredWidth()) x = satBriView.getMeasuredWidth();
                    if (y < 0.f) y = 0.f;
                    if (y > satBriView.getMeasuredHeight()) y = satBriView.getMeasuredHeight();

                    // With a 200 px wide square, a touch at x = 50 gives saturation 0.25; on a 100
                    // px tall square, y = 25 gives brightness 0.75.
                    setSaturation(1.f / satBriView.getMeasuredWidth() * x);
                    setBrightness(1.f - (1.f / satBriView.getMeasuredHeight() * y));
                    updateSatBriCursor();
                    newColorView.setBackgroundColor(getColor());
                    // A saturation/brightness edit cancels a pending Default, as a hue change
                    // does.
                    useDefaultColor = false;
                    result = true;
                }
                return result;
            }
        });
        // Measured sizes are 0 until the first layout pass, so cursors are placed then; removing
        // the listener makes this run once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                updateHueCursor();
                updateSatBriCursor();
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        return view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GA ga = GA.getInstance(getContext());
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Persists the color currently in hsv, or removes the key if Default was the last
                // action.
                setColor(getColor());
                ga.reportWidgetColor("OK");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                ga.reportWidgetColor("Cancel");
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // The flag is set before hsv is reloaded so that an OK right after Default removes
                // the saved key.
                useDefaultColor = true;
                showDefaultColor();
                updateSatBriCursor();
                updateHueCursor();
                satBriView.setHue(getHue());
                ga.reportWidgetColor("Default");
                break;
        }
    }

    private void setColor(int color) {
        mColor = color;
        SharedPreferences.Editor editor = mPreferences.edit();
        // Removing the key lets later reads fall back to their own default instead of a fixed copy
        // of the theme color.
        if (useDefaultColor)
            editor.remove(getContext().getString(R.string.setting_color_selection_key));
        else
            editor.putInt(getContext().getString(R.string.setting_color_selection_key), color);
        useDefaultColor = false;
        // apply writes asynchronously; mColor already holds the new color for this object.
        editor.apply();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default comes from the current theme, not from the XML attribute at index.
        return getDefaultColor();
    }

    @Override
    protected void showDialog(Bundle state) {
        // super builds and shows the dialog, so its buttons exist before they are accessed below.
        super.showDialog(state);
        final AlertDialog alertDialog = (AlertDialog)getDialog();
        // Replacing the neutral button's click handler keeps the dialog open after Default, so the
        // user can still confirm with OK or adjust further.
        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerPreference.this.onClick(alertDialog, AlertDialog.BUTTON_NEUTRAL);
            }
        });

        Logger.i(TAG, "-> Showing Dialog");
        if (screenDimmer != null) {
            screenDimmer.attachWindow(alertDialog.getWindow());
        }
    }

    @Override
    public void setDimmer(ScreenDimmer dimmer) {
        this.screenDimmer = dimmer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger.i(TAG, "-> Dialog Closed");
        Activity activity;
        if (getContext() instanceof Activity){
            activity = (Activity)getContext();
        } else {
            activity = null;
        }
        // Without a dimmer or an Activity context, nothing is restored.
        if (screenDimmer != null && activity != null) {
            screenDimmer.contextUpdated(activity);
            screenDimmer.attachWindow(activity.getWindow());
        }
    }
}
