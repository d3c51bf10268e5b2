/*
 * Fills a poster grid straight from DataManager.sCollectionList, reading the shared list on every
 * call rather than keeping a copy, so a change to that list shows once the adapter is told to
 * rebind. Cells use the same item layout as the horizontal strips, resized to the grid dimensions,
 * with a bottom margin on the last row worked out from the column count passed in. Binding covers
 * the poster load, fallback title, coming-soon badge and download-progress indicators. A poster
 * click opens details through the activity cast to PMMainActivity.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

public class MyContentAdapter extends BaseAdapter implements OnClickListener
{
	private Activity mActivity;
	private int mNumColumns;

	/**
	 * columns must not be zero, since getView takes the item count modulo it.
	 */
	public MyContentAdapter(Activity activity, int columns)
	{
		mActivity = activity;
		mNumColumns = columns;
	}

	@Override
	public int getCount()
	{
		return DataManager.sCollectionList == null? 0 : DataManager.sCollectionList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return DataManager.sCollectionList == null? null : DataManager.sCollectionList.get(position);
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
			// The container size is set only on inflation, and recycled cells keep it.
			view.findViewById(R.id.movie_container).getLayoutParams().height = view.getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_height_old);
			view.findViewById(R.id.movie_container).getLayoutParams().width = view.getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_width_old);
		}
		
		if(position >= DataManager.sCollectionList.size())
			return view;
		
		// getLayoutParams returns the view's own params object, so setting bottomMargin below
		// changes the poster shadow's params in place.
		LinearLayout.LayoutParams padding = (LayoutParams)view.findViewById(R.id.poster_shadow).getLayoutParams();
		if(padding == null)
			padding = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		// Items in the last row get a bottom margin
		int numLastRow = getCount() % mNumColumns;
		// Example with 3 columns: 7 items leave 1 in the last row, so only position 6 gets the
		// margin. 6 items give 0, which is treated as a full row of 3, so positions 3 to 5 get it.
		if(numLastRow == 0)
			numLastRow = mNumColumns;
		if(position >= getCount() - numLastRow)
		{
			padding.bottomMargin = 50;
		}
		else
		{
			padding.bottomMargin = 0;
		}

		BaseItem item = DataManager.sCollectionList.get(position);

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
		
		// Indicators are hidden before the state check, so a recycled cell does not keep another
		// item's progress display.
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
		BaseItem item = DataManager.sCollectionList.get(p);
		((PMMainActivity) mActivity).gotoDetails(item, 0);
	}
}
