/*
 * Builds the D layout: a wrap-content card with a neck view whose height is the slider's draggable
 * block, a larger title, a bitmap scaled to cover the main container, and open and close buttons.
 * updateForSlider then places the card vertically next to a slider child. It pins the neck to the
 * top, bottom or center of the card, depending on whether the child sits at the top, bottom or
 * middle of the panel.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;

import java.util.Arrays;

public class TemplateBuilderD extends TemplateBuilder {

	TemplateBuilderD(Context context) {
		super(context);
	}

	@Override
	public View createContentView(AbsNotification.NotificationContent content) {
		loadText(content);
		final View contentView = createView();
		if (content instanceof TaboolaNotification.TaboolaItem) {
			final View attributionContainer = contentView.findViewById(R.id.attribution_container);
			// For Taboola items the author and promoted labels are set to the title text size, in
			// pixels, before the attribution is filled.
			for (int i : new int[] { R.id.attribution_author, R.id.attribution_promoted }) {
				final TextView tv = (TextView) attributionContainer.findViewById(i);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mContext.getResources().getDimension(R.dimen.layout_d_title_text_size));
			}
			bindAttribution(contentView.findViewById(R.id.attribution_container), content, R.drawable.logo_taboola);
		}
		return contentView;
	}

	protected View createView() {
		final int notificationLayout = R.layout.notification_layout_d;
		final View contentView = LayoutInflater.from(mContext).inflate(notificationLayout, null, false);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final View staticView = contentView.findViewById(R.id.notification_neck_view);
		final ViewGroup.LayoutParams lpUP = staticView.getLayoutParams();
		lpUP.height = getCachedHeight();

		ImageView starterIcon = (ImageView) contentView.findViewById(R.id.starter_icon);
		// The null check lets this run on a layout without a starter icon; when the icon is
		// present, it is removed with GONE.
		if (starterIcon != null) {
			starterIcon.setVisibility(View.GONE);
		}
		bindTitle(contentView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mContext.getResources().getDimension(R.dimen.layout_d_title_text_size));

		ImageView imageView = bindImage(contentView);
		scaleImageToView(imageView, mContext.getResources().getDimension(R.dimen.layout_d_main_container_width),
				mContext.getResources().getDimension(R.dimen.layout_d_main_container_height));

		// The open button also gets the C background drawable.
		bindOpenButton(contentView).setBackgroundResource(R.drawable.notification_layout_c_bg_drawable);
		bindCloseButton(contentView);

		return contentView;
	}

	@Override
	public boolean updateForSlider(View contentView, int[] pluginColor, SliderChild child, SliderPanel sliderPanel) {
		// Without a neck view, nothing is moved and false is returned.
		final View staticView = contentView.findViewById(R.id.notification_neck_view);
		if (staticView == null) {
			return false;
		}
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) staticView.getLayoutParams();

		// The fresh params object keeps the old width and height but starts with no rules, so only
		// ALIGN_PARENT_LEFT and one vertical rule end up set.
		RelativeLayout.LayoutParams lpUP = new RelativeLayout.LayoutParams(params.width, params.height);

		boolean viewSizeChanged;

		int position;

		lpUP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Three placements use pluginColor[3] as the target y. A child at the panel top puts the
		// card's top half a slider height above it. A child touching the panel bottom puts the
		// card's bottom half a slider height below it. Any other child centers the card on it.
		// Example: pluginColor[3] 500, slider height 100 and card height 300 give y values of 450,
		// 250 and 350.
		if (child.getY() == 0) {
			lpUP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			position = pluginColor[3] - child.getSliderHeight() / 2;
			contentView.setY(position);
		} else if (child.getY() + child.getSliderHeight() == sliderPanel.getContentHeight()) {
			lpUP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			position = pluginColor[3] + child.getSliderHeight() / 2 - contentView.getHeight();
			contentView.setY(position);
		} else {
			lpUP.addRule(RelativeLayout.CENTER_VERTICAL);
			position = pluginColor[3] - contentView.getHeight() / 2;
			contentView.setY(position);
		}
		staticView.setLayoutParams(lpUP);
		// Returns true only when the new rule set differs from the one the neck had, for example
		// when a child moves from the middle to the top of the panel.
		viewSizeChanged = !Arrays.equals(params.getRules(), lpUP.getRules());

		return viewSizeChanged;
	}
}
