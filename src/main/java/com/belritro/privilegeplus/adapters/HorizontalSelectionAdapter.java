/*
 * Lists redeemable titles from a snapshot of DataManager.sRedeemableList as a horizontal poster
 * strip, binding each cell with edge margins, a queued poster load, the title as fallback text and
 * a coming-soon badge. A poster click checks connectivity through ConnectivityManager. With no
 * connected network and no cached metadata for the movie, it shows a network-error popup instead
 * of opening details. updateActivity must supply a PMMainActivity before clicks use it, since
 * onClick casts to that type.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.requests.MovieMetadataRequest;

import java.util.ArrayList;

public class HorizontalSelectionAdapter extends BaseAdapter implements OnClickListener
{
	private Activity mActivity;
	private ArrayList<BaseItem> mContent;

	public void updateActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void updateContent()
	{
		// Copying the shared list means this adapter shows the list as it was at the last call; a
		// null list gives an empty adapter.
		if(DataManager.sRedeemableList == null)
			mContent = new ArrayList<BaseItem>();
		else
			mContent = new ArrayList<BaseItem>(DataManager.sRedeemableList);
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

		if(view == null)
		{
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selection_list, null);

			view.findViewById(R.id.movie_poster_image).setOnClickListener(this);
		}
		
		if(position >= mContent.size())
			return view;
		
		// Built fresh on each bind, so recycled cells lose the margin of the position they showed
		// before. Only position 0 gets a left margin and only the last position a right one; a
		// single item gets just the left.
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
		// The bitmap is cleared and the position stored before the request is queued, so the cell
		// shows nothing stale and onClick can find its item.
		poster.setImageBitmap(null);
		poster.setTag(position);
		TextView fallback = (TextView) view.findViewById(R.id.movie_title_fallback);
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
		Integer p = (Integer) v.getTag();
		if(p.intValue() >= mContent.size())
			return;
		BaseItem item = mContent.get(p.intValue());
		
		// Details can only be opened offline when the metadata is cached
		MovieMetadataRequest.Response r = DataManager.getCachedMetaData(mActivity, item.mMovieId);
		ConnectivityManager manager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currNetwork = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so both null and a network
		// that is not connected count as offline. When online, the cached result is not looked at
		// and details open directly; when offline, details open only if cached metadata was found.
		if(currNetwork == null || !currNetwork.isConnected())
		{
			if(r == null)
			{
				PopupInfo popupInfo = new PopupInfo();
				popupInfo.mHeaderId = StringManager.ID.network_error;
				popupInfo.mBodyIds.add(StringManager.ID.wifi_lost_privilege_plus);
				popupInfo.mPositiveId = StringManager.ID.ok;
				((PMMainActivity) mActivity).gotoPopup(popupInfo, false, null, null, null);
				return;
			}
		}
		((PMMainActivity) mActivity).gotoDetails(item, 3);
	}
}
