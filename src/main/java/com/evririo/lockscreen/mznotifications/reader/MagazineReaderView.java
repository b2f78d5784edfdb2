/*
 * Top-level reader that gives the page a JavaScript events bridge and shows pop-up windows. The
 * constructor registers the bridge under the name the page script calls. It also makes this view
 * its own parent, so ReaderView.onCreateWindow accepts new windows. Each child reader is shown in
 * a dialog, and opening another child dismisses the current dialog first.
 */
package com.evririo.lockscreen.mznotifications.reader;

import android.view.View;

import com.evririo.lockscreen.mznotifications.MagazineEventsListener;
import com.evririo.lockscreen.mznotifications.interstitials.InterstitialTrigger;

public class MagazineReaderView extends ReaderView {
    private MagazineSdkEventsBridge eventsBridge;
    private WebViewDialogFragment windowDialog;

    public MagazineReaderView(final PullToRefreshHost hostContext, final MagazineEventsListener eventsListener) {
        super(hostContext);

        eventsBridge = new MagazineSdkEventsBridge(hostContext.getHostActivity().getApplicationContext(), eventsListener, this);
        getWebView().addJavascriptInterface(eventsBridge, "MagazineSdkEventsBridge");
        // Without a parent view, onCreateWindow refuses new windows and onCloseWindow does
        // nothing.
        setParentView(this);
    }

    @Override
    public View getView() {
        return this;
    }

    public void openChildWindow(ReaderView view) {
        if (windowDialog != null) {
            windowDialog.dismiss();
        }

        // The child gets this view as parent, so windows it opens also go through here and replace
        // this dialog.
        view.setParentView(this);
        windowDialog = WebViewDialogFragment.newInstance(view);
        windowDialog.showDialog(hostContext.getHostActivity());
    }

    public void closeChildWindow(ReaderView view) {
        view.setParentView(null);

        // The dialog is dismissed only if it shows this exact child, so a close from an already
        // replaced window leaves the current dialog open.
        if (windowDialog != null && windowDialog.isHostedBy(view)) {
            windowDialog.dismiss();
            windowDialog = null;
        }
    }

    public void setWebViewAdMediator(final InterstitialTrigger webViewAdMediator) {
        eventsBridge.setWebViewAdMediator(webViewAdMediator);
    }
}
