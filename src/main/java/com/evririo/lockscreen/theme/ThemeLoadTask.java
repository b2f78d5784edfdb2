/*
 * Loads every theme from the application's ThemeManager on a background thread, keeps the first N
 * (N from shared preferences, falling back to a resource integer), and builds one clickable
 * thumbnail view per theme into a horizontal container inflated in the constructor. Views are
 * built in onProgressUpdate, and onPostExecute swaps the container into the parent. The listener
 * hears onStartLoading before the work, onThemeError when an Error is caught, onThemeChanged when
 * the background work ends or the task is cancelled, and onThemeLoaded after the container is
 * shown. A null theme becomes an "add more themes" tile, and thumbnail sizes depend on orientation
 * and a config flag.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.utils.CT_AsyncTask;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;
import com.google.common.collect.Lists;
import com.brilerex.plugin.util.DeviceInfo;

import java.util.List;

/**
 * Background task that loads theme thumbnails.
 */
public final class ThemeLoadTask extends CT_AsyncTask<Void,Theme,Void> {
	private Context context;
	private LayoutInflater layoutInflater;
	private ViewGroup thumbnailContainer;
	private ViewGroup parent;
	private View.OnClickListener clickListener;
	private LinearLayout.LayoutParams thumbnailLayoutParams;
	private Typefaces whitneyTypeface;

	private ThemeLoadListener loadListener;

	private int thumbnailCount = 0;  //Holds the index of the theme that is added to the view

	/**
	 * Static, so all instances share it and each construction overwrites it with the value read at
	 * that time.
	 */
	private static int maxDisplayedThemes;

	@Override
	protected void onProgressUpdate(Theme... values) {
		addThumbnails(values);
	}

