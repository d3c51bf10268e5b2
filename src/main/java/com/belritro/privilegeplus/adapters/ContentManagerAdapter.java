/*
 * Lists every collection item, series episode and extra whose download state is not 0 as rows with
 * a title, poster, progress bar and delete button. The rows are rebuilt from DataManager's static
 * lists whenever getDownloadList runs, and the constructor runs it at once, so the fragment must
 * already have an activity. Two parallel lists hold each row's item and episode index. getView
 * copies both into a Pair tag on the clickable views, and onClick reads that tag back to open
 * details, or to confirm and cancel a download and then ask the fragment to refresh.
 */
package com.belritro.privilegeplus.adapters;

import android.graphics.drawable.LayerDrawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.download.ContentManager;
import com.belritro.privilegeplus.fragments.ContentManagerFragment;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.SeriesItem;

import java.util.ArrayList;

public class ContentManagerAdapter
  extends BaseAdapter
  implements View.OnClickListener
{
  /**
   * Supplies the activity for resources, inflation, navigation and download calls, and receives
   * refresh after a delete.
   */
  private ContentManagerFragment mFragment;
  /**
   * Row items in display order; a series appears once per listed episode, so the same object can
   * fill several rows.
   */
  private ArrayList<BaseItem> mDownloadingItems = new ArrayList<>();
  // The episode index of each row, -1 for a film or extra
  private ArrayList<Integer> mEpisodeIndexes = new ArrayList<>();
  /**
   * Pixel text size for both status labels, computed once in the constructor.
   */
  private float mDownloadTextSize;
  
  public ContentManagerAdapter(ContentManagerFragment mFragment)
  {
    this.mFragment = mFragment;
    float fontScale = this.mFragment.getActivity().getResources().getConfiguration().fontScale;
    // getDimension returns pixels that already include the user's font scale, and dividing it out
    // keeps the status text from growing with that setting. For example, 26px at fontScale 1.3
    // becomes 20px, which is later applied as raw pixels.
    this.mDownloadTextSize = (this.mFragment.getActivity().getResources().getDimension(R.dimen.grid_button_text_size) / fontScale);
    getDownloadList();
  }
  
  public int getCount()
  {
    return this.mDownloadingItems.size();
  }
  
  /**
   * Rebuilds the list from both static lists, collection items first and extras after, and leaves
   * out items in state 0. A series gives one row per episode not in state 0.
   */
  public void getDownloadList()
  {
    // Both lists are cleared and filled together, so index i in one always matches index i in the
    // other; getView relies on this alignment.
    this.mDownloadingItems.clear();
    this.mEpisodeIndexes.clear();
    int i = 0;
    while (i < DataManager.sCollectionList.size())
    {
      BaseItem item = DataManager.sCollectionList.get(i);
      // A series' own state is not checked: three episodes with states 1, 0 and 2 give two rows
      // for the same item, with indexes 0 and 2.
      if (item instanceof SeriesItem) {
        for (int e = 0; e < ((SeriesItem)item).mEpisodes.size(); e++) {
          if (((SeriesItem)item).mEpisodes.get(e).getDownloadState() != 0) {
            this.mDownloadingItems.add(item);
            this.mEpisodeIndexes.add(e);
          }
        }
      } else if (item.getDownloadState() != 0) {
        this.mDownloadingItems.add(item);
        this.mEpisodeIndexes.add(-1);
      }
      i += 1;
    }
    i = 0;
    // Extras are added whole and never split by episode, so their rows always carry -1.
    while (i < DataManager.sExtraList.size())
    {
      if (DataManager.sExtraList.get(i).getDownloadState() != 0) {
        this.mDownloadingItems.add(DataManager.sExtraList.get(i));
        this.mEpisodeIndexes.add(-1);
      }
      i += 1;
    }
    notifyDataSetChanged();
  }
  
  public Object getItem(int position)
  {
    return this.mDownloadingItems.get(position);
  }
  
  public long getItemId(int position)
  {
    return 0L;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View itemView;
    if (convertView == null)
    {
      // Listeners are attached only when a view is inflated and recycled views keep them; the tags
      // set below are refreshed on every bind, so a click always points at the current row.
      itemView = LayoutInflater.from(this.mFragment.getActivity()).inflate(R.layout.item_download_list, parent, false);
      itemView.findViewById(R.id.delete_button).setOnClickListener(this);
      itemView.findViewById(R.id.poster_clickable).setOnClickListener(this);
      itemView.findViewById(R.id.movie_title).setOnClickListener(this);
    }
    else
    {
      itemView = convertView;
    }
    BaseItem item = this.mDownloadingItems.get(position);
    if (item == null) {
      return itemView;
    }
    // The pair carries the movie id and the row's episode index (-1 for a film) for onClick.
    Pair<Integer, Integer> pair = new Pair<>(item.mMovieId, this.mEpisodeIndexes.get(position));
    boolean isSeries = item instanceof SeriesItem;
    // For a series, the row's episode supplies the title suffix and the download state
    SeriesItem.EpisodeItem episode = null;
    if (isSeries)
    {
      // pair.second is the episode index stored by getDownloadList, so it is a valid index into
      // mEpisodes for a series row.
      episode = ((SeriesItem)item).mEpisodes.get(pair.second.intValue());
    }
    View deleteButton = itemView.findViewById(R.id.delete_button);
    ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.downloading_bar);
    View pausedProgress = itemView.findViewById(R.id.paused_progress);
    deleteButton.setTag(pair);
    itemView.findViewById(R.id.poster_clickable).setTag(pair);
    itemView.findViewById(R.id.movie_title).setTag(pair);
    TextView downloadingText = (TextView)itemView.findViewById(R.id.downloading_text);
    // Both status texts are cleared first because a recycled view may still show the previous
    // row's text.
    downloadingText.setText("");
    ((TextView)itemView.findViewById(R.id.paused_progress_text)).setText("");
    if (isSeries)
    {
      String title = item.mTitle;
      if (episode != null) {
        title = title + " E" + episode.mEpisodeNum;
      }
      ((TextView)itemView.findViewById(R.id.movie_title)).setText(title);
    }
    else
    {
      ((TextView)itemView.findViewById(R.id.movie_title)).setText(item.mTitle);
    }
    downloadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mDownloadTextSize);
    ((TextView)itemView.findViewById(R.id.paused_progress_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.mDownloadTextSize);
    ImageView poster = (ImageView)itemView.findViewById(R.id.movie_poster);
    poster.setTag(Integer.valueOf(position));
    // The old bitmap is cleared so a recycled view does not show another item's poster while the
    // new request is queued.
    poster.setImageBitmap(null);
    int width = (int)this.mFragment.getActivity().getResources().getDimension(R.dimen.download_image_width);
    int height = (int)this.mFragment.getActivity().getResources().getDimension(R.dimen.download_image_height);
    // The first row passes -1 for both sizes to ImageLoader instead of the dimension values.
    if (position == 0)
    {
      width = -1;
      height = -1;
    }
    ImageLoader.queueImageRequest(this.mFragment.getActivity(), poster, null, position, item.mMainPackshot.mThumbnailUrl, item.mMovieId, width, height);
    // Visibility is reset to the same defaults on every bind, then adjusted by state below.
    deleteButton.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    pausedProgress.setVisibility(View.GONE);
    // An episode row takes its episode's state and other rows take the item's own. State 2 hides
    // the bar, state 1 adds the downloading label, and any other non-zero state leaves the bar
    // visible with empty text.
    int state = (episode != null) ? episode.getDownloadState() : item.getDownloadState();
    if (state == 2) {
      progressBar.setVisibility(View.GONE);
    }
    else if (state == 1)
    {
      ((LayerDrawable)progressBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
      downloadingText.setText(StringManager.getString(StringManager.ID.downloading));
    }
    return itemView;
  }
  
  public void onClick(View view)
  {
    // The tag's first value is the movie id, looked up again so the click acts on DataManager's
    // current item; an unknown id does nothing.
    final BaseItem item = DataManager.getMovieItem(((Integer)((Pair)view.getTag()).first).intValue());
    if (item == null) {
      return;
    }
    final int episodeIndex = ((Integer)((Pair)view.getTag()).second).intValue();
    int id = view.getId();
    // Title and poster clicks open details; clicks from any other view that is not the delete
    // button just return.
    if (id != R.id.delete_button)
    {
      if ((id == R.id.movie_title) || (id == R.id.poster_clickable)) {
        ((PMMainActivity)this.mFragment.getActivity()).gotoDetails(item, 0);
      }
      return;
    }
    // Delete asks for confirmation, and the download is cancelled only when the popup's positive
    // button fires the listener below.
    PopupInfo info = new PopupInfo();
    info.mHeaderId = StringManager.ID.delete;
    info.mHeaderPart = item.mTitle;
    info.mBodyIds.add(StringManager.ID.delete_confirm);
    info.mBodyParts.add(item.mTitle);
    info.mNegativeId = StringManager.ID.cancel;
    info.mPositiveId = StringManager.ID.delete;
    ((PMMainActivity)this.mFragment.getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener()
    {
      public void onClick()
      {
        // A series cancels only the row's episode, by index; other items cancel as a whole and the
        // -1 index goes unused.
        if (item instanceof SeriesItem) {
          ContentManager.getInstance().cancelDownload(ContentManagerAdapter.this.mFragment.getActivity(), (SeriesItem)item, episodeIndex);
        } else {
          ContentManager.getInstance().cancelDownload(ContentManagerAdapter.this.mFragment.getActivity(), item);
        }
        // The fragment is asked to refresh only after the cancel call returns.
        ContentManagerAdapter.this.mFragment.refresh();
      }
    });
  }
}
