/*
 * Shows search results as poster cells in the carousel item layout, from a list set through
 * setContent.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter
{
	private Activity mActivity;
	private ArrayList<BaseItem> mContent = null;

	public SearchAdapter(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * The list is kept by reference, not copied, so later changes to the caller's list show up
	 * here on the next rebind.
	 */
	public void setContent(ArrayList<BaseItem> content)
	{
		mContent = content;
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
		View view = convertView;

		if(view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carousel, null);

		BaseItem item = mContent.get(position);

		ImageView poster = (ImageView)view.findViewById(R.id.movie_image);
		poster.setImageBitmap(null);
		poster.setTag(position);
		
		// With no activity, no image is requested and the poster stays cleared; no fallback text
		// view is passed to the loader.
		if(mActivity != null)
			ImageLoader.queueImageRequest(mActivity, poster, null, position, item.mMainPackshot.mThumbnailUrl, item.mMovieId);

		return view;
	}

}
