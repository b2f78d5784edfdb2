/*
 * Builds the E layout, a card with only a bitmap and open and close buttons; no attribution or
 * text view is bound.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;

public class TemplateBuilderE extends TemplateBuilder {

	TemplateBuilderE(Context context) {
		super(context);
	}

	@Override
	public View createContentView(AbsNotification.NotificationContent content) {
		loadText(content);
		return createView();
	}

	private View createView() {
		final View contentView = LayoutInflater.from(mContext).inflate(R.layout.notification_layout_e, null, false);
		// Width and height both come from layout_e_width, so the card is square, and the image is
		// scaled to cover that same square.
		int width = (int) mContext.getResources().getDimension(R.dimen.layout_e_width);
		int height = (int) mContext.getResources().getDimension(R.dimen.layout_e_width);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

		ImageView imageView = bindImage(contentView);

		scaleImageToView(imageView, mContext.getResources().getDimension(R.dimen.layout_e_width),
				mContext.getResources().getDimension(R.dimen.layout_e_width));

		bindOpenButton(contentView);
		bindCloseButton(contentView);

		return contentView;
	}

}
