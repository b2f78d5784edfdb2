/*
 * A translucent Dialog shown as a zero-sized overlay window at the bottom of the screen, with no
 * dimming and displayed over the lock screen. create2 returns NoOpDialogWindow instead when the
 * application runs as a system app. The Activity constructor records the activity, so back and
 * menu keys and options-menu creation are handed to it. show does nothing unless overlay drawing
 * is permitted.
 */
package com.evririo.lockscreen.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;

/**
 * An {@link Dialog} that can be over applications
 * (see {@link WindowManager.LayoutParams#TYPE_SYSTEM_ALERT}).<br>
 * <p>
 * FLAG_NOT_TOUCH_MODAL - means that - touches that occur outside the window
 * would be handled by windows beneath the current one
 */
public class OverlayDialog extends Dialog implements DialogWindowHost {

    //region Static Factory method
    private static final String TAG = OverlayDialog.class.getSimpleName();

    @NonNull
    public static DialogWindowHost create2(Activity activity){
        DialogWindowHost window;
        if(Application.getInstance().isSystemApp()){
            window = new NoOpDialogWindow();
        }else{
            window = new OverlayDialog(activity);
        }
        Logger.d(TAG,"create() returned: "+window);
        return window;
    }

    private OverlayDialog(Activity activity) {
        // Window setup runs in the Context constructor before activity is stored, so activity is
        // still null during that setup.
        this((Context)activity);
        this.activity=activity;
        setOwnerActivity(activity);
    }
    //endregion

    private final ImmersiveMode immersiveMode;

    private Activity activity;

    private OverlayDialog(Context context) {
        super(context, android.R.style.Theme_Translucent);
        int layout_flag=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // On API 26 and above, apps may no longer use the system alert type, so the
        // application overlay type is used instead.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1 /*=25*/)
        {
            layout_flag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        getWindow().setType(layout_flag);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.dimAmount = 0.0f;
        windowParams.width = 0;
        windowParams.height = 0;
        windowParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(windowParams);
        // The 0xFFFFFF mask clears every other flag in those bits, not only setting the two named
        // ones.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 0xFFFFFF);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Creating it at once hides the navigation bar on the decor view and colors it.
        immersiveMode = SystemUiImmersiveMode.createImmersiveMode(getWindow().getDecorView(), getWindow());
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result=false;
        int keyCode = event.getKeyCode();
        // Menu and back go to the activity and are consumed; all other keys return false without
        // reaching Dialog's default dispatch.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            {
                if(activity!=null) {
                    activity.dispatchKeyEvent(event);
                }
                result=true;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return getOwnerActivity().onCreateOptionsMenu(menu);
    }

    @Override
    public void show() {
        // When overlay drawing is not allowed the call returns without showing anything or
        // reporting it.
        if (AppUtils.canDrawOverlays()) {
            super.show();
        }
    }
}
