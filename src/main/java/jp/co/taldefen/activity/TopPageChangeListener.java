/*
 * On each page selection it updates the carousel highlight and notifies the activity, then walks
 * every adapter position, telling the selected fragment it is shown and all others that they are
 * hidden.
 */
package jp.co.taldefen.activity;

import androidx.viewpager.widget.ViewPager;

import jp.co.taldefen.viewer.BaseFragment;
import jp.co.taldefen.viewer.pager.ViewerPagerAdapter;

class TopPageChangeListener
	extends ViewPager.SimpleOnPageChangeListener {

	@Override
	public void onPageSelected(int i) {
		activity.highlightCarousel(i);
		activity.onPageChanged(i);
		int j = 0;
		do {
			// The loop ends once j reaches the page count; with zero pages no fragment is
			// notified.
			if (j >= adapter.getCount())
				return;
			BaseFragment fragment = (BaseFragment) adapter
					.instantiateItem(pager, j);
			if (i == j)
				fragment.onShown();
			else
				fragment.onHidden();
			j++;
		} while (true);
	}

	TopPageChangeListener(TopActivity activity, ViewerPagerAdapter pagerAdapter,
			ViewPager pager) {
		this.activity = activity;
		adapter = pagerAdapter;
		this.pager = pager;
	}

	final TopActivity activity;

	final ViewerPagerAdapter adapter;

	final ViewPager pager;
}
