/*
 * Fills a grid of extras straight from DataManager.sExtraList, which is read on every call rather
 * than copied, so any change to that list shows after the next notify. Each cell shows a poster
 * with a title fallback, a download indicator for state 1 and a coming-soon overlay for
 * unavailable items. Cells in the last grid row get extra bottom margin. Clicking a poster uses
 * its position tag to open that extra's details.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

public class ExtrasAdapter
  extends BaseAdapter
  implements View.OnClickListener
{
  private Activity mActivity;
  /**
   * Columns in the grid; it is used to find the last row and must not be zero, or the modulo in
   * getView throws.
   */
  private int mNumColumns;
  
  public ExtrasAdapter(Activity mActivity, int mNumColumns)
  {
    this.mActivity = mActivity;
    this.mNumColumns = mNumColumns;
  }
  
  public int getCount()
  {
    if (DataManager.sExtraList == null) {
      return 0;
    }
    return DataManager.sExtraList.size();
  }
  
  public Object getItem(int position)
  {
    if (DataManager.sExtraList == null) {
      return null;
    }
    return DataManager.sExtraList.get(position);
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  public View getView(int position, View view, ViewGroup parent)
  {
    if (view == null)
    {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selection_list, null);
      view.findViewById(R.id.movie_poster_image).setOnClickListener(this);
      // The cell container gets fixed sizes from resources once, at inflation.
      view.findViewById(R.id.movie_container).getLayoutParams().height = view.getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_height_old);
      view.findViewById(R.id.movie_container).getLayoutParams().width = view.getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_width_old);
    }
    if (position > DataManager.sExtraList.size()) {
      return view;
    }
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.findViewById(R.id.poster_shadow).getLayoutParams();
    if (layoutParams == null) {
      layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // Items in the last row get a bottom margin
    int remainder = getCount() % this.mNumColumns;
    // With 3 columns, 7 extras leave a remainder of 1, so only position 6 is in the last row. 6
    // extras leave 0, so the last row is a full 3 and positions 3 to 5 get the margin.
    int lastRowCount;
    if (remainder != 0) {
      lastRowCount = remainder;
    } else {
      lastRowCount = this.mNumColumns;
    }
    if (position >= getCount() - lastRowCount) {
      layoutParams.bottomMargin = 50;
    } else {
      layoutParams.bottomMargin = 0;
    }
    BaseItem item = DataManager.sExtraList.get(position);
    view.setTag(Integer.valueOf(item.mMovieId));
    ImageView posterImage = (ImageView)view.findViewById(R.id.movie_poster_image);
    posterImage.setImageBitmap(null);
    // The poster tag holds the index into sExtraList that onClick uses, while the cell tag above
    // holds the movie id instead.
    posterImage.setTag(Integer.valueOf(position));
    TextView titleFallback = (TextView)view.findViewById(R.id.movie_title_fallback);
    titleFallback.setVisibility(View.GONE);
    titleFallback.setText(item.mTitle);
    ImageLoader.queueImageRequest(this.mActivity, posterImage, titleFallback, position, item.mMainPackshot.mThumbnailUrl, item.mMovieId);
    TextView statusText = (TextView)view.findViewById(R.id.status_text);
    ProgressBar progressDisplay = (ProgressBar)view.findViewById(R.id.progress_display);
    ImageView pauseDisplay = (ImageView)view.findViewById(R.id.pause_display);
    // All three indicators start hidden on each bind; only state 1 shows the progress and status
    // text, and the pause image always stays hidden here.
    progressDisplay.setVisibility(View.GONE);
    pauseDisplay.setVisibility(View.GONE);
    statusText.setVisibility(View.GONE);
    if (item.getDownloadState() == 1)
    {
      progressDisplay.setVisibility(View.VISIBLE);
      statusText.setVisibility(View.VISIBLE);
    }
    if (item.mIsAvailable) {
      view.findViewById(R.id.coming_soon_image).setVisibility(View.GONE);
    } else {
      view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);
    }
    return view;
  }
  
  public void onClick(View view)
  {
    Integer tag = (Integer)view.getTag();
    ((PMMainActivity)this.mActivity).gotoDetails(DataManager.sExtraList.get(tag.intValue()), 0);
  }
}
