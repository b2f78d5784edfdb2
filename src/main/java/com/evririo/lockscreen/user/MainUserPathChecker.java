/*
 * Tells the primary user apart from others on releases before Android M. It splits the external
 * storage path on "/" and returns true if any segment is exactly "0", "sdcard0" or "sdcard1".
 */
package com.evririo.lockscreen.user;

import android.content.Context;
import android.os.Environment;

import com.evririo.lockscreen.utils.Logger;

public class MainUserPathChecker implements UserChecker {


    private static final String TAG = MainUserPathChecker.class.getSimpleName();

    @Override
    public boolean isMainUser(Context context) {
        boolean isMainUser = false;
        String sdcard_path = Environment.getExternalStorageDirectory().toString();
        Logger.d(TAG, "SDCARD_PATH *****" + sdcard_path);
        String [] folders = sdcard_path.split("/");
        for (String folder :folders){
            // Only whole segments match, so "/storage/emulated/0" gives true while
            // "/storage/emulated/10" gives false.
            if (folder.equals("0")||folder.equals("sdcard0")||folder.equals("sdcard1")){
                isMainUser=true;
                Logger.d(TAG,"USER MAIN");
            }
        }

        return isMainUser;
    }
}
