/*
 * A guide dialog for making this app the default home screen. It shows a fixed help image with the
 * sld title and description, and uses the same cld skip and next texts that GuideDialog already
 * supplies. Like ClearGuideDialog, it places the image in additionalView in its constructor so the
 * base onCreate can add it; subclasses supply onOkClicked.
 */
package com.evririo.lockscreen.launcher;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evririo.lockscreen.go.R;

public abstract class SetDefaultLauncherDialog extends GuideDialog {

    public SetDefaultLauncherDialog(Context context) {
        super(context);

        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.gravity = Gravity.CENTER;

        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.hbw__set_default_launcher_help_image));
        imageView.setLayoutParams(imageViewParams);
        // This must be set before show, because initViews reads it once, when the dialog is
        // created.
        additionalView = imageView;
    }

    @Override
    protected String getSkipButtonText(Context context) {
        return context.getString(R.string.cld_skip);
    }

    @Override
    protected String getNextButtonText(Context context) {
        return context.getString(R.string.cld_next);
    }

    @Override
    protected String getTitle(Context context) {
        return context.getString(R.string.sld_title);
    }

    @Override
    protected String getDescription(Context context) {
        return context.getString(R.string.sld_description);
    }
}
