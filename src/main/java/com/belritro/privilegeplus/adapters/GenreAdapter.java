/*
 * Fills a grid with the items of one genre, held in a private copy made by setContent. Cells are
 * built like the extras grid: a poster with title fallback, a coming-soon overlay for unavailable
 * items, and extra bottom margin in the last row. A poster click looks up the item by its position
 * tag and opens details, passing 3.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

import java.util.ArrayList;

public class GenreAdapter
  extends BaseAdapter
  implements View.OnClickListener
{
  /**
   * Null until setContent runs; getCount reports 0 meanwhile, so getView is not asked for rows
   * before then.
   */
  private ArrayList<BaseItem> mContent;
  private Activity mActivity;
  /**
   * Columns in the grid; a zero value would make the modulo in getView throw.
   */
  private int mNumColumns;
  
  public GenreAdapter(View.OnClickListener listener, Activity mActivity, int mNumColumns)
  {
    this.mActivity = mActivity;
    this.mNumColumns = mNumColumns;
  }
  
  public int getCount()
  {
    if (this.mContent == null) {
      return 0;
    }
    return this.mContent.size();
  }
  
  public Object getItem(int position)
  {
    if (this.mContent == null) {
      return null;
    }
    return this.mContent.get(position);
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
      view.findViewById(R.id.movie_container).getLayoutParams().height = view.getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_height_old);
      view.findViewById(R.id.movie_container).getLayoutParams().width = view.getContext().getResources().getDimensionPixelSize(R.dimen.grid_image_width_old);
    }
    if (position > this.mContent.size()) {
      return view;
    }
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.findViewById(R.id.poster_shadow).getLayoutParams();
    if (layoutParams == null) {
      layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // Items in the last row get a bottom margin
    int remainder = getCount() % this.mNumColumns;
    // With 4 columns and 10 items the remainder is 2, so positions 8 and 9 get the margin of 50.
    // With 8 items, positions 4 to 7 do.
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
    BaseItem item = this.mContent.get(position);
    view.setTag(Integer.valueOf(item.mMovieId));
    ImageView posterImage = (ImageView)view.findViewById(R.id.movie_poster_image);
    posterImage.setImageBitmap(null);
    // The position tag lets onClick index mContent directly; it stays valid until setContent
    // replaces the list and the grid rebinds.
    posterImage.setTag(Integer.valueOf(position));
    TextView titleFallback = (TextView)view.findViewById(R.id.movie_title_fallback);
    titleFallback.setVisibility(View.GONE);
    titleFallback.setText(item.mTitle);
    ImageLoader.queueImageRequest(this.mActivity, posterImage, titleFallback, position, item.mMainPackshot.mThumbnailUrl, item.mMovieId);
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
    ((PMMainActivity)this.mActivity).gotoDetails(this.mContent.get(tag.intValue()), 3);
  }
  
  public void setContent(ArrayList<BaseItem> list)
  {
    // The list is copied, so later changes to the caller's list reach the grid only when
    // setContent is called again; a null list throws here.
    this.mContent = new ArrayList<>(list);
    notifyDataSetChanged();
  }
}
