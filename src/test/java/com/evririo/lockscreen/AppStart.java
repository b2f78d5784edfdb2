package com.evririo.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (surefire's default includes skip the name): mvn -q test -Dtest=AppStart
 * [-Dstart.qualifiers=w360dp-h640dp-xhdpi]. Boots the app from its manifest, opens the launcher screen,
 * turns the screen off as the system does and shows the lock screen that the app starts; prints what each
 * screen shows and writes target/screenshots/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String q = System.getProperty("start.qualifiers");
        if (q != null && !q.isEmpty()) {
            RuntimeEnvironment.setQualifiers(q);
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        idle();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(LockerActivity.class, launch).setup().get();
        idle();
        show("launcher", launcher);

        System.out.println("screen off");
        SystemEvents.screenOff(app);
        Intent started = SystemEvents.nextStarted(app, LockerActivity.class);
        System.out.println("started: " + started);
        Activity locker = Robolectric.buildActivity(LockerActivity.class, started).setup().get();
        SystemEvents.awaitStarters();
        show("lock screen", locker);
        for (com.evririo.lockscreen.widgets.AbstractWidget widget
                : ((LockerActivity) locker).getDrawController().getWidgetManager().getEnabledWidgets()) {
            System.out.println("  widget: " + widget.getName());
        }
        for (com.evririo.lockscreen.plugins.ILockScreenPlugin starter
                : com.evririo.lockscreen.plugins.controller.PluginsController.getDefaultInstance().getPluginList()) {
            System.out.println("  starter: " + starter.getName());
        }

        System.out.println("slide up to unlock");
        SystemEvents.swipeUp(locker.findViewById(com.evririo.lockscreen.go.R.id.main_layout));
        System.out.println("lock screen finishing: " + locker.isFinishing());

        System.out.println("settings: turn the lock screen off");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        show("settings", settings);
        android.preference.Preference off = SystemEvents.lockScreenOffPreference(settings);
        off.getOnPreferenceClickListener().onPreferenceClick(off);
        idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.evririo.lockscreen.go.R.id.ok_btn).performClick();
        idle();
        android.app.Dialog postpone = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        show("settings dialog", settings);
        postpone.findViewById(com.evririo.lockscreen.go.R.id.ok_btn).performClick();
        idle();
        System.out.println("settings finishing: " + settings.isFinishing());

        System.out.println("screen off");
        SystemEvents.screenOff(app);
        System.out.println("started: " + SystemEvents.nextStarted(app, LockerActivity.class));
    }

    private static void idle() {
        SystemEvents.idle();
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("=== " + name + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!w.isShown()) {
                continue;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && w != decor) {
                continue;   // another activity's window
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), screen, lp.x, lp.y, at);
            System.out.println("--- window " + w.getClass().getSimpleName() + " type " + lp.type + " at " + at.left + "," + at.top);
            dump(w, "  ");
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        new File("target/screenshots").mkdirs();
        String file = "target/screenshots/" + name.replace(' ', '-') + ".png";
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("--- picture: " + file);
    }

    private static void dump(View v, String in) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? idName(v) : "";
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println(in + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        } else if (!(v instanceof ViewGroup) || !id.isEmpty()) {
            System.out.println(in + v.getClass().getSimpleName() + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), in + "  ");
            }
        }
    }

    private static String idName(View v) {
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
