/*
 * Feeds a horizontal list of movie posters from a list handed in through setContent, inflating one
 * shared item layout per cell. getView fills each cell with a poster image requested from
 * ImageLoader, the title as fallback text and a coming-soon badge for unavailable items. The
 * adapter itself is the click listener of every poster, and onClick reads the clicked position
 * back from the poster's tag to open that item's details through PMMainActivity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

import java.util.ArrayList;

public class HorizontalGenreAdapter extends BaseAdapter implements OnClickListener
{
	private Activity mActivity;
	private ArrayList<BaseItem> mContent;

	public HorizontalGenreAdapter(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Keeps its own copy of the list, so adding to or removing from the caller's list changes
	 * nothing here until setContent runs again; notifyDataSetChanged then makes the list rebind
	 * its cells.
	 */
	public void setContent(ArrayList<BaseItem> content)
	{
		mContent = new ArrayList<BaseItem>(content);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mContent == null? 0 : mContent.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mContent == null? null : mContent.get(position);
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

		if(view == null)
		{
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selection_list, null);
			
			// The listener is attached only when a cell is first inflated, and recycled cells keep
			// it; the position tag set on each bind tells onClick which item was hit.
			view.findViewById(R.id.movie_poster_image).setOnClickListener(this);
		}
		
		if(mContent == null || position >= mContent.size())
			return view;
		
		// Only the first and last items get an outer margin
		RelativeLayout.LayoutParams padding = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		
		// A new params object is built on every bind, so a recycled cell never keeps the margin of
		// its old position. With 5 items, position 0 gets a left margin and position 4 a right
		// one; with a single item only the left margin applies, because the first branch wins.
		if(position == 0)
		{
			int padAmt = (int)parent.getContext().getResources().getDimension(R.dimen.default_padding);
			padding.leftMargin = padAmt;
		}
		else if(position == getCount() - 1)
		{
			int padAmt = (int)parent.getContext().getResources().getDimension(R.dimen.default_padding);
			padding.rightMargin = padAmt;
		}
		view.findViewById(R.id.content_holder).setLayoutParams(padding);

		BaseItem item = mContent.get(position);

		view.setTag(item.mMovieId);
		
		poster = (ImageView)view.findViewById(R.id.movie_poster_image);
		// Clearing the old bitmap stops a recycled cell from showing the previous item's poster
		// while the new request is pending.
		poster.setImageBitmap(null);
		poster.setTag(position);
		TextView fallback = (TextView)view.findViewById(R.id.movie_title_fallback);
		fallback.setVisibility(View.GONE);
		fallback.setText(item.mTitle);
		ImageLoader.queueImageRequest(mActivity, poster, fallback, position, item.mMainPackshot.mThumbnailUrl, item.mMovieId);
		
		if(item.mIsAvailable)
			view.findViewById(R.id.coming_soon_image).setVisibility(View.GONE);
		else
			view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onClick(View v)
	{
		// The poster's tag holds the item position
		Integer p = (Integer)v.getTag();
		BaseItem item = mContent.get(p.intValue());
		((PMMainActivity)mActivity).gotoDetails(item, 3);
	}
}
