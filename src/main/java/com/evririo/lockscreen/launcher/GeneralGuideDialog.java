/*
 * A title-less dialog that inflates a fixed two-item guide layout, gives the four item texts and
 * the continue button one light typeface, and offers a single continue action. Pressing continue
 * calls the subclass's onDismiss hook first and only then dismisses the dialog, so the hook runs
 * while the dialog is still showing. HomeButtonWizardManager uses this hook to move on to the
 * wizard step it chose.
 */
package com.evririo.lockscreen.launcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Typefaces;

public abstract class GeneralGuideDialog extends Dialog {

    public GeneralGuideDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the platform rejects it
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hbw__general_guide_layout);
        setCancelable(true);
        // Back still cancels the dialog, which goes to any cancel listener rather than to
        // onDismiss; taps outside the dialog are ignored.
        setCanceledOnTouchOutside(false);

        Typeface typeFace = Typefaces.WhitneyLight.getInstance(getContext());
        TextView mItem1Title = (TextView) findViewById(R.id.hbw__item1_title_id);
        TextView mItem1Desc = (TextView) findViewById(R.id.hbw__item1_desc_id);
        TextView mItem2Title = (TextView) findViewById(R.id.hbw__item2_title_id);
        TextView mItem2Desc = (TextView) findViewById(R.id.hbw__item2_desc_id);

        mItem1Title.setTypeface(typeFace);
        mItem1Desc.setTypeface(typeFace);
        mItem2Title.setTypeface(typeFace);
        mItem2Desc.setTypeface(typeFace);

        Button mContinueButton = (Button) findViewById(R.id.hbw__alert_dialog_continue_button);
        mContinueButton.setTypeface(typeFace);

        mContinueButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onContinueClicked(v);
            }
        });
    }

    public void onContinueClicked(View view) {
        // onDismiss is reached only through the continue button, never through cancel.
        onDismiss();
        dismiss();
    }

    public abstract void onDismiss();
}
