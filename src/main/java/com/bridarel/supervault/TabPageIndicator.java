/*
 * Binding a pager with setViewPager makes this indicator the pager's page-change listener and
 * builds the tabs, so it must come before setCurrentItem or notifyDataSetChanged. Tab taps and
 * page selections both run through setCurrentItem, which keeps mSelectedTabIndex and recolours the
 * tabs. Scroll events are passed on to the listener given by setOnPageChangeListener.
 */
package com.bridarel.supervault;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs above a ViewPager, one per page, titled by the adapter's TitleProvider. The
 * selected page's tab is marked, and a tap on a tab shows its page. The row fills the width and
 * scrolls sideways when the tabs do not fit.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	private final LinearLayout mTabLayout;
	private final LayoutInflater mInflater;
	private ViewPager mViewPager;
	/**
	 * Gets every page event the pager sends here, because this indicator takes the pager's only
	 * listener slot.
	 */
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Index of the marked tab, kept inside 0 to count-1 by notifyDataSetChanged.
	 */
	private int mSelectedTabIndex;

	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each tab holds its page index as tag.
			int index = (Integer) view.getTag();
			if (mViewPager != null)
				mViewPager.setCurrentItem(index);
			setCurrentItem(index);
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the tab row to the view's width when the tabs fit, so the weighted tabs share
		// it.
		setFillViewport(true);
		mInflater = LayoutInflater.from(context);
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing, so its tabs are not rebuilt.
		if (mViewPager == view)
			return;
		if (view.getAdapter() == null)
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		if (!(view.getAdapter() instanceof TitleProvider))
			throw new IllegalStateException("ViewPager adapter must implement TitleProvider to be used with TabPageIndicator.");
		// The old pager stops calling this indicator before the new one is bound.
		if (mViewPager != null)
			mViewPager.setOnPageChangeListener(null);
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null)
			throw new IllegalStateException("ViewPager has not been bound.");
		mSelectedTabIndex = item;
		// Skips moving the pager when the call came from its own onPageSelected, where it is
		// already on that page.
		if (mViewPager.getCurrentItem() != item)
			mViewPager.setCurrentItem(item);
		markSelectedTab();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Rebuilds the tabs from the adapter's page count and titles.
	 */
	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		TitleProvider titles = (TitleProvider) adapter;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = (TextView) mInflater.inflate(R.layout.tab, mTabLayout, false);
			tab.setText(titles.getTitle(i));
			tab.setTag(i);
			tab.setFocusable(true);
			tab.setOnClickListener(mTabClickListener);
			// Width 0 with weight 1 gives each tab an equal share of the row's width.
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		// Keeps the old selection when the page count shrinks, e.g. index 4 with 3 pages becomes
		// 2; with 0 pages it becomes -1, then 0 below.
		if (mSelectedTabIndex >= count)
			mSelectedTabIndex = count - 1;
		if (mSelectedTabIndex < 0)
			mSelectedTabIndex = 0;
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	private void markSelectedTab() {
		Resources res = getResources();
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = (i == mSelectedTabIndex);
			tab.setSelected(selected);
			tab.setBackgroundColor(res.getColor(selected ? R.color.tab_background_selected : R.color.tab_background));
			tab.setTextColor(res.getColor(selected ? R.color.tab_text_selected : R.color.tab_text));
			if (selected) {
				// Brings the selected tab into view when the row scrolls.
				final View tabView = tab;
				// Posted so it runs after layout, when a freshly added tab has its real position
				// and width.
				post(new Runnable() {
					@Override
					public void run() {
						// Centres the tab: left 300, width 100 and row width 400 scroll to 300 -
						// 150 = 150, leaving the tab at 150 to 250.
						smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
					}
				});
			}
		}
	}
}
