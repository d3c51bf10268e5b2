/*
 * Feeds a list of BaseItem entries into a list view, one row per item with title, synopsis, a
 * thumbnail requested through ImageLoader and a coming-soon overlay for unavailable items.
 * setContent supplies both the list and the Activity the loader needs, then refreshes the view;
 * until it is called the count is 0.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {

	private ArrayList<BaseItem> mContent;
	private Activity mActivity;

	public void setContent(ArrayList<BaseItem> content, Activity activity) {
		mContent = content;
		mActivity = activity;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mContent == null)
			return 0;

		return mContent.size();
	}

	/**
	 * With no content this returns the Integer 0 rather than an item, but getView is not reached
	 * then because getCount reports 0.
	 */
	@Override
	public Object getItem(int i) {
		if (mContent == null)
			return 0;
		
		return mContent.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Reuses the recycled view when one is given, otherwise inflates item_theme with no parent, so
	 * the root layout params from the XML are dropped. Every field, including the overlay's
	 * visibility in both directions, is reset on each call because a recycled row still holds the
	 * previous item's values.
	 */
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			view = inflater.inflate(R.layout.item_theme, null);
		}

		BaseItem item = (BaseItem) getItem(i);

		// Set title
		TextView title = (TextView) view.findViewById(R.id.content_title);
		title.setText(item.mTitle);

		// Set synopsis
		TextView synopsis = (TextView) view.findViewById(R.id.content_synopsis);
		synopsis.setText(item.mSynopsis);

		// Set image
		ImageView image = (ImageView) view.findViewById(R.id.packshot_image);
		image.setTag(i);
		// Clearing the bitmap first keeps a recycled row from showing the previous row's picture
		// while the new thumbnail loads. The row position is stored as the tag and also passed to
		// the loader, with no text view.
		image.setImageBitmap(null);
		ImageLoader.queueImageRequest(mActivity, image, null, i, item.mMainPackshot.mThumbnailUrl, item.mMovieId);

		// Set coming soon overlay
		if (item.mIsAvailable)
			view.findViewById(R.id.coming_soon_image).setVisibility(View.GONE);
		else
			view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);

		return view;
	}
}
