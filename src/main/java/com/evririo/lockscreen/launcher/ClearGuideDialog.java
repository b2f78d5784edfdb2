/*
 * A guide-dialog step that shows a fixed help image above the title, the description and the skip
 * and next buttons that GuideDialog lays out; subclasses still supply onOkClicked. The constructor
 * puts the image into additionalView before the base onCreate runs, so initViews can insert it.
 * The stored descriptionEnabled flag chooses which description string is shown.
 */
package com.evririo.lockscreen.launcher;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evririo.lockscreen.go.R;

public abstract class ClearGuideDialog extends GuideDialog {

    private boolean descriptionEnabled;

    public ClearGuideDialog(Context context, final boolean descriptionEnabled) {
        super(context);

        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.gravity = Gravity.CENTER;

        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.hbw__clear_default_help_image));
        imageView.setLayoutParams(imageViewParams);
        // This must be set in the constructor, because GuideDialog.initViews reads additionalView
        // once, when the dialog is created.
        additionalView = imageView;

        this.descriptionEnabled = descriptionEnabled;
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
        return context.getString(R.string.cld_title);
    }

    @Override
    protected String getDescription(Context context) {
        // true picks cld_description and false picks cld_description_disabled;
        // HomeButtonWizardManager passes its afterClear flag in as this value.
        return context.getString(descriptionEnabled ? R.string.cld_description : R.string.cld_description_disabled);
    }
}
