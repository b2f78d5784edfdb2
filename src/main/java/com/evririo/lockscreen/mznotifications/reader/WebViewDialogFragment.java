/*
 * Shows a child ReaderView in a dialog with a close button. It forwards back key presses, pauses,
 * resumes and activity results to the reader. The reader is passed through newInstance and kept
 * only in a field, so a fragment the system recreates has a null reader and dismisses itself.
 * showDialog removes any fragment already shown under the same tag before showing this one.
 */
package com.evririo.lockscreen.mznotifications.reader;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evririo.lockscreen.go.R;

public class WebViewDialogFragment extends DialogFragment {
    private ReaderView reader;

    public static WebViewDialogFragment newInstance(ReaderView reader) {
        WebViewDialogFragment dialog = new WebViewDialogFragment();
        // No title bar; 0 keeps the default theme for this style.
        dialog.setStyle(STYLE_NO_TITLE, 0);
        dialog.reader = reader;
        return dialog;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (reader != null) {
            reader.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null reader means the fragment was recreated without the instance from newInstance.
        if (reader == null) {
            dismiss();
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean isHandled = false;

                // Only the back key is intercepted. When the reader has no video to close and no
                // history left, false lets the dialog's default back handling dismiss it.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (reader != null && reader.onBackPressed()) {
                            isHandled = true;
                        }
                        break;
                }

                return isHandled;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reader != null) {
            // Resuming the reader resumes its WebView and retries a failed load.
            reader.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (reader != null) {
            reader.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout dialogView = (FrameLayout) inflater.inflate(R.layout.mz_sdk_webview_dialog, container, false);

        dialogView.findViewById(R.id.mz_sdk_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewDialogFragment.this.dismiss();
            }
        });

        if (reader != null) {
            // Index 0 puts the reader beneath the close button, so the button stays on top in the
            // FrameLayout.
            dialogView.addView(reader, 0);
        }
        return dialogView;
    }

    public void showDialog(final Activity host) {
        FragmentManager fragmentManager = host.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The same tag is used in show, so an earlier window dialog is found and removed in the
        // same transaction.
        Fragment prev = fragmentManager.findFragmentByTag("com.evririo.magazinesdk.WebViewWindowDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        show(ft, "com.evririo.magazinesdk.WebViewWindowDialog");
    }

    public boolean isHostedBy(ReaderView view) {
        // The argument must not be null; it is compared with the reader given to newInstance.
        return view.equals(reader);
    }
}
