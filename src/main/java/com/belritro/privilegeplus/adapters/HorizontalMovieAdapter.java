/*
 * Shows the user's collection as a horizontal poster strip, taking a snapshot of
 * DataManager.sCollectionList whenever updateContent runs. Each cell gets edge margins, a cleared
 * poster with a queued image load, the title as fallback text, a coming-soon badge, and a progress
 * bar plus status text for items in download state 1. Poster clicks come back to this adapter,
 * which opens details through the activity given to updateActivity, cast to PMMainActivity.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

import java.util.ArrayList;

public class HorizontalMovieAdapter extends BaseAdapter implements OnClickListener
{
	private Activity mActivity;
	private ArrayList<BaseItem> mContent;

	public void updateActivity(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * A null shared list becomes an empty one, so getCount returns 0; otherwise the list is
	 * copied, so changes to the shared list show up only after the next call.
	 */
	public void updateContent()
	{
		if(DataManager.sCollectionList == null)
			mContent = new ArrayList<BaseItem>();
		else
			mContent = new ArrayList<BaseItem>(DataManager.sCollectionList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mContent == null ? 0 : mContent.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mContent == null ? null : mContent.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView poster;
		View view = convertView;

		if (view == null)
		{
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selection_list, null);

			view.findViewById(R.id.movie_poster_image).setOnClickListener(this);
		}

		// Positions past the snapshot return the cell unbound rather than reading beyond the list.
		if(position >= mContent.size())
			return view;
		
		RelativeLayout.LayoutParams padding = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (position == 0)
		{
			int padAmt = (int) parent.getContext().getResources().getDimension(R.dimen.default_padding);
			padding.leftMargin = padAmt;
		}
		else if (position == getCount() - 1)
		{
			int padAmt = (int) parent.getContext().getResources().getDimension(R.dimen.default_padding);
			padding.rightMargin = padAmt;
		}
		view.findViewById(R.id.content_holder).setLayoutParams(padding);

		BaseItem item = mContent.get(position);

		view.setTag(item.mMovieId);

		poster = (ImageView) view.findViewById(R.id.movie_poster_image);
		poster.setImageBitmap(null);
		poster.setTag(position);
		if(item.mIsAvailable)
			view.findViewById(R.id.coming_soon_image).setVisibility(View.GONE);
		else
			view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);
		TextView fallback = (TextView) view.findViewById(R.id.movie_title_fallback);
		fallback.setVisibility(View.GONE);
		fallback.setText(item.mTitle);
		ImageLoader.queueImageRequest(mActivity, poster, fallback, position, item.mMainPackshot.mThumbnailUrl, item.mMovieId);

		TextView status = (TextView)view.findViewById(R.id.status_text);
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_display);
		ImageView pause = (ImageView)view.findViewById(R.id.pause_display);
		
		// All three download indicators are hidden first, so a recycled cell that showed progress
		// for another item starts clean; the pause icon is never made visible in this method.
		progress.setVisibility(View.GONE);
		pause.setVisibility(View.GONE);
		status.setVisibility(View.GONE);

		// Download state 1: show progress while loading
		if(item.getDownloadState() == 1)
		{
			progress.setVisibility(View.VISIBLE);
			status.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onClick(View v)
	{
		Integer p = (Integer) v.getTag();
		// A tag beyond the current snapshot, as when updateContent shrank the list while an old
		// cell was still on screen, is ignored.
		if(p.intValue() >= mContent.size())
			return;
		BaseItem item = mContent.get(p);
		((PMMainActivity) mActivity).gotoDetails(item, 0);
	}
}
