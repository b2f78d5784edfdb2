package com.evririo.lockscreen.ui.sliderPlugin;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.EnrichedInformation;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.rss.RSSPlugin;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class to render description block in slider
 *
 */
public class DescriptionBlock extends AbstractSliderTouchHandler {
	
	/**
	 * Log tag for every message in this class.
	 */
	private static String TAG = DescriptionBlock.class.getSimpleName();

    private LinearLayout contentLayout;
    private Paint mPaint;
    private int mCurrentScreen;

    /**
     * Fraction of the block width used as the peek distance. For a width of 720 this gives a
     * peekWidth of 504.
     */
    private final float titleRatio = 0.7f;
    /**
     * Most alpha the title can lose while fading. The title never drops below 255 - 125 = 130 from
     * sliding.
     */
    private final int fadeRange = 125;
    private final int fullAlpha = 255;

    private int peekWidth;
    private int slideWidth;
    private int slideLeft;

    private final float EPSILON = 0.0001f;

    private boolean hasNext = true;
    private boolean hasPrevious = true;

    private float slideOffset = 0;
    private int slideX = 0;

    private Context mContext;
    
    private TextView extraText;
    private ImageView extraImage;
    private String extraLink = null;
	private Typeface mTitleTypeface;
	private Typeface mDescTypeface;
	private int screenWidth;
	private int screenHeight;

	private HashMap<Integer, Bitmap> bitmapCache;

	private PageIndicatorView pageIndicator;

    /**
     * Renders a plugin's current screen title, description, optional RSS extras and a page
     * indicator into an off-screen layout. That layout is drawn directly onto the slider canvas
     * rather than attached to a window.
     */
    public DescriptionBlock(Context context, int width, int height, Typeface tt, Typeface dt) {
        super(width);
		contentLayout = (LinearLayout) View.inflate(context,
				R.layout.sc_description, null);
		mTitleTypeface = tt;
		mDescTypeface = dt;
		screenWidth = width;
		screenHeight = height;
        mContext = context;

        // Unbounded measure so the inflated layout has a size before the first real
        // measureAndLayout pass.
        contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        peekWidth = (int) (width * titleRatio);

        mPaint =  new Paint();

        extraText = (TextView) contentLayout.findViewById(R.id.sc_description_extra_text);
        extraImage = (ImageView) contentLayout.findViewById(R.id.sc_description_extra_image);

        if (extraText != null) {
            extraText.setTypeface(Typefaces.WhitneyMedium.getInstance(Application.getInstance()));
        }

        bitmapCache = new HashMap<Integer, Bitmap>();
    }

    @Override
    public void setHeight(int height) {
    	mHeight  = height;
    }

    @Override
    public void setSide(SliderChild.Side side) {
        super.setSide(side);
        // A new side starts the content at its rest position, one peek width to the left.
        slideX = 0;

        slideWidth = peekWidth;
        slideLeft = -slideWidth;
    }

    /**
     * Attach plugin
     * @param plugin
     */
    @Override
    public void setPlugin(ILockScreenPlugin plugin) {
        mPlugin = plugin;
        bitmapCache.clear();
        // Rebinds every view to the first screen of the new plugin.
        scrollToScreen(0);
    }

    @Override
    public void scrollToScreen(int screen) {
        // Every path that binds views reads mPlugin, so setPlugin must come first.
        if (mPlugin == null) {
            throw new RuntimeException("Use method DescriptionBlock.setPlugin(ILockScreenPlugin) before!");
        }
        // Only wraps by one step. Any index at or past the count becomes 0, and any negative index
        // becomes the last screen.
        mCurrentScreen = wrapScreenIndex(screen);
        updateViews();

    }

    private void updateViews() {
        // Neighbours exist only inside 0 to count-1. The first screen therefore has no previous,
        // even though wrapScreenIndex would wrap to the last.
        int screenLeft = mCurrentScreen - 1;
        int screenRight = mCurrentScreen + 1;
        int screenCount = mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider);
        hasPrevious = screenLeft >= 0 && screenLeft < screenCount;
        hasNext = screenRight >= 0 && screenRight < screenCount;

