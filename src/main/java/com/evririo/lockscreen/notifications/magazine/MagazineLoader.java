/*
 * Submits a new MagazineFetchTask for each non-null URL to the SERIAL_EXECUTOR, reusing one
 * callback across loads; a null URL is ignored and the callback is never called.
 */
package com.evririo.lockscreen.notifications.magazine;

import com.evririo.lockscreen.ExecutorsController;

public class MagazineLoader {

    private MagazineFetchTask.MagazineCallback callback;

    public MagazineLoader(MagazineFetchTask.MagazineCallback callback) {
        this.callback = callback;

    }

    public void load(String mUrl) {
        if (mUrl != null) {

            MagazineFetchTask fetchTask = new MagazineFetchTask(mUrl, callback);
            ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(fetchTask);
        }
    }
}
