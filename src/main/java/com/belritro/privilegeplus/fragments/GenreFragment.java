/*
 * Shows one genre's content as a three-column grid. It uses the GenreItem passed in the arguments
 * under GENRE_ITEM_KEY for the title, an analytics event and the adapter content, and adds a line
 * with the remaining credit count. On every resume the adapter is told to refresh, and the screen
 * pops itself off the back stack when no downloads remain or the adapter is empty. Tapping a
 * poster opens details for the item at the tagged position in the genre's content.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.GenreAdapter;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.requests.GetGenresRequest;

public class GenreFragment extends PMFragment implements View.OnClickListener
{
    /**
     * The argument key under which callers store the GenreItem; both onCreateView and onClick read
     * it.
     */
    public static final String GENRE_ITEM_KEY = "pm.GENRE_ITEM";
    private GenreAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        ((PMMainActivity)getActivity()).showShadow();
        View v = inflater.inflate(R.layout.fragment_genre, null);

        Bundle b = getArguments();
        GetGenresRequest.Response.GenreItem item = (GetGenresRequest.Response.GenreItem)b.getSerializable(GENRE_ITEM_KEY);

        AnalyticsManager.getInstance().navSelectionGenre(getActivity(),item.mId);

        GridView grid = v.findViewById(R.id.movie_grid);

        grid.setNumColumns(3);
        mAdapter = new GenreAdapter(this,getActivity(), 3);
        grid.setAdapter(mAdapter);
        mAdapter.setContent(item.mContent);

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        //set title
        TextView tv = v.findViewById(R.id.title_text);
        tv.setText(item.mLocalizedTitle);

        tv = v.findViewById(R.id.credit_text);
        // The count is joined to "" to make it a string, so 4 becomes "4" for the credit_remaining
        // format.
        tv.setText(StringManager.formatString(StringManager.ID.credit_remaining,""+ ((PMMainActivity)getActivity()).getAvailableDownloads()));

        return v;
    }
    @Override
    public void onResume()
    {
        super.onResume();
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
        // Either condition closes the screen: for example, 0 downloads with 5 items, or 3
        // downloads with 0 items, both pop the back stack.
        if(((PMMainActivity) getActivity()).getAvailableDownloads() ==0 ||mAdapter.getCount()==0)
            ((PMMainActivity) getActivity()).popFragmentBackStack();
    }

    @Override
    public void onClick(View view)
    {
        Integer position = (Integer)view.getTag();
        // The tag is used as an index into this genre's content.
        GetGenresRequest.Response.GenreItem genre = (GetGenresRequest.Response.GenreItem)getArguments().getSerializable(GENRE_ITEM_KEY);
        // The item is read from the GenreItem in the arguments, not from mAdapter, using the tag
        // as the index.
        BaseItem item = genre.mContent.get(position);

        if (view.getId() == R.id.movie_poster_image)
        {
            ((PMMainActivity) getActivity()).gotoDetails(item, 0);
        }
    }
}
