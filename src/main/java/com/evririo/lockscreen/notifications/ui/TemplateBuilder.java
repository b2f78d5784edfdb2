/*
 * Turns notification content into an inflated Android view, with one layout per template, and
 * picks the entry animations for that view. Template maps each constant to a new builder instance,
 * and create() dispatches to it. Callers then set the image, touch listener and plugin id through
 * chained setters and call buildView, which delegates to the subclass's createContentView and
 * keeps the result in mView. Subclasses call loadText first, then inflate their layout and wire it
 * with the shared bind helpers, which look views up by fixed ids and read the fields set earlier.
 * For this reason every setter must run before buildView to affect the built view.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.notifications.animation.AccelerateAnimation;
import com.evririo.lockscreen.notifications.animation.NotificationAnimation;
import com.evririo.lockscreen.notifications.animation.OvershootAnimation;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.feedAbstract.TruncatedTextView;
import com.evririo.lockscreen.ui.sliderPlugin.DescriptionBlock;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.ui.viewWithTouch.ChildImageView;
import com.evririo.lockscreen.ui.viewWithTouch.ChildRelativeLayout;
import com.evririo.lockscreen.utils.CustomTypefaceSpan;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.Typefaces;
import com.google.common.base.Supplier;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public abstract class TemplateBuilder {

	/**
	 * Each constant overrides createTemplateBuilder to construct a new builder, so no two calls
	 * share state; TEMPLATE_F and TEMPLATE_G reuse layouts C and D with the play icon shown.
	 */
	public static enum Template implements KeepClass {

		TEMPLATE_A {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new TemplateBuilderA(context);
			}
		},
		TEMPLATE_B {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new TemplateBuilderB(context);
			}
		},
		TEMPLATE_C {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new TemplateBuilderC(context);
			}
		},
		TEMPLATE_D {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new TemplateBuilderD(context);
			}
		},
		TEMPLATE_E {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new TemplateBuilderE(context);
			}
		},
		TEMPLATE_F {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new PlayTemplateBuilderC(context);
			}
		},
		TEMPLATE_G {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new PlayTemplateBuilderD(context);
			}
		},
		TEMPLATE_H {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new LayoutHTemplateBuilder(context);
			}
		},
		TEMPLATE_I {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new LayoutITemplateBuilder(context);
			}
		},
		TEMPLATE_J {
			@Override
			public TemplateBuilder createTemplateBuilder(Context context) {
				return new LayoutJTemplateBuilder(context);
			}
		};

		protected abstract TemplateBuilder createTemplateBuilder(Context context);
	}

	/**
	 * The subclass constructors shown are package-private, so code outside this package gets its
	 * builder through this factory.
	 */
	public static TemplateBuilder create(Template template, Context context){
		return template.createTemplateBuilder(context);
	}

	protected final Context mContext;
	/**
	 * Typeface applied to titles by bindTitle and by the A and B layouts; the light typeface below
	 * styles only the description span.
	 */
	protected final Typefaces mMediumTypeface;
	private final Typefaces mLightTypeface;
	/**
	 * Candidate animations for pickPrimaryEffect and pickSecondaryEffect; the constructor seeds
	 * each list with one entry, and subclasses can add more because the lists are protected.
	 */
	protected List<NotificationAnimation> primaryEffects = new ArrayList<>();
	protected List<NotificationAnimation> secondaryEffects = new ArrayList<>();
	/**
	 * Read during building, so it must be non-null before buildView for templates that call
	 * scaleImageToView, which reads its width and height.
	 */
	protected Bitmap image;
	/**
	 * One listener shared by the open, close and ad-choices buttons; it is handed the clicked
	 * view.
	 */
	protected ClickListener<View> touchListener;
	/**
	 * Last view returned by buildView.
	 */
	protected View mView;
	/**
	 * Set by loadText, together with mDescription; neither is null afterwards, because nulls
	 * become empty strings.
	 */
	private String mTitle;
	private String mDescription;
	/**
	 * Id looked up in PluginsController by bindStarterIcon to choose the starter icon.
	 */
	private String pluginId;

	/**
	 * Height of the slider's draggable block, wrapped in SingleUseSupplier and read through
	 * getCachedHeight; layout A uses it for the notification body and image, and layout D uses it
	 * for its neck view.
	 */
	private final SingleUseSupplier<Integer> cachedHeight = SingleUseSupplier.of(new Supplier<Integer>() {
		@Override
		public Integer get() {
			return SliderChild.getDraggableBlockSize(mContext.getResources()).height;
		}});

	/**
	 * The font choice is fixed here, and each effect list starts with exactly one animation: an
	 * overshoot for primary and an accelerate for secondary.
	 */
	public TemplateBuilder(Context context) {
		mContext = context;
		mMediumTypeface = Typefaces.WhitneyMedium;
		mLightTypeface = Typefaces.WhitneyLight;
		primaryEffects.add(new OvershootAnimation());
		secondaryEffects.add(new AccelerateAnimation());
	}

	/**
	 * Subclasses build the whole view here; each one shown calls loadText before inflating, so the
	 * text fields are filled when the bind helpers read them.
	 */
	public abstract View createContentView(AbsNotification.NotificationContent content);

	/**
	 * Public entry point; it keeps the built view in mView as well as returning it.
	 */
	public View buildView(AbsNotification.NotificationContent content) {
		mView = createContentView(content);
		return mView;
	}

	/**
	 * The container is made visible for any content, but the author text, logo, promoted label and
	 * the logo's link are filled only for Taboola items. The link is a string resource followed by
	 * the current locale's language code, such as en.
	 */
	protected void bindAttribution(View attributionView, AbsNotification.NotificationContent content, int logoDrawableID) {
		attributionView.setVisibility(View.VISIBLE);
		final TextView attributionAuthor = (TextView) attributionView.findViewById(R.id.attribution_author);
		final ChildImageView attributionLogo = (ChildImageView) attributionView.findViewById(R.id.attribution_logo);

		if (content instanceof TaboolaNotification.TaboolaItem) {
			final String url = attributionView.getContext().getString(R.string.taboola_enriched_description_url)
					+ attributionView.getContext().getResources().getConfiguration().locale.getLanguage();
			attributionLogo.getGestureController().setClickListener(createClickListener(url));
			attributionAuthor.setText(((TaboolaNotification.TaboolaItem) content).getBranding());
			attributionView.findViewById(R.id.attribution_promoted).setVisibility(View.VISIBLE);
			attributionLogo.setImageDrawable(attributionView.getResources().getDrawable(logoDrawableID));
		}
	}

	@NonNull
	protected ClickListener <View> createClickListener(final String url) {
		return new ClickListener<View>() {
			@Override
			public void onClick(View child) {
				final Context context = child.getContext();
				DescriptionBlock.openLink(url, context);
			}
		};
	}

	public NotificationAnimation pickPrimaryEffect(AbsNotification notification) {
		return pickRandomEffect(primaryEffects, notification);
	}

	public NotificationAnimation pickSecondaryEffect(AbsNotification notification) {
		return pickRandomEffect(secondaryEffects, notification);
	}

	/**
	 * Returns null for a null or empty list. Otherwise the index is System.nanoTime() modulo the
	 * list size; for example, 1000000007 % 3 = 2 picks the third entry. With the single entry the
	 * constructor adds, the index is always 0. The chosen instance is reused across calls and is
	 * given the current notification each time.
	 */
	private NotificationAnimation pickRandomEffect(List<NotificationAnimation> effects, AbsNotification notification) {
		NotificationAnimation effect = null;
		if (effects != null && !effects.isEmpty()) {
			effect = effects.get((int) (System.nanoTime() % effects.size()));
			effect.setNotification(notification);
		}
		return effect;
	}

	/**
	 * Setters return this so that calls can be chained before buildView.
	 */
	public TemplateBuilder setPluginId(String pluginId) {
		this.pluginId = pluginId;
		return this;
	}

	/**
	 * A null title or description becomes an empty string, so the bind helpers need no null check
	 * and bindTitleWithDescription can test isEmpty.
	 */
	protected void loadText(AbsNotification.NotificationContent content) {
		mTitle = Strings.nullToEmpty(content.getTitle());
		mDescription = Strings.nullToEmpty(content.getDescription());
	}

	public TemplateBuilder setImage(Bitmap image) {
		this.image = image;
		return this;
	}

	public TemplateBuilder setTouchListener(ClickListener<View> touchListener) {
		this.touchListener = touchListener;
		return this;
	}

	/**
	 * Only toggles visibility; a view with the play icon id must exist in the inflated layout.
	 */
	protected void showPlayIcon(View contentView) {
		contentView.findViewById(R.id.play_icon).setVisibility(View.VISIBLE);
	}

	/**
	 * Scales the bitmap uniformly so it covers the view, cropping the excess. The
	 * cross-multiplication compares aspect ratios without division. When the image is relatively
	 * wider, it is scaled to the view height and shifted left by half its overflow; that shift is
	 * held in offsetY but applied on the x axis. Otherwise the image is scaled to the view width
	 * and kept at the top, which crops the bottom. Example: a 400x200 image in a 200x200 view
	 * scales by 1 and shifts by (200 - 400) * 0.5 = -100.
	 */
	protected void scaleImageToView(ImageView imageView, float viewWidth, float viewHeight) {
		float desiredWidth = image.getWidth();
		float desiredHeight = image.getHeight();

		Matrix m = imageView.getImageMatrix();
		// The MATRIX scale type is needed for ImageView to use the image matrix set below.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		float scaleTo, offsetY;

		if (desiredWidth * viewHeight > viewWidth * desiredHeight) {
			scaleTo = viewHeight / desiredHeight;
			offsetY = (viewWidth - desiredWidth * scaleTo) * 0.5f;
		} else {
			scaleTo = viewWidth / desiredWidth;
			offsetY = 0f;
		}
		// setScale replaces whatever the view's matrix held, so no earlier transform carries over.
		m.setScale(scaleTo, scaleTo);
		m.postTranslate(offsetY, 0);

		imageView.setImageMatrix(m);
	}

	public int getCachedHeight(){
		return cachedHeight.get();
	}

	/**
	 * Needs loadText to have run, because mTitle becomes the text.
	 */
	protected TextView bindTitle(View contentView) {
		final TextView title = (TextView) contentView.findViewById(R.id.notification_title);
		title.setTypeface(mMediumTypeface.getInstance(mContext));
		title.setText(mTitle);
		return title;
	}

	protected ImageView bindImage(View contentView) {
		final ImageView image = (ImageView) contentView.findViewById(R.id.notification_image);
		image.setImageBitmap(this.image);
		return image;
	}

	protected ChildRelativeLayout bindOpenButton(View contentView) {
		final ChildRelativeLayout openButton = (ChildRelativeLayout) contentView.findViewById(R.id.open_notification_id);
		openButton.getGestureController().setClickListener(touchListener);
		return openButton;
	}

	protected ChildImageView bindCloseButton(View contentView) {
		final ChildImageView closeButton = (ChildImageView) contentView.findViewById(R.id.close_notification_id);
		closeButton.getGestureController().setClickListener(touchListener);
		return closeButton;
	}

	/**
	 * If no plugin is found for pluginId, the generic icon is set at once. Otherwise the plugin's
	 * collapsed icon is fetched on a background thread and applied on the UI thread, since Android
	 * views must be changed there. Until then the icon keeps whatever the layout gave it.
	 */
	protected void bindStarterIcon(View contentView) {
		final ImageView starterIcon = (ImageView) contentView.findViewById(R.id.starter_icon);
		AbstractPlugin plugin = (AbstractPlugin) PluginsController.getDefaultInstance().getPluginById(pluginId);
		if (plugin != null) {
			ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
				@Override
				public void run() {
					final Drawable icon = plugin.getSliderIconCollapsed();
					ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							starterIcon.setImageDrawable(icon);
						}
					});
				}
			});
		} else {
			starterIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.start_generic_icon));
		}
	}

	protected ChildImageView bindAdChoices(View contentView) {
		final ChildImageView adChoices = (ChildImageView) contentView.findViewById(R.id.ad_choices_notification_id);
		adChoices.getGestureController().setClickListener(touchListener);
		return adChoices;
	}

	/**
	 * Joins title and description with a dash and styles only the description part, using the
	 * light typeface at the given size. Example: title News and description Rain give News - Rain,
	 * with the span over indices 7 to 11. An empty description leaves just the title, without the
	 * dash.
	 */
	protected void bindTitleWithDescription(TextView tv, float descriptionFontSize) {
		SpannableStringBuilder spannable = new SpannableStringBuilder();

		spannable.append(mTitle);
		if (!mDescription.isEmpty()) {
			spannable.append(" - ");
			int start = spannable.length();
			spannable.append(mDescription);
			spannable.setSpan(new CustomTypefaceSpan("", descriptionFontSize, mLightTypeface), start, spannable.length(),
					256);
		}
		tv.setText(spannable, TextView.BufferType.SPANNABLE);
	}

	/**
	 * The hide helpers use GONE, so the hidden view also stops taking space in the layout.
	 */
	protected void hideAttributionAuthor(View attributionView) {
		final TruncatedTextView attributionAuthor = (TruncatedTextView) attributionView.findViewById(R.id.attribution_author);
		attributionAuthor.setVisibility(View.GONE);
	}

	protected void hideAttributionPromoted(View attributionView) {
		final TruncatedTextView attributionPromoted = (TruncatedTextView) attributionView.findViewById(R.id.attribution_promoted);
		attributionPromoted.setVisibility(View.GONE);
	}

	protected void hideAttributionLogo(View attributionView) {
		final ChildImageView attributionLogo = (ChildImageView) attributionView.findViewById(R.id.attribution_logo);
		attributionLogo.setVisibility(View.GONE);
	}

	/**
	 * Adjusts the content view's position next to the given slider child.
	 * <p>
	 * Default implementation does nothing.
	 * </p>
	 *
	 * @return {@code true} if the content view's layout was changed,
	 *         otherwise {@code false}
	 */
	public boolean updateForSlider(View contentView, int[] pluginColor, SliderChild child, SliderPanel sliderPanel) {
		return false;
	}
}
