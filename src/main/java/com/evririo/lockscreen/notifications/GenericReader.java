package com.evririo.lockscreen.notifications;

import android.app.Activity;
import android.support.annotation.UiThread;

/**
 * Universal reader that displays only start URL and doesn't attempt to add reader items
 */
public class GenericReader extends BaseReaderController {

    private NotificationDAO.Source mSource;

    public GenericReader(Activity context, ReaderParent readerParent, String pluginId, NotificationDAO.Source source) {
        // Passes false for the Outbrain flag of the pager controller.
        super(context, readerParent, pluginId, false);
        mSource = source;
    }

    @Override
    public NotificationDAO.Source getSource() {
        return mSource;
    }

    @UiThread
    @Override
    public void requestData(int left) {
        // do nothing, only start URL is used
    }

}
