/*
 * Shows one row per genre, each with a localized header, an "all" control and a horizontal strip
 * of that genre's content. Every bind creates a fresh HorizontalGenreAdapter for the row's strip
 * and fills it from the genre's content list. Tapping the "all" control finds the genre by its
 * position tag and opens it through the activity.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.requests.GetGenresRequest;
import com.belritro.privilegeplus.ui.HorizontalScrollView.HListView;

import java.util.ArrayList;

public class GenreSelectionAdapter
  extends BaseAdapter
  implements View.OnClickListener
{
  private Activity mActivity;
  /**
   * Stored as passed in, not copied; null means no rows.
   */
  ArrayList<GetGenresRequest.Response.GenreItem> mContent = null;
  
  public GenreSelectionAdapter(Activity mActivity)
  {
    this.mActivity = mActivity;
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
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre, null);
      ((TextView)view.findViewById(R.id.genre_clickable)).setText(StringManager.getString(StringManager.ID.all));
      view.findViewById(R.id.genre_clickable).setOnClickListener(this);
    }
    GetGenresRequest.Response.GenreItem genre = this.mContent.get(position);
    view.findViewById(R.id.genre_clickable).setTag(Integer.valueOf(position));
    TextView headerText = (TextView)view.findViewById(R.id.genre_header);
    headerText.setText(genre.mLocalizedTitle);
    HListView genreList = (HListView)view.findViewById(R.id.genre_hsv);
    // A new adapter on each bind means a recycled row never keeps the previous genre's strip.
    HorizontalGenreAdapter adapter = new HorizontalGenreAdapter(this.mActivity);
    genreList.setAdapter(adapter);
    adapter.setContent(genre.mContent);
    return view;
  }
  
  public void onClick(View view)
  {
    int position = ((Integer)view.getTag()).intValue();
    if (view.getId() == R.id.genre_clickable) {
      ((PMMainActivity)this.mActivity).gotoGenre(this.mContent.get(position));
    }
  }
  
  public void updateContent(ArrayList<GetGenresRequest.Response.GenreItem> mContent)
  {
    this.mContent = mContent;
    notifyDataSetChanged();
  }
}
