package com.evririo.lockscreen.loadingscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * A light screen shown over the keyguard at once while the locker starts behind it; it hands over
 * to the locker as soon as it is drawn.
 */
public class LoadingScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(LoadingScreenActivity.class.getName());
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_loading_screen);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Intent lockerIntent = new Intent(LoadingScreenActivity.this, LockerActivity.class);
                lockerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                lockerIntent.putExtra("origin", "NA");
                lockerIntent.putExtra("ignore_let_start", true);
                startActivity(lockerIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }
}
