/*
 * Feeds a horizontal strip of extras from a snapshot of DataManager.sExtraList taken by
 * updateContent. Each cell shows a poster with a title fallback, a coming-soon overlay and a
 * download indicator for state 1, and the first and last cells get outer padding. A poster click
 * checks the network: with no connection and no cached metadata it shows an error popup, otherwise
 * it opens the extra's details. The activity is set only through updateActivity, which has to run
 * before cells are bound or clicked.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class HorizontalExtraAdapter
  extends BaseAdapter
  implements View.OnClickListener
{
  private Activity mActivity;
  /**
   * Snapshot of the extras; null until updateContent runs, which getCount treats as empty.
   */
  private ArrayList<BaseItem> mContent;
  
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
    }
    // Positions past the end of the snapshot return the view unchanged.
    if (position >= this.mContent.size()) {
      return view;
    }
    // Only the first and last items get outer padding
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // New params on each bind clear margins a recycled view kept from an edge position. With a
    // single item, position 0 takes the left margin, and because of the else-if no right margin is
    // added.
    if (position == 0) {
      layoutParams.leftMargin = ((int)parent.getContext().getResources().getDimension(R.dimen.default_padding));
    } else if (position == getCount() - 1) {
      layoutParams.rightMargin = ((int)parent.getContext().getResources().getDimension(R.dimen.default_padding));
    }
    view.findViewById(R.id.content_holder).setLayoutParams(layoutParams);
    BaseItem item = this.mContent.get(position);
    view.setTag(Integer.valueOf(item.mMovieId));
    ImageView posterImage = (ImageView)view.findViewById(R.id.movie_poster_image);
    posterImage.setImageBitmap(null);
    // The poster tag is the snapshot index read by onClick; the cell tag holds the movie id.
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
    TextView statusText = (TextView)view.findViewById(R.id.status_text);
    ProgressBar progressDisplay = (ProgressBar)view.findViewById(R.id.progress_display);
    ImageView pauseDisplay = (ImageView)view.findViewById(R.id.pause_display);
    progressDisplay.setVisibility(View.GONE);
    pauseDisplay.setVisibility(View.GONE);
    statusText.setVisibility(View.GONE);
    if (item.getDownloadState() == 1)
    {
      progressDisplay.setVisibility(View.VISIBLE);
      statusText.setVisibility(View.VISIBLE);
    }
    return view;
  }
  
  public void onClick(View view)
  {
    Integer tag = (Integer)view.getTag();
    // A stale position from before a shorter snapshot is ignored.
    if (tag.intValue() >= this.mContent.size()) {
      return;
    }
    BaseItem item = this.mContent.get(tag.intValue());
    MovieMetadataRequest.Response cachedMetaData = DataManager.getCachedMetaData(this.mActivity, item.mMovieId);
    NetworkInfo networkInfo = ((ConnectivityManager)this.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // Details can still open offline when the metadata is cached; only offline and uncached
    // together stop it.
    if (((networkInfo == null) || (!networkInfo.isConnected())) && (cachedMetaData == null))
    {
      PopupInfo info = new PopupInfo();
      info.mHeaderId = StringManager.ID.network_error;
      info.mBodyIds.add(StringManager.ID.wifi_lost_privilege_plus);
      info.mPositiveId = StringManager.ID.ok;
      ((PMMainActivity)this.mActivity).gotoPopup(info, false, null, null, null);
      return;
    }
    ((PMMainActivity)this.mActivity).gotoDetails(item, 0);
  }
  
  public void updateActivity(Activity mActivity)
  {
    this.mActivity = mActivity;
  }
  
  public void updateContent()
  {
    // A missing source list gives an empty snapshot rather than null, so later size checks still
    // work.
    if (DataManager.sExtraList == null)
    {
      this.mContent = new ArrayList<>();
      notifyDataSetChanged();
      return;
    }
    // Because of the copy, later changes to sExtraList appear only after the next updateContent
    // call.
    this.mContent = new ArrayList<>(DataManager.sExtraList);
    notifyDataSetChanged();
  }
}
