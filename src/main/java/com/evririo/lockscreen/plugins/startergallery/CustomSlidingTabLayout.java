package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * Horizontally scrolling tab row bound to a ViewPager. It holds a single SlidingTabStrip whose
 * children are the tab views, one per adapter page, in page order.
 */
public class CustomSlidingTabLayout extends HorizontalScrollView {

    /**
     * Lets callers choose indicator and divider colors per tab position; the strip uses it.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);

    }

    /**
     * Gap in dp kept to the left of the selected tab while scrolling, so the tab before it stays
     * partly visible.
     */
    private static int TITLE_OFFSET_DIPS = 24;

    private int scrollOffset;

    private final SlidingTabStrip tabStrip;

    private int tabLayoutResId;

    private int tabTextResId;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public CustomSlidingTabLayout(Context context) {
        this(context, null);
    }

    public CustomSlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // Converted to pixels once, at construction. For example, 24 dp at density 2.0 gives 48
        // px.
        scrollOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        // The strip is the only direct child, because HorizontalScrollView accepts just one.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p>
     * If you only require simple cutomisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} and {@link #setDividerColors(int...)} to achieve
     * similar effects.
     * </p>
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Sets the colors to be used for indicating the selected tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Sets the colors to be used for tab dividers.
     */
    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link CustomSlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This listener receives every pager callback after this layout's own handling. The
        // pager's own listener slot is taken by PageChangeHandler in setViewPager.
        this.pageChangeListener = listener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     *
     * @param tabLayoutResId the layout id to be inflated
     * @param tabTextResId   the text view within the inflated layout
     */
    public void setTabViewIds(int tabLayoutResId, int tabTextResId) {
        this.tabLayoutResId = tabLayoutResId;
        this.tabTextResId = tabTextResId;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first, so repeated calls don't duplicate them. Passing null leaves
        // the strip empty.
        tabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener set directly on the pager.
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            // The pager must already have an adapter, since tabs are built from its count and page
            // titles.
            populateTabStrip();
            viewPager.requestLayout();
        }
    }

    /**
     * Re-reads the tab titles from the pager's adapter.
     */
    public void refreshTabs() {
        if (mViewPager == null) {
            return;
        }
        final PagerAdapter adapter = mViewPager.getAdapter();
        for (int i = 0; i < tabStrip.getChildCount() && i < adapter.getCount(); i++) {
            ((TextView) tabStrip.getChildAt(i).getTag()).setText(adapter.getPageTitle(i));
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setTabViewIds(int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        // Adds 16 dp of padding on every side, which is 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Builds one tab per adapter page. Each tab's title TextView is stored as its tag, so
     * updateTabTextStyle can restyle it without searching the hierarchy.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            // Zero means no custom layout was set, so the default TextView is used.
            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTextResId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // Falls back to the tab view itself when it is a TextView, which covers the default
            // tab.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabView.setTag(tabTitleView);

            tabStrip.addView(tabView);
        }

        // Bolds the current page's title at bind time, before any page change fires.
        updateTabTextStyle(mViewPager.getCurrentItem());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Brings the current page's tab into view once the layout is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset is in pixels and is added to the tab's left edge. An empty strip or an
     * out-of-range index does nothing.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls to its exact left edge; every other case subtracts
            // scrollOffset. For example, a tab at 300 px with a 48 px offset gives scrollX 252.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child or are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Only the title at position gets fake bold; all others are reset. This relies on every tab's
     * tag being its title TextView.
     */
    private void updateTabTextStyle(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {

            TextView tabTitleView = (TextView) tabStrip.getChildAt(i).getTag();
            tabTitleView.getPaint().setFakeBoldText(i == position);
            tabTitleView.invalidate();
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // A clicked view's index in the strip equals its page index.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    private class PageChangeHandler implements ViewPager.OnPageChangeListener {

        /**
         * The last state reported by the pager, read by onPageSelected.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.onPageScrolled(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Scales the swipe fraction by this tab's width. For example, 0.5 of a 200 px tab adds
            // 100 px, so the strip moves in step with the swipe.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator and the
            // strip. Only a selection reported while idle needs this explicit jump.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
            // Runs whatever the scroll state, so the bold title always follows the selection.
            updateTabTextStyle(position);
        }

    }

}
