/*
 * Deliberately crashes the app after a visible countdown. It posts toast messages and then a
 * Runnable that throws an unchecked exception onto a Handler, so the crash happens on that
 * handler's thread. create wires it to the UI thread handler and the application context.
 */
package com.evririo.lockscreen.utils.debug;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;

import java.util.concurrent.TimeUnit;

public class SelfDestructMechanism {
    private final Handler handler;
    private final Context context;

    /**
     * Use this API to request crashing, using this managed mechanism, offering way to show count down, before crash
     * @param seconds seconds view window
     */
    @AnyThread
    public void scheduleSelfDestruct(final int seconds) {
        // Created now rather than inside run, so its stack trace shows where the self-destruct was
        // scheduled.
        final RuntimeException selfDestructException = new FakeException();
        // With seconds = 30, "30 seconds" shows at once, "10 seconds" shows at 20 s, and the throw
        // runs at 30 s.
        showCountdown(seconds, seconds);
        showCountdown(seconds, 10);
        postAfterSeconds(new Runnable() {
            @Override
            public void run() {
                throw selfDestructException;
            }
        }, seconds);
    }

    public void showCountdown(final int seconds, final int leftSeconds) {
        postAfterSeconds(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Self-destructing in " + leftSeconds + " seconds", Toast.LENGTH_SHORT).show();
            }
        }, seconds - leftSeconds);
    }

    public void postAfterSeconds(Runnable action, int afterSeconds) {
        handler.postDelayed(action, TimeUnit.SECONDS.toMillis(afterSeconds));
    }

    public static SelfDestructMechanism create() {
        return new SelfDestructMechanism(ExecutorsController.INSTANCE.UI_THREAD, Application.getInstance());
    }
    private SelfDestructMechanism(@NonNull Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    private static class FakeException extends RuntimeException {
    }
}
