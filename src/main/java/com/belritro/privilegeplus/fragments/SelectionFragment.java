/*
 * Loads the genre list for the device's current language and shows, in a list, only the genres
 * that hold at least one redeemable item. The request is queued in onCreate and onResume. The
 * reply fills each genre with matching items from DataManager.sRedeemableList, drops empty genres
 * and stores the result in DataManager.sGenres. The adapter is then updated on the UI thread. The
 * mHaveContent flag, set in that UI step, lets a rebuilt view reuse the stored genres and lets
 * onResume leave the screen once nothing is left to pick.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.GenreSelectionAdapter;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetGenresRequest;

import java.util.ArrayList;

public class SelectionFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
    /**
     * Language sent with the last genre request; onResume compares it with the current locale to
     * decide whether to fetch again.
     */
    private String mPrevLang;
    private GenreSelectionAdapter mAdapter;
    /**
     * True only after a successful genre reply has reached the UI thread, so DataManager.sGenres
     * is known to match the current language.
     */
    private boolean mHaveContent = false;


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((PMMainActivity)getActivity()).showLoadingOverlay();
        // The overlay shown above is hidden only when a successful genre reply is handled;
        // failures go to the activity's network error handling.
        mPrevLang = LocationHelper.getLanguageForLocale(getActivity());
        GetGenresRequest gg = new GetGenresRequest(getActivity(), mPrevLang);
        gg.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(gg);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_selection, null);
        AnalyticsManager.getInstance().navSelectionGenres(getActivity());

        TextView text = (TextView) v.findViewById(R.id.selection_title);
        text.setText(StringManager.getString(StringManager.ID.selection));

        text = (TextView) v.findViewById(R.id.credit_text);
        // The remaining download count is turned into a string by concatenating it with an empty
        // string before formatting.
        text.setText(StringManager.formatString(StringManager.ID.credit_remaining, "" + ((PMMainActivity)getActivity()).getAvailableDownloads()));

        mAdapter = new GenreSelectionAdapter(getActivity());
        // A view made again (back from a genre) gets what was already loaded.
        if (mHaveContent)
            mAdapter.updateContent(DataManager.sGenres);
        ListView mList = (ListView) v.findViewById(R.id.selection_list);
        mList.setAdapter(mAdapter);

        return v;
    }

    public void onResume()
    {
        super.onResume();

        // Let's check if the language has changed.
        String newLang = LocationHelper.getLanguageForLocale(getActivity());
        // A locale change while this screen was in the background refetches genres in the new
        // language; in that case the adapter refresh and the back-stack check are skipped until
        // the reply arrives.
        if (!mPrevLang.equals(newLang))
        {
            ((PMMainActivity)getActivity()).showLoadingOverlay();
            mPrevLang = newLang;
            GetGenresRequest gg = new GetGenresRequest(getActivity(), mPrevLang);
            gg.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(gg);
        }
        else
        {
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            // Leaves the screen when no downloads remain, or when a reply has loaded and no genre
            // kept any content, for example after the last redeemable item was used.
            if (((PMMainActivity)getActivity()).getAvailableDownloads() == 0 || (mHaveContent && mAdapter.getCount() == 0))
                ((PMMainActivity)getActivity()).popFragmentBackStack();
        }
    }

    @Override
    public void onClick(View v)
    {
        v.getId();
    }

    @Override
    public void failedWithException(ApiRequest request, Exception networkException)
    {
        // The reply can arrive after the fragment has been detached, when there is no activity to
        // report to.
        if (getActivity() == null)
            return;

        ((PMMainActivity)getActivity()).handleNetworkExceptionFailure(networkException);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        if (getActivity() == null)
            return;

        // Only response codes from 10000 to 19999 inclusive are treated as success; any other
        // reply is ignored here and changes nothing.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999)
        {
            if (response instanceof GetGenresRequest.Response)
            {
                ArrayList<GetGenresRequest.Response.GenreItem> genres = ((GetGenresRequest.Response) response).mGenres;
                // Removing an entry and stepping i back keeps the scan in place: with [A, B, C]
                // and B empty at i = 1, B is removed, i becomes 0 and then 1, so C, now at index
                // 1, is still checked.
                for (int i = 0; i < genres.size(); i++)
                {
                    GetGenresRequest.Response.GenreItem genre = genres.get(i);

                    for (int j = 0; j < DataManager.sRedeemableList.size(); j++)
                    {
                        BaseItem item = DataManager.sRedeemableList.get(j);

                        // An item is added to every genre whose id appears in its own genre list,
                        // so one item can show under several genres.
                        for (int k = 0; k < item.mGenres.size(); k++)
                        {
                            int genreId = item.mGenres.get(k).mId;
                            if (genre.mId == genreId)
                                genre.mContent.add(item);
                        }
                    }

                    // Drop genres that have no redeemable content.
                    if (genre.mContent.size() == 0)
                    {
                        genres.remove(i);
                        i--;
                    }
                }

                // Kept globally so that onCreateView can refill a new adapter without another
                // request.
                DataManager.sGenres = genres;

                // The reply is handled off the UI thread, so adapter and flag changes are posted
                // to it; the adapter exists only if the view has been created.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mAdapter != null)
                            mAdapter.updateContent(DataManager.sGenres);
                        // Set with the adapter's content on the UI thread: set on the network
                        // thread, a reply before onResume made onResume pop the still empty list.
                        mHaveContent = true;
                        if (getActivity() != null)
                            ((PMMainActivity)getActivity()).hideLoadingOverlay();
                    }
                });
            }
        }
    }
}
