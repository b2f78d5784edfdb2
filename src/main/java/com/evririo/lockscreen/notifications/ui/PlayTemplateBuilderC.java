/*
 * Builds the same view as TemplateBuilderC and then makes its play icon visible before returning
 * it; TEMPLATE_F selects this builder.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.view.View;

public class PlayTemplateBuilderC extends TemplateBuilderC {
	PlayTemplateBuilderC(Context context) {
		super(context);
	}

	@Override
	protected View createView() {
		final View contentView = super.createView();
		showPlayIcon(contentView);
		return contentView;
	}
}
