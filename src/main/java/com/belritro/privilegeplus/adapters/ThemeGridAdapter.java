/*
 * Backs a grid of BaseItem posters: each cell shows a title, a thumbnail requested through
 * ImageLoader and a coming-soon overlay for items that are not available. setContent stores the
 * list together with the Activity handed to the loader and refreshes the grid; before that the
 * grid is empty.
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

public class ThemeGridAdapter extends BaseAdapter {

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
     * Inflates item_selection_list only when no cell is recycled. Both overlay branches are always
     * applied because a reused cell keeps the last item's visibility.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.item_selection_list, null);
        }

        // Reads mContent directly rather than through getItem, so this relies on getCount having
        // returned 0 while no content is set.
        BaseItem item = mContent.get(i);

        // Set title
        TextView title = (TextView) view.findViewById(R.id.movie_title_fallback);
        title.setText(item.mTitle);

        // Set image
        ImageView image = (ImageView) view.findViewById(R.id.movie_poster_image);
        image.setTag(i);
        image.setImageBitmap(null);
        // Unlike the list adapter, this passes the title view to the loader together with the
        // image. The image is cleared beforehand so a reused cell does not show the old poster,
        // and the row position goes both into the tag and into the request.
        ImageLoader.queueImageRequest(mActivity, image, title, i, item.mMainPackshot.mThumbnailUrl, item.mMovieId);

        // Set coming soon overlay
        if (item.mIsAvailable)
            view.findViewById(R.id.coming_soon_image).setVisibility(View.GONE);
        else
            view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);

        return view;
    }
}
