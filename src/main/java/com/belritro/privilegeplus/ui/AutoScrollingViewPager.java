/*
 * Shows a swipeable carousel with two copy pages at each end and a row of pip indicators, and
 * moves to the next page every five seconds. setupAdapter must run before the timer flips pages,
 * because the flip task reads mAdapter. startAutoFlip starts the timer and cancelAutoFlip stops
 * it. A user drag sets a skip counter that the timer thread reads under this view's lock. When a
 * copy page is selected, the matching real page is stored and the pager jumps there without
 * animation once scrolling goes idle.
 */
package com.belritro.privilegeplus.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.CarouselAdapter;
import com.belritro.privilegeplus.managers.DataManager;

import java.util.Timer;
import java.util.TimerTask;

public class AutoScrollingViewPager extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {
	
	private ViewPager mPager;
	private LinearLayout mPipHolder;
	
	/**
	 * Created in startAutoFlip and set back to null in cancelAutoFlip, so it is null while
	 * auto-flip is stopped.
	 */
	private Timer mTimer = null;

	private CarouselAdapter mAdapter;
	
	private static final int FLIP_RATE = 5000;
	/**
	 * Number of timer ticks still to skip. It is written on the UI thread and read on the timer
	 * thread, always while holding this view's monitor.
	 */
	private int mDelayTimer = 0;
	
	/**
	 * Real page to jump to once scrolling goes idle, or -1 when no jump is pending.
	 */
	private int mAdjustmentPage = -1;
	
	public AutoScrollingViewPager(Context context) {
		super(context);
	}
	
	public AutoScrollingViewPager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_auto_pager, this, true);
		
		mPager = (ViewPager)findViewById(R.id.flipper);
		mPager.setOnPageChangeListener(this);
		mPager.setOnTouchListener(this);
		
		mPipHolder = (LinearLayout)findViewById(R.id.pip_holder);
	}
	
	public void setupAdapter(final OnClickListener listener, final Activity act) {
		
		// Posting waits until the pager can run the task before the adapter is created. Item 2 is
		// the first page after the two leading copies.
		mPager.post(new Runnable() {
			@Override
			public void run() {
				mPager.setAdapter(mAdapter = new CarouselAdapter(act, listener));
				mPager.setCurrentItem(2, false);
			}
		});
	}
	
	public void startAutoFlip() {
		mTimer = new Timer();
		
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				synchronized (AutoScrollingViewPager.this) {
					// Each tick uses up one skip without flipping, so every skipped tick delays
					// the next flip by FLIP_RATE.
					if (mDelayTimer > 0) {
						mDelayTimer--;
						
						return;
					}
				}
				
				// Timer tasks run on a background thread, so the page change is posted to the UI
				// thread.
				AutoScrollingViewPager.this.post(new Runnable() {
					@Override
					public void run() {
						
						int next = mPager.getCurrentItem() + 1;
						
						// Past the last page the carousel wraps to page 0. That page is a copy, so
						// onPageSelected then queues a jump to the matching real page.
						if (next >= mAdapter.getCount()) {
							next = 0;
						}

						mPager.setCurrentItem(next, true);
					}
				});
				
				
			}
		}, FLIP_RATE, FLIP_RATE);
	}
	
	public void cancelAutoFlip() {
		// Assumes startAutoFlip ran first. If mTimer is null, this call throws.
		mTimer.cancel();
		mTimer = null;
	}
	
	public void updateContent() {
		
		if (mPager.getAdapter() != null) {
			mAdapter.updateContent();
		}
		
		mPipHolder.removeAllViews();
		
		// At most eight pips are drawn. The pip for index i is selected when the pager sits on
		// page i+2, which skips the two leading copies.
		int numItems = DataManager.sFeatureList.size();
		
		if (numItems > 8) {
			numItems = 8;
		}
		
		for (int i = 0; i < numItems; ++i) {
			ImageView iv = new ImageView(getContext());
			
			if (mPager.getCurrentItem() == (i+2)) {
				iv.setImageResource(R.drawable.pip_selected);
			} else {
				iv.setImageResource(R.drawable.pip_unselected);
			}
				
			iv.setLayoutParams(new LayoutParams(50, 50));
			iv.setPadding(10, 10, 10, 10);
			
			mPipHolder.addView(iv);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			// The jump waits for idle so the swipe animation can finish before the pager switches
			// to the real page without animation.
			if (mAdjustmentPage != -1) {
				mPager.setCurrentItem(mAdjustmentPage, false);
				mAdjustmentPage = -1;
			}
			
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			synchronized (this) {
				// Two ticks of 5000 ms each mean auto-flip waits about ten seconds after the user
				// starts dragging.
				mDelayTimer = 2;
			}
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		try {
			// Stops parent scroll containers from taking over the gesture while the pager scrolls.
			// Any exception here, such as one from a missing parent, is ignored.
			mPager.getParent().requestDisallowInterceptTouchEvent(true);
		}
		catch (Exception e) { }
	}

	@Override
	public void onPageSelected(final int page) {
		
		if (mPipHolder == null || mPager.getAdapter() == null) {
			return;
		}
		
		for (int i = 0; i < mPipHolder.getChildCount(); ++i) {
			((ImageView)mPipHolder.getChildAt(i)).setImageResource(R.drawable.pip_unselected);
		}
		
		// Maps the pager index to a pip index. A null child means that index has no drawn pip, for
		// example one past the eighth.
		int adjustedPageNum = mAdapter.getActualPosition(page);
		
		ImageView iv = (ImageView)mPipHolder.getChildAt(adjustedPageNum);
		
		if (iv != null) {
			iv.setImageResource(R.drawable.pip_selected);
		}
		
		// Pages at both ends are wrap-around copies; jump to the real page once scrolling stops.
		if (page == 0) {
			// With a real count of 5, page 0 jumps to 5, page 1 to 6, page 7 to 2 and page 8 to 3.
			mAdjustmentPage = mAdapter.getRealCount();
		} else if (page == 1) {
			mAdjustmentPage = mAdapter.getRealCount()+1;
		} else if (page == mAdapter.getRealCount()+2) {
			mAdjustmentPage = 2;
		} else if (page == mAdapter.getRealCount()+3) {
			mAdjustmentPage = 3;
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		
		try {
			// Makes the same request to the parent on every touch event. Returning false lets the
			// pager still handle the event itself.
			arg0.getParent().requestDisallowInterceptTouchEvent(true);
		}
		catch (Exception e) { }

		return false;
	}
}