	public ThemeLoadTask(final Context context,
			ViewGroup parent,
			View.OnClickListener clickListener,
			ThemeLoadListener loadListener) {
		this.context = context;
		this.clickListener = clickListener;
		this.parent = parent;
		this.loadListener = loadListener;
		// If the preference key is unset the resource default is used; e.g. with a resource value
		// of 5, at most five thumbnails are shown.
		this.maxDisplayedThemes = PreferenceManager.getDefaultSharedPreferences(context).
				getInt("theme_promotion_num_of_local_themes_to_display",
						context.getResources().getInteger(R.integer.max_displayed_themes_from_device));
		this.whitneyTypeface=Typefaces.WhitneyLight;

		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Landscape swaps the width and height dimensions; with the config flag on, a single
		// dimension is used for both sides, e.g. portrait with the flag gives width by width,
		// landscape without it gives height by width.
		if (DeviceInfo.isLandscape(context) ) {
			if (AppUtils.isConfigFlagEnabled() == true) {
				thumbnailLayoutParams = new LinearLayout.LayoutParams(parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height), parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height));
			} else {
				thumbnailLayoutParams = new LinearLayout.LayoutParams(parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height), parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width));
			}
		} else {
			if (AppUtils.isConfigFlagEnabled() == true) {
				thumbnailLayoutParams = new LinearLayout.LayoutParams(parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width), parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width));
			} else {
				thumbnailLayoutParams = new LinearLayout.LayoutParams(parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width), parent.getResources()
						.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height));
			}
		}
		// Inflated against the parent only to get layout params; it is attached to the parent in
		// onPostExecute.
		this.thumbnailContainer = (ViewGroup) layoutInflater.inflate(R.layout.customization_prefs_horizontal_list_layout, parent, false);
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Signals the listener before any background work starts.
		loadListener.onStartLoading();
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// Fetch thumbnails
		try {
			List<Theme> themes = loadAllThemes();
			// An empty or null list returns without publishing, yet onPostExecute still adds the
			// empty container; otherwise, e.g. 12 themes with a limit of 5, the first five go out
			// as one array in a single progress update.
			if(themes ==null || themes.size() == 0){
				return null;
			}

			// Pick only # of thumbnails specified in maxDisplayedThemes
			int defaultSize = 0;

			/* Until here we are in a background thread, and now we need to work on the UI (on the UI thread)
			In order to validate the bitmap and to show/hide the view according to the validation
			 */
			publishProgress(themes.subList(0,Math.min(themes.size(),maxDisplayedThemes)).toArray(new Theme[defaultSize]));
		} catch (Error e) {
			// Only Error subclasses are caught here; exceptions leave doInBackground after the
			// finally block has run.
			Logger.w("ThemeLoader", "Problem fetching thumnails: " + e.getMessage(), e);
			loadListener.onThemeError();
			return null;
		} finally {
			// Runs on every path, including the early return and after onThemeError, so
			// onThemeChanged fires once per background run.
			loadListener.onThemeChanged();
		}
		return null;
	}

	protected void addThumbnails(Theme... results){
		// Nothing to add for a missing or empty batch.
		if (null == results || results.length == 0) {
			return;
		}

		for (Theme current : results) {
			// Stops adding once the task is cancelled; views already added stay in the container.
			if (isCancelled()) {
				break;
			}

			final View view = createThumbnailView(current, thumbnailContainer);

			// add the thumbnail
			thumbnailContainer.addView(view, thumbnailCount, thumbnailLayoutParams);

			// With the flag on, each view is center-cropped to fill the square slots set up in the
			// constructor.
			if (AppUtils.isConfigFlagEnabled() == true) {
				ImageView imageView = (ImageView) view;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			// Moves the insertion index so the next view lands after this one.
			thumbnailCount++;
		}

		thumbnailCount = (results.length == 0) ? 0 : 1;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Logger.d("ThemeLoader", "onCancelled!!!");
		// Cancellation also reports onThemeChanged to the listener.
		loadListener.onThemeChanged();
	}


	@Override
	protected void onPostExecute(Void aVoid) {
		Logger.d("ThemeLoader", "onPostExecute - started");
		// Clears the parent so only the freshly built container is shown.
		if (parent.getChildCount() > 0){
			parent.removeAllViews();
		}
		parent.addView(thumbnailContainer);
		loadListener.onThemeLoaded();
		Logger.d("ThemeLoader", "onPostExecute - Add More added");

	}

	private View createThumbnailView(final Theme theme, ViewGroup container) {
		final View view;
		if (theme == null) {
			// A null theme stands for the "add more themes" entry
			final String tag = null;
			view = layoutInflater.inflate(R.layout.sm_menu_theme_add, container,
					false);
			TextView addMoreThemesTextView = (TextView) view.findViewById(R.id.add_more_themes_text_view_id);
			addMoreThemesTextView.setTypeface(whitneyTypeface.getInstance(context));
			if (AppUtils.isConfigFlagEnabled() == true) {
				// With the flag on, the label text is opaque black in ARGB form.
				addMoreThemesTextView.setTextColor(0xff000000);
			}
			// The tag under this key is null for the add tile and the Theme for image tiles, which
			// lets the shared click listener tell them apart.
			view.setTag(R.id.slim_theme_tag_key, tag);
			view.setOnClickListener(clickListener);
		} else {
			view = layoutInflater.inflate(R.layout.sm_menu_theme_image, container,
					false);
			view.setTag(R.id.slim_theme_tag_key, theme);
			view.setOnClickListener(clickListener);
			final ImageView thumbnailView = (ImageView) view;

			// When the bitmap arrives the view is made visible; on failure it is set to GONE so a
			// broken thumbnail takes no space in the row.
			Drawable draw = theme.getPreview(new ImageViewTarget(thumbnailView) {
				@Override
				protected void showBitmap(Bitmap bitmap, ImageView imageView) {
					super.showBitmap(bitmap, imageView);
					thumbnailView.setVisibility(View.VISIBLE);
					Logger.d("ThemeLoader", "onSuccessAfterValidation");
				}

				@Override
				protected void onErrorView(ImageView view) {
					Logger.d("ThemeLoader","onFailedAfterValidation");
					view.setVisibility(View.GONE);
				}
			});

			// A drawable available at once is shown directly; otherwise a dark gray placeholder
			// stays until the callback delivers a bitmap.
			if (null != draw) {
				thumbnailView.setImageDrawable(draw);
				thumbnailView.setVisibility(View.VISIBLE);
			} else {
				thumbnailView
				.setImageResource(android.R.color.darker_gray);
			}
		}

		// Measures to an exact size from the same orientation-dependent dimensions as the layout
		// params, swapping them in landscape.
		if (DeviceInfo.isLandscape(context) ) {

			view.measure(MeasureSpec.makeMeasureSpec(view.getResources()
					.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height),
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(view.getResources()
							.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width),
							MeasureSpec.EXACTLY));
		} else {
			view.measure(MeasureSpec.makeMeasureSpec(view.getResources()
					.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width),
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(view.getResources()
							.getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height),
							MeasureSpec.EXACTLY));
		}

		// Return the image view with the image set
		return view;
	}

	private List<Theme> loadAllThemes(){
		// Guava's newArrayList copies the manager's themes into a new list, so later subList calls
		// work on this copy.
		final List<Theme> nonSystemThemes = Lists.newArrayList(Application.getInstance().getThemeManager().getAllThemes());
		final List<Theme> allThemes = nonSystemThemes;
		Logger.d("ThemeLoader", "allThemes: " + allThemes);
		return allThemes;
	}
}
