/*
 * Builds the A layout: a fixed-width card whose body height matches the slider's draggable block.
 * It holds the bitmap in a circle drawable, the title and description in one styled text, and
 * open, close and ad-choices buttons wired to the shared listener. When the slider asks for
 * placement, updateForSlider moves the card vertically around the y value given in pluginColor[3].
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.CircleImageDrawable;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;

public class TemplateBuilderA extends TemplateBuilder {

	/**
	 * Absolute value of the close button's top margin dimension, so a negative dimension still
	 * counts as a positive distance in updateForSlider.
	 */
	private float closeMarginTop;

	TemplateBuilderA(Context context) {
		super(context);
		closeMarginTop = Math.abs(context.getResources().getDimension(R.dimen.layout_a_close_btn_margin_top));
	}

	@Override
	public View createContentView(AbsNotification.NotificationContent content) {
		loadText(content);
		View contentView = createView();
		if (content instanceof TaboolaNotification.TaboolaItem) {
			bindAttribution(contentView.findViewById(R.id.attribution_container), content, R.drawable.logo_taboola);
		}
		return contentView;
	}

	/**
	 * Width comes from a dimension and height wraps the content, while the main container is
	 * forced to the cached block height and the circle drawable gets that same height.
	 */
	private View createView() {
		final View contentView = LayoutInflater.from(mContext).inflate(R.layout.notification_layout_a, null, false);
		contentView.setLayoutParams(new ViewGroup.LayoutParams((int) mContext.getResources().getDimension(R.dimen.layout_a_width),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		int height = getCachedHeight();

		RelativeLayout mainNotification = (RelativeLayout) contentView.findViewById(R.id.main_notification_container);
		final ViewGroup.LayoutParams mainNotificationParams = mainNotification.getLayoutParams();
		mainNotificationParams.height = height;
		mainNotification.setLayoutParams(mainNotificationParams);

		ImageView image = (ImageView) contentView.findViewById(R.id.notification_image);
		final CircleImageDrawable circleDrawableForNotification = new CircleImageDrawable(mContext);
		circleDrawableForNotification.setImage(this.image, getCachedHeight());
		image.setImageDrawable(circleDrawableForNotification);

		final TextView title = (TextView) contentView.findViewById(R.id.notification_title);
		title.setTypeface(mMediumTypeface.getInstance(mContext));
		bindTitleWithDescription(title, mContext.getResources().getDimension(R.dimen.layout_a_text_size_author));

		bindOpenButton(contentView);
		bindCloseButton(contentView);
		bindAdChoices(contentView);

		return contentView;
	}

	@Override
	public boolean updateForSlider(View contentView, int[] pluginColor, SliderChild child, SliderPanel sliderPanel) {
		// Centers the card on pluginColor[3] after leaving out the close margin. With a height of
		// 200 and closeMarginTop 40, marginCorrection is 160 and y becomes pluginColor[3] - 80.
		// Always reports a change.
		int marginCorrection = (int) (contentView.getHeight() - closeMarginTop);
		contentView.setY(pluginColor[3] - marginCorrection / 2);
		return true;
	}
}
