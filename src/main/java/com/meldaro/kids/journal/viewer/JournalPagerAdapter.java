/*
 * Supplies the pager with one page view per journal position, choosing the view class from the
 * page's type and falling back to a plain page view. Live views are kept in a SparseArray keyed by
 * position so the activity can inspect the current and previous page. Their bitmaps are recycled
 * when the pager drops them or when clearCache runs. The constructor installs a page-change
 * listener on the pager and forwards drag and idle states to one IOnPageScrollStateChanged. The
 * count is progress plus one, so swipes reach only unlocked pages.
 */
package com.meldaro.kids.journal.viewer;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.kids.journal.viewer.page.JournalPageView;
import com.meldaro.kids.journal.viewer.page.animation.AnimationsMananager;
import com.meldaro.kids.journal.viewer.page.connectthedots.ConnectTheDotsPageView;
import com.meldaro.kids.journal.viewer.page.dragndrop.DragNDropJournalPageView;
import com.meldaro.kids.journal.viewer.page.draw.DrawJournalPageView;
import com.meldaro.kids.journal.viewer.page.findapair.FindAPairJournalPageView;
import com.meldaro.kids.journal.viewer.page.selectandact.SelectAndActJournalPageView;
import com.meldaro.kids.journal.viewer.page.selectseveral.SelectSeveralElementsJournalPageView;
import com.meldaro.kids.journal.viewer.page.spotthedifference.SpotTheDiffenceJournalPage;

public class JournalPagerAdapter extends PagerAdapter {
	private final Context context;
	private final Journal journal;
	private final BlockableViewPager pager;
	private final Point screenSize;

	private static final String TAG = "Journal";
	
	private IOnPageScrollStateChanged listener;
	/**
	 * Holds only the views the pager has instantiated and not yet destroyed; entries are removed
	 * in destroyItem.
	 */
	private final SparseArray <JournalPageView> cache = new SparseArray <JournalPageView> ();

	/**
	 * Receives the start of a drag and the moment scrolling settles; the settling state is not
	 * forwarded.
	 */
	public interface IOnPageScrollStateChanged {
		public void dragging();
		public void idle();
	}

	public JournalPagerAdapter(Context context, Journal journal, BlockableViewPager pager) {
		this.context = context;
		this.journal = journal;
		this.pager = pager;
		
		screenSize = UIUtils.getDisplayMetrics(context);
		
		// Setting this listener replaces any listener set on the pager before, so only the newest
		// adapter receives scroll states.
		pager.setOnPageChangeListener(createPagerListener());
	}

	private ViewPager.OnPageChangeListener createPagerListener() {
		return new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// 1 is dragging and 0 is idle; state 2, settling, falls through with no call.
				if (state == 1) {// ViewPager.SCROLL_STATE_DRAGGING
					if (listener != null) {
						listener.dragging();
					}
				} else if (state == 0) {// ViewPager.SCROLL_STATE_IDLE
					if (listener != null) {
						listener.idle(); 
					}
				}
			}
		};

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so an identity check is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try {
			JournalPage page = journal.getPageAtPosition(position);
			JournalPageView pageView;
			switch (page.pageType) {
            case FIND_A_PAIR:
                pageView = new FindAPairJournalPageView(context, page, pager, screenSize.x, screenSize.y);
                break;
            case SPOT_THE_DIFFERENCE:
                pageView = new SpotTheDiffenceJournalPage(context, page, pager, screenSize.x, screenSize.y);
                break;
            case DRAG_N_DROP:
                pageView = new DragNDropJournalPageView(context, page, pager, screenSize.x, screenSize.y);
                break;
            case SHOW_ELEMENTS:
                pageView = new SelectSeveralElementsJournalPageView(context, page, pager, screenSize.x, screenSize.y);
                break;
            case DRAW:
                pageView = new DrawJournalPageView(context, page, pager, screenSize.x, screenSize.y);
                break;
            case SELECT_AND_ACT:
            	pageView = new SelectAndActJournalPageView(context, page, pager, screenSize.x, screenSize.y);
            	break;
            case CONNECT_THE_DOTS:
            	pageView = new ConnectTheDotsPageView(context, page, pager, screenSize.x, screenSize.y);
            	break;
            default:
                pageView = new JournalPageView(context, page, pager, screenSize.x, screenSize.y);
                break;
			}
			
			container.addView(pageView);
			cache.put(position, pageView);
			return pageView;
		} catch (Exception error) {
		    error.printStackTrace();
		    // Showing text with error description.
		    TextView view = new TextView(context);
		    view.setText(R.string.error_slide_damaged);
		    container.addView(view);
		    return view;
		}
	}
	
	public View getViewAtPosition(int position) {
		return cache.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only page views have bitmaps to recycle; an error TextView is simply removed.
		if(object instanceof JournalPageView) {
			((JournalPageView)object).recycleBitmaps();
		}
		container.removeView((View) object);
		cache.remove(position);
		// Animations are numbered from 1, so position 0 unloads page 1.
		AnimationsMananager.unloadForPage(position + 1);
	}

	@Override
	public int getCount() {
		// Example: progress 2 gives 3 pages, positions 0 to 2.
		return journal.getProgress()+1;
	}

	public void setOnPageScrollStateChanged(IOnPageScrollStateChanged listener) {
		this.listener = listener;
	}
	
	/**
	 * Recycles the bitmaps of every cached view before the entries are dropped.
	 */
	public void clearCache() {
	    for (int i = 0; i < cache.size(); i++) {
	        cache.get(cache.keyAt(i)).recycleBitmaps();
		}
		cache.clear();
	}
}