        /* Update page indicator */
        updatePageIndicator();

        // The page indicator is refreshed above before binding, so layoutContent sees its final
        // visibility and measured height.
        mPaint.setColor(mPlugin.getTitleBackColor());
        applyFontStyle(contentLayout);
        /* Bind enriched content */
        bindEnrichedContent(contentLayout, mCurrentScreen);
        /* Bind screen title and description */
        bindScreenInfo(contentLayout, mCurrentScreen);
        // Restores full title opacity after any fade left by onSlide.
        setTitleAlpha(contentLayout, 0xff);
    }

	private void updatePageIndicator() {
		int screenCount = mPlugin
				.getScreenCount(LockerActivity.PluginViewType.Slider);
		// Inflated once and reused for every later update.
		if (pageIndicator == null) {
			pageIndicator = (PageIndicatorView) LayoutInflater.from(mContext)
					.inflate(R.layout.page_indicator_layout, null, false);
		}

		// Only 2 to 15 pages get dots. A single page, no pages or more than 15 hide the indicator.
		if (screenCount > 1 && screenCount <= 15) {
			pageIndicator.setVisibility(View.VISIBLE);
			pageIndicator.setPageCount(screenCount);
			pageIndicator.setSelectedPage(mCurrentScreen);
			// Height 0 lets the indicator choose its own height, which layoutContent later
			// subtracts.
			measureAndLayout(pageIndicator, screenWidth, 0);
		} else {
			pageIndicator.setVisibility(View.GONE);
		}
	}

    private void applyFontStyle(View layout) {

        int titleFontColor = mPlugin.getTitleFontColor();
        int descriptionFontColor = mPlugin.getDescriptionFontColor();

        TextView title = (TextView) layout.findViewById(R.id.sc_description_title);
        TextView content = (TextView) layout.findViewById(R.id.sc_description_content);
        title.setTypeface(mTitleTypeface);
        title.setTextColor(titleFontColor);
        content.setTypeface(mDescTypeface);
        content.setTextColor(descriptionFontColor);
    }
    
    private synchronized void setTitleAlpha(View layout, int alpha) {
        TextView title = (TextView) layout.findViewById(R.id.sc_description_title);
        // withAlpha applies the alpha to every state of the color list, keeping the RGB set by
        // applyFontStyle.
        ColorStateList colors = title.getTextColors().withAlpha(alpha);
        title.setTextColor(colors);
    }
    
    /**
     * Displays a screen description
     * @param whichView
     *            - the container
     * @param screenNumber
     *            - the screen number
     */

    private synchronized void bindScreenInfo(View whichView, int screenNumber) {
        if (mPlugin == null) {
            return;
        }
        String contentTitle = null;
        // Out-of-range screens, or a null screen info, fall back to the plugin name as the title.
        if(mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider) > screenNumber && screenNumber >= 0) {
            contentTitle = mPlugin.getScreenInfo(screenNumber);
        }
        if(contentTitle == null) {
            contentTitle = mPlugin.getName();
        }

        final TextView title = (TextView) whichView.findViewById(R.id.sc_description_title);
        title.setText(contentTitle.toUpperCase(Locale.getDefault()));

        bindDescription(whichView, screenNumber);

        layoutContent(whichView);
    }

    private void bindDescription(View layout, int screenNumber) {
        TextView description = (TextView) layout.findViewById(R.id.sc_description_content);
        final CharSequence spannableScreenDescription = mPlugin.getSpannableScreenDescription(screenNumber);
        final CharSequence screenDescription = mPlugin.getScreenDescription(screenNumber);

        // The spannable description wins over the plain one when both exist.
        final CharSequence desc = spannableScreenDescription != null ? spannableScreenDescription : screenDescription;
        // An empty description is GONE so it takes no space in the layout.
        if (desc != null && desc.length() != 0) {
        	description.setVisibility(View.VISIBLE);
        	description.setText(desc);
        } else {
        	description.setVisibility(View.GONE);
        }
    }
    
    private synchronized void bindEnrichedContent(View layout, final int screenNumber) {
        // Enriched extras exist only for RSS plugins. Other plugins leave the extra views
        // untouched.
        if (mPlugin instanceof RSSPlugin) {
            int screenCount = mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider);

            EnrichedInformation enrichedDesc = getEnrichedDescription(screenNumber);
            
            final ImageView extraImage = (ImageView) layout.findViewById(R.id.sc_description_extra_image);
            final TextView extraTextTV = (TextView) layout.findViewById(R.id.sc_description_extra_text);
            if (enrichedDesc != null) {
                try {
                    extraImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Runs once per registration. Each rebind adds a fresh listener for
                            // the next layout pass.
                            v.removeOnLayoutChangeListener(this);

                            // An image narrower than 40 px hides both extras but keeps their space
                            // (INVISIBLE).
                            if (v.getWidth() >= 40) {
                                TextView descTV = (TextView) layout.findViewById(R.id.sc_description_content);
                                int descriptionWidthTextLength = descTV.getWidth();
                                ViewParent rsd = descTV.getParent();
                                RelativeLayout rsdl = (RelativeLayout) rsd;
                                int rsdWidth = rsdl.getWidth();

                                TextView extraTextTV = (TextView) layout.findViewById(R.id.sc_description_extra_text);

                                // Extras stay as they are when the description, the extra text and
                                // a 10 px gap would overflow the parent, or while the description
                                // shows the loading text.
                                if ((descriptionWidthTextLength + extraTextTV.getWidth() + 10) > rsdWidth
                                        || descTV.getText().toString().equals(mContext.getString(R.string.plugin_loading)))
                                {
                                    return;
                                }

                                v.setVisibility(View.VISIBLE);
                                extraTextTV.setVisibility(View.VISIBLE);
                            } else {
                                extraImage.setVisibility(View.INVISIBLE);
                                extraTextTV.setVisibility(View.INVISIBLE);
                                extraTextTV.invalidate();
                            }
                        }

                    });

                    // Image loading starts before the text is set. The load finishes
                    // asynchronously and re-lays out the block when done.
                    loadExtraImage(layout, extraImage, screenNumber, enrichedDesc.getImageUrl());

                    // Order matters. Plain text is set first, styled HTML replaces it when
                    // present, styled words are applied to that result, and then color and size
                    // follow.
                    setExtraText(extraTextTV, enrichedDesc.getText(mContext));
                    setExtraTextStyled(extraTextTV, enrichedDesc.getTextStyle());
                    String[] styledWords = enrichedDesc.getStyledWords();
                    if (styledWords != null && styledWords.length >= 2) {
                        setExtraTextStyledWord(extraTextTV, styledWords[0], styledWords[1]);
                    }
                    setExtraTextColor(extraTextTV, enrichedDesc.getTextColor());
                    setExtraTextSize(extraTextTV, enrichedDesc.getTextSize());

                    setEnrichedTextLink(enrichedDesc.getTextLink());

                } catch (Exception e) {
                    // A failure here skips the remaining enriched steps, leaving earlier ones
                    // applied.
                    Logger.w(TAG, e);
                }
            } else {

                // The last screen of a multi-screen RSS plugin with add-more enabled hides the
                // extras.
                if (screenCount > 1 && screenNumber == (screenCount - 1)
                        && ((RSSPlugin) mPlugin).isAddMoreEnabled()) {
                    extraImage.setVisibility(View.INVISIBLE);
                    extraTextTV.setVisibility(View.INVISIBLE);
                } else {
                	extraImage.setVisibility(View.VISIBLE);
                	extraTextTV.setVisibility(View.VISIBLE);
                }
            }
        } 
	}

    private EnrichedInformation getEnrichedDescription(int screenNumber) {
        EnrichedInformation enrichedDesc = null;
        if (mPlugin instanceof RSSPlugin) {
            enrichedDesc = ((RSSPlugin) mPlugin).getEnrichedDesciption(screenNumber);
        }
        return enrichedDesc;
    }

    private void layoutContent(View layout) {
        int layoutHeight = mHeight;
        // Content height leaves room for a visible page indicator. With mHeight 800 and an
        // indicator of 40, the content gets 760. A zero height stays unspecified.
        if (layoutHeight > 0 && pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
            layoutHeight -= pageIndicator.getMeasuredHeight();
        }
		measureAndLayout(layout, screenWidth, layoutHeight);
	}

	private void measureAndLayout(@NonNull View view, int width, int height) {
		synchronized (view) {
			final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
					View.MeasureSpec.EXACTLY);
			// Width is forced. A height of 0 or less lets the view measure to its content.
			final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
					height <= 0 ? View.MeasureSpec.UNSPECIFIED
							: View.MeasureSpec.EXACTLY);
			// A measure failure is logged, and layout still runs with the previously measured
			// height.
			try {
				view.measure(widthMeasureSpec, heightMeasureSpec);
			} catch (ArrayIndexOutOfBoundsException ex) {
				Logger.i(TAG, "view.measure()", ex);
			}
			view.layout(0, 0, width, view.getMeasuredHeight());
		}
	}
	
    @Override
    public void onSlide(float slideOffsetPercentage) {
        // Sign is kept separately in invert; the magnitude drives the threshold test.
        float slideOffsetPercentagePositive = Math.abs(slideOffsetPercentage);

        // Near-zero offsets count as rest, which resets position and alpha.
        if (-EPSILON < slideOffsetPercentage && slideOffsetPercentage < EPSILON) {
            /* The views are in rest state */
            slideOffset = 0;
            setTitleAlpha(contentLayout, fullAlpha);
        } else {
            // Yields +1 or -1. Division by zero cannot happen, because values near zero are
            // handled above.
            int invert = (int)(slideOffsetPercentage / slideOffsetPercentagePositive);
            if (slideOffsetPercentagePositive < sensitivity) {
                // Content follows the finger linearly up to the threshold. With a threshold of
                // 0.5, an offset of 0.25 and peekWidth 504, slideOffset is -252.
                slideOffset = (1 / sensitivity) * slideOffsetPercentage * peekWidth * -1;
            } else {

                // Maps the part past the threshold to 0..1. With threshold 0.5 and offset 0.8,
                // fadePercentage is 0.6.
                float fadePercentage = (slideOffsetPercentagePositive - sensitivity) / (1.0f - sensitivity);
                slideOffset = invert * peekWidth * -1;

                // 0.6 * 125 gives block 75, so the title alpha becomes 180.
                int block = (int)(fadePercentage * fadeRange);
                // Block values of 0 or 125 leave the alpha unchanged.
                if (block > 0 && block < fadeRange) {
                    setTitleAlpha(contentLayout, fullAlpha - block);
                }
            }
        }
    }

    private int wrapScreenIndex(int index) {
        int screenCount = mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider);
        // With zero screens, index 0 stays 0 and -1 stays -1.
        return index >= screenCount ? 0 : index < 0 ? screenCount - 1 : index;
    }

    /**
     * Draws a child on canvas
     * @param canvas
     */
    @Override
    public synchronized void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(offsetX, 0);
		// Clipped to this slider's area so sliding content cannot draw outside it.
		canvas.clipRect(0, 0, sliderWidth, mHeight);
		// Background uses the plugin's title back color set in updateViews.
		canvas.drawColor(mPaint.getColor());
		canvas.translate(slideOffset, 0);

		/* Draw content */
		canvas.translate(slideX, 0);
		contentLayout.draw(canvas);
		canvas.restore();

		/* Draw page indicator */
		if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
			canvas.save();
			// The indicator sits under the content and ignores slideOffset, so it stays still
			// while the content slides.
			canvas.translate(offsetX, contentLayout.getHeight());
			pageIndicator.draw(canvas);
			canvas.restore();
		}
    }

    @Override
    public void onScroll(int horizontalScreenCount, int verticalScreenCount) {
        // A scroll of several screens still wraps only once, as in wrapScreenIndex.
        mCurrentScreen = wrapScreenIndex(mCurrentScreen + horizontalScreenCount);

        slideOffset = 0;
        updateViews();
    }

    @Override
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    public Paint getPaint() {
        return mPaint;
    }

    public void setExtraImageResource(ImageView extraImageView, int resourceId) {
    	// Screen number -1 keeps this bitmap out of the per-screen cache while the current screen
    	// is a valid index.
    	setBitmapOnExtra(extraImageView, decodeSampledBitmapFromResource(mContext.getResources(), resourceId,
    			dpToPx(30), dpToPx(30)), -1);
    }
    
    public void loadExtraImage(View layout, final ImageView exImage, final int screenNumber, final String uriPath) {
    	// Try load image from cache
    	if (screenNumber == mCurrentScreen) {
    		Bitmap loadedBitmap = bitmapCache.get(screenNumber);
    		if (loadedBitmap != null) {
    			setBitmapOnExtra(exImage, loadedBitmap, screenNumber);
    			return;
    		}
    	}
    	final View runnableLayout = layout;
    	final Runnable runnable = new Runnable() {
    		@Override
    		public void run() {
    			// After a load, the block is re-laid out and a synthetic ACTION_UP at (0,0) is
    			// dispatched. The event is recycled right after dispatch.
    			layoutContent(runnableLayout);
				runnableLayout.invalidate();
				MotionEvent event = MotionEvent
						.obtain(SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
				runnableLayout.dispatchTouchEvent(event);
				event.recycle();
			}
    	};
    	final ImageView targetView = exImage == null ? extraImage : exImage;
    	if (targetView != null) {
    		targetView.setImageDrawable(null);
    	}
    	// Any image left from another screen is cleared first. Loads only when a URL is given.
    	if (targetView != null && !TextUtils.isEmpty(uriPath)) {
    		final int size = dpToPx(30);
			final Picasso picasso = BitmapResolver.getInstance().getPicasso();
			ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					picasso.load(uriPath).resize(10000, size)
							.centerInside().into(new Target() {

								@Override
								public void onPrepareLoad(
										Drawable placeHolderDrawable) {
								}

								@Override
								public void onBitmapLoaded(Bitmap bitmap,
										Picasso.LoadedFrom arg1) {
									// The bitmap is cached only if its screen is still current
									// when it arrives; a late result for a left screen is shown
									// but not cached.
									setBitmapOnExtra(exImage, bitmap,
											screenNumber);

									notifyDone();
								}

								@Override
								public void onBitmapFailed(Drawable arg0) {
									notifyDone();
								}

								// The re-layout runnable is posted to the UI thread.
								private void notifyDone() {
									if (runnableLayout != null) {
										ExecutorsController.INSTANCE.runOnUiThread(runnable);
									}
								}

							});
					
				}
			});
			
		} 
    }

    /**
     * Sets the text to the given TextView, or to the default extra text view if none is given.
     * When the text is empty/null, the text is cleared and the view is hidden.
     * 
     * @param text
     *            | The text to set
     */
    public void setExtraText(TextView extraTextTV, String text) {
        // A null view argument falls back to the block's own extra text view. With both null,
        // nothing happens.
        if (extraTextTV != null || extraText != null) {
            TextView tv = extraTextTV != null ? extraTextTV : extraText;

            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
                tv.setVisibility(View.VISIBLE);
                Logger.i(TAG, "setExtraText : Successfully set the " + text + " to the exta text.");
            } else {
                // Null or empty text clears the view and removes it from layout.
                tv.setText(null);
                tv.setVisibility(View.GONE);
                Logger.i(TAG, "setExtraText : Failed to set " + text + " to the exta text, "
                        + "since " + text + " is null or empty.");
            }
        }
    }

    /**
     * Sets the styled (HTML) text to the given TextView, or to the default extra text view
     * if none is given.
     * <b>No text is set when the text is empty/null</b>
     * 
     * @param text
     *            | The text to set.
     */
    public void setExtraTextStyled(TextView extraTextTV, String text) {
        if (extraTextTV != null || extraText != null) {
            TextView tv = extraTextTV != null ? extraTextTV : extraText;
            if (!TextUtils.isEmpty(text)) {
            	// Empty text leaves the current text and visibility as they are.
            	tv.setText(AppUtils.fromHtml(text));
                tv.setVisibility(View.VISIBLE);
                Logger.i(TAG, "setExtraTextStyled : Successfully set the " + text
                        + " to the exta text.");
            }
        }
    }

    /**
     * Adds a style to a word in the extra text.
     * The given TextView is used, or the default extra text view if none is given.
     * 
     * @param text
     *            | The text that should be styled
     * @param style
     *            | One of the following : i (italic) will be used as <i></i>;
     *            b (bold) will be used as <b></b>; u (underline) will be used as
     *            <u></u>;
     */
    public void setExtraTextStyledWord(TextView extraTextTV, String text, String style) {
        if (extraTextTV != null || extraText != null) {
            TextView tv = extraTextTV != null ? extraTextTV : extraText;
            if ("b".equals(style) || "i".equals(style) || "u".equals(style)) {
                try {
                    if (!TextUtils.isEmpty(text) && tv.getText().toString().contains(text)) {
                        // Every occurrence is wrapped. toString() drops spans set earlier, so only
                        // the new tag's styling survives.
                        tv.setText(AppUtils.fromHtml(tv.getText().toString().replace(
                                text,
                                "<" + style + ">" + text + "</" + style + ">")));
                        Logger.i(TAG, "setExtraTextStyledWordInText : Successfully added style "
                                + style + " on word " + text);
                    } else {
                        Logger.i(TAG, "setExtraTextStyledWordInText : Failed to set " + text
                                + " to the exta text, " + "since " + text
                                + " doesn't exist in the extra text(" + extraText.getText() + ")");
                    }
                } catch (Exception e) {
                    Logger.i(TAG, "setExtraTextStyledWordInText : Failed to set style "
                            + style + " on word " + text + " " + e.getMessage());
                }
            } else {
                Logger.i(TAG, "setExtraTextStyledWordInText : style isn't i,u,b");
            }
        }
    }

    /**
     * Sets the color of the text in the extra TextView
     * 
     * @param color
     *            | The color according to the standard.
     */
    public void setExtraTextColor(TextView extraTextTV, String color) {
        if (extraTextTV != null || extraText != null) {
            TextView tv = extraTextTV != null ? extraTextTV : extraText;
            if (color != null && !"".equals(color)) {
                try {
                    // Color.parseColor accepts #RRGGBB, #AARRGGBB and named colors. An invalid
                    // value leaves the current color.
                    tv.setTextColor(Color.parseColor(color));
                    Logger.i(TAG, "setExtraTextColor : Successfully set the color " + color
                            + " on extra text.");
                } catch (IllegalArgumentException e) {
                    Logger.i(TAG, "setExtraTextColor : Fialed to set color " + color
                            + " on extra text - color isn't valid." + e.getMessage());
                }
            }
        }
    }

    public void setExtraTextSize(TextView extraTextTV, float textSize) {
        if (extraTextTV != null || extraText != null) {
            TextView tv = extraTextTV != null ? extraTextTV : extraText;

            // Accepted range is 8 to 25 inclusive, in sp. Other sizes keep the previous size.
            if (textSize >= 8 && textSize <= 25) {
                tv.setTextSize(textSize);
                Logger.i(TAG, "setExtraTextSize : Successfully set the extra text size to "
                        + textSize);
            } else {
                Logger.i(TAG, "setExtraTextSize : Failed to set the extra text size to "
                        + textSize + ". Size is invalid (not in range 8-25)");
            }
        }
    }

    /**
     * Sets the link that will be opened when clicking on the extra text or image
     * 
     * @param link
     *            | The link to set, starting with http:// or https://
     */
    public void setEnrichedTextLink(String link) {
        // The prefix check is case-sensitive. Any other value clears the link, so a previous
        // screen's link is not reused.
        if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
            this.extraLink = link;
            Logger.i(TAG, "setEnrichedTextLink : Successfully set extraLink = " + extraLink);
        } else {
            Logger.i(TAG, "setEnrichedTextLink : Failed to set extraLink(" + link
                    + "), it's not in the correct format (http, https)");
            this.extraLink = null;
        }
    }
    
    @Override
    public boolean onTouch(MotionEvent event) {
    	// The superclass handles the touch first, and its result is returned whatever happens
    	// below.
    	boolean result = super.onTouch(event);
    	try {
            /** process inside touch */
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Else-if, so a tap inside both extras opens the link only once.
                if (extraText != null && extraText.getVisibility() == View.VISIBLE
                        && isTouchInsideExtra(extraText, event)) {
                    openExtraLink();
                } else if (extraImage != null && extraImage.getVisibility() == View.VISIBLE
                        && isTouchInsideExtra(extraImage, event)) 
                {
                    openExtraLink();
                }
                
                // If the image has been clicked, sends a broadcast with details of the clicked image (plugin, index)
                if (contentLayout != null && extraImage != null && extraImage.getVisibility() == View.VISIBLE) {
                	// The image hit test uses raw screen coordinates shifted down by the title
                	// bottom plus 50 px. It can fire in the same tap that opened the link.
                	int offset = 50; // Additional offset
                	View title = contentLayout.findViewById(R.id.sc_description_title);
                	if (title != null) {
                		offset += title.getBottom();
                	}
                	
                	float x = event.getRawX();
                	float y = event.getRawY();
                	if (x >= extraImage.getX() && x <= (extraImage.getX() + extraImage.getWidth())
                			&& y >= (offset + extraImage.getY()) && y <= (offset + extraImage.getY() + extraImage.getHeight())) 
                	{
                		Intent intent = new Intent();
                		intent.setAction("intent_action_description_block_receiver");
                		intent.putExtra("BundlePluginName", mPlugin.getName());
                		intent.putExtra("BundlePluginId", mPlugin.getPluginId());
                		// Reports the plugin's own current screen, not mCurrentScreen.
                		intent.putExtra("BundleCurrentScreen", mPlugin.getCurrentScreen());
                		mContext.sendBroadcast(intent);
                		Logger.d(TAG, "Click on image - A broadcast was sent.");
                	}
                }
            }
    	} catch (Exception ex) {
    		// Any failure is logged so the touch result is still returned.
    		Logger.e(TAG, "onTouch", ex);
    	}

    	return result;
    }

    /**
     * Opens the extra link in a new external window.
     */
    private void openExtraLink() {
        openLink(extraLink, mContext);
    }

    /**
     * openLink does the actual opening of a received link.
     * When the keyguard is locked, the link is stored in the preferences and the locker is closed.
     * @param link    a link to open
     * @param context context used to start the activity
     */
    public static void openLink(String link, Context context) {
        // A null link does nothing.
        if (link != null) {
            Intent viewLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Object kgm = context.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager km = (KeyguardManager) kgm;
            final boolean locked =  km.inKeyguardRestrictedInputMode();
            // While the keyguard is locked, the link is stored in the default preferences and the
            // locker is finished instead of starting the activity here.
            if (locked) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("resendIntention", true);
                editor.putString("intentionUri", viewLinkIntent.getData().toString());
                editor.apply();
                LockerActivity locker = LockerActivity.getCurrentActivity();
                if (locker != null) {
                    locker.finish();
                }
            } else {
                // NEW_TASK is set because the context need not be an activity. A missing handler
                // is silently ignored.
                try {
                    context.startActivity(viewLinkIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        }
    }


    /**
     * Checks whether a touch event has occured inside a view
     * or not
     * @param view - The view to check inside
     * @param event - The MotionEvent to be checked for inside.
     * @return
     * <code>true</code> if the touch event occured inside the given view<br>
     * <code>false</code> else.
     */
    private boolean isTouchInsideExtra(View view, MotionEvent event) {
        boolean touchedInside = false;

        RelativeLayout rl = (RelativeLayout) contentLayout.findViewById(R.id.sc_description_layout);
        if (view == null || rl == null) {
            return touchedInside;
        }

        // Horizontal test uses raw screen X against the view's x. Vertical test uses event Y from
        // the top of sc_description_layout across the view's height.
        float left = view.getX();
        int width = view.getWidth();
        int height = view.getHeight();

        int top = rl.getTop();
        touchedInside = left <= event.getRawX() && left + width >= event.getRawX() && top <= event.getY() &&
                top + height >= event.getY();

        return touchedInside;
    }


    /**
     * Sets a bitmap on the given ImageView, or on the default extra image view if none is given.
     * A null bitmap hides the view. The bitmap is cached when it belongs to the current screen.
     */
    private synchronized void setBitmapOnExtra(ImageView extraImage, Bitmap bitmap, int screenNumber) {
        if (extraImage != null || this.extraImage != null) {
            ImageView iv = extraImage != null ? extraImage : this.extraImage;

            // A null bitmap clears and hides the image.
            if (bitmap == null) {
                iv.setImageResource(android.R.color.transparent);
                iv.setVisibility(View.GONE);
                Logger.i(TAG, "setExtraImage : uriPath recieved is null or invalid(not formatted as "
                		+ "http:// or https://). Image to the description wasn't set.");
            } else {
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);

                // Cache key is the current screen, one bitmap per screen.
                if (screenNumber == mCurrentScreen) {
                	bitmapCache.put(mCurrentScreen, bitmap);
                }

                Logger.i(TAG, "setBitmapOnExtra : Successfully set a bitmap as an extra image");
            }
        }
    }


    /**
     * Calculate the size, in relation to the device's density
     * 
     * @param dp
     *            | The dp value to convert in to real px
     * @return The real size according to the dp given.
     */
    private int dpToPx(int dp) {

        // Truncates. 30 dp at 480 dpi is 90 px.
        int ret = (int) ((mContext.getResources().getDisplayMetrics().densityDpi / 160f) * dp);
        return ret;

    }

    /**
     * Decode and sample down a bitmap from resources to the requested width and height.
     * 
     * @param res
     *            | The resources object containing the image data
     * @param resId
     *            | The resource id of the image data
     * @param reqWidth
     *            | The requested width of the resulting bitmap
     * @param reqHeight
     *            | The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     *         that are equal to or greater than the requested width and height
     */
    private Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth,
            int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(
                options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the largest power of 2 that keeps half of both the height and width larger than the requested
     * height and width.
     * 
     * @param options
     *            An options object with out* params already populated (run through a decode*
     *            method with inJustDecodeBounds==true
     * @param reqWidth
     *            The requested width of the resulting bitmap
     * @param reqHeight
     *            The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            do {
                // Loop ends only through the return below, which is reached because inSampleSize
                // keeps doubling.
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                if ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) 
	                {
	                    // For 400x400 and 60x60: 200 > 60 gives 2, and 100 > 60 gives 4.
	                    inSampleSize *= 2;
	                } 
                else 
                {
                    // 50 is not above 60, so 4 is returned and the decoded bitmap is 100x100.
                    return inSampleSize; // Quick return
                }
            } 
            while (true);
        }

        return inSampleSize;
    }
}
