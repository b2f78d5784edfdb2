/*
 * Builds the C layout at a fixed width and height taken from dimensions, with the starter icon,
 * the title, a bitmap scaled to cover the whole card and the three shared buttons.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;

public class TemplateBuilderC extends TemplateBuilder {

	TemplateBuilderC(Context context) {
		super(context);
	}

	@Override
	public View createContentView(AbsNotification.NotificationContent content) {
		loadText(content);
		final View contentView = createView();
		// For Taboola items the attribution is filled and the starter icon set in createView is
		// hidden with INVISIBLE, which keeps its space in the layout.
		if (content instanceof TaboolaNotification.TaboolaItem) {
			bindAttribution(contentView.findViewById(R.id.attribution_container), content, R.drawable.logo_taboola);
			contentView.findViewById(R.id.starter_icon).setVisibility(View.INVISIBLE);
		}
		return contentView;
	}

	/**
	 * Protected so PlayTemplateBuilderC can reuse it and add the play icon; the image is scaled to
	 * the same dimensions used for the layout params.
	 */
	protected View createView() {
		final int notificationLayout = R.layout.notification_layout_c;
		final View contentView = LayoutInflater.from(mContext).inflate(notificationLayout, null, false);

		int width = (int) mContext.getResources().getDimension(R.dimen.layout_c_width);
		int height = (int) mContext.getResources().getDimension(R.dimen.layout_c_height);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

		bindStarterIcon(contentView);
		bindTitle(contentView);
		ImageView imageView = bindImage(contentView);
		scaleImageToView(imageView, mContext.getResources().getDimension(R.dimen.layout_c_width),
				mContext.getResources().getDimension(R.dimen.layout_c_height));

		bindOpenButton(contentView);
		bindCloseButton(contentView);
		bindAdChoices(contentView);

		return contentView;
	}

}
