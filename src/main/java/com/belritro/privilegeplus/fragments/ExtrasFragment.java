/*
 * Shows the extras list as a three-column grid and keeps download progress current on the visible
 * cells. While the fragment is resumed, a receiver listens for "DOWNLOAD_UPDATE" broadcasts and
 * passes each one's URI and progress to refreshDownloadProgress. That method, on the UI thread,
 * finds the visible cell whose item matches the URI and updates its percent text and progress bar.
 * onResume also makes the adapter redraw and registers the receiver, and onPause unregisters it;
 * the two calls are paired across these callbacks. Tapping a poster opens details for the item at
 * the tagged position in DataManager.sExtraList.
 */
package com.belritro.privilegeplus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.ExtrasAdapter;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;

public class ExtrasFragment extends PMFragment implements View.OnClickListener
{
    //BROADCAST RECEIVERS
    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts can arrive while the activity is finishing or when no view exists; those
            // are dropped.
            if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                return;

            // Progress arrives as a float and is cast to int, so 42.9 is shown as 42%.
            float progress = intent.getFloatExtra("DOWNLOAD_PROGRESS", 0.0f);
            String manifestUri = intent.getStringExtra("DOWNLOAD_URI");
            Logger.protectedLog("", "download update - " + progress);

            refreshDownloadProgress(manifestUri, (int)progress);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        ((PMMainActivity)getActivity()).showShadow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v = inflater.inflate(R.layout.fragment_my_content, null);

        GridView grid = v.findViewById(R.id.movie_grid);

        AnalyticsManager.getInstance().navBonusContent(getActivity());

        // The same column count, 3, is given both to the grid and to the adapter.
        grid.setNumColumns(3);
        grid.setAdapter(new ExtrasAdapter(getActivity(), 3));

        // header_layout belongs to the activity's layout rather than to the inflated view, so it
        // is looked up through getActivity().
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        TextView tv = v.findViewById(R.id.title_text);
        tv.setText(StringManager.getString(StringManager.ID.discover_more));

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshAdapter();

        // Registered in onResume and unregistered in onPause, so updates arrive only while the
        // fragment is in the foreground.
        getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
    }

    @Override
    public void onPause()
    {
        getActivity().unregisterReceiver(mDownloadUpdateReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View view)
    {
        // Here the poster's tag is a position in DataManager.sExtraList. The cell tags read in
        // refreshDownloadProgress are treated as movie ids instead.
        Integer position = (Integer)view.getTag();
        BaseItem item = DataManager.sExtraList.get(position);

        if (view.getId() == R.id.movie_poster_image)
        {
            ((PMMainActivity) getActivity()).gotoDetails(item, 0);
        }
    }

    private void refreshDownloadProgress(final String manifestUri, final int progress)
    {
        // These checks happen before any work is posted to the UI thread.
        if (getActivity() == null || DataManager.sExtraList == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The checks are repeated on the UI thread, because the fragment can lose its
                // activity or view between posting and running.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                    return;

                GridView grid = getView().findViewById(R.id.movie_grid);
                if (grid == null)
                    return;

                // Only cells that currently exist as children are scanned, so cells that are not
                // on screen are not touched here.
                int childNum = grid.getChildCount();
                for (int i = 0; i < childNum; i++)
                {
                    View child = grid.getChildAt(i);
                    if (child == null)
                        continue;

                    // Each cell's tag is resolved to an item through DataManager.getMovieItem, and
                    // cells without a matching item are skipped.
                    Integer movieId = (Integer)child.getTag();
                    BaseItem item = DataManager.getMovieItem(movieId);
                    if (item == null)
                        continue;

                    // compareManifest decides whether this cell's item is the one the broadcast's
                    // URI refers to.
                    if (item.compareManifest(manifestUri) == false)
                        continue;

                    // The doubled percent sign prints a literal one, so a progress of 42 becomes
                    // "42%".
                    String status = String.format("%d%%", progress);

                    TextView text = child.findViewById(R.id.status_text);
                    text.setText(status);

                    ProgressBar progressBar = child.findViewById(R.id.progress_display);
                    // The bar is set and invalidated only when its value actually changes.
                    if (progressBar.getProgress() != progress)
                    {
                        progressBar.setProgress(progress);
                        progressBar.invalidate();
                    }

                    // The scan stops at the first matching cell, so each broadcast updates at most
                    // one cell.
                    return;
                }
            }
        });
    }

    private void refreshAdapter()
    {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                    return;

                GridView grid = getView().findViewById(R.id.movie_grid);
                if (grid == null)
                    return;

                ExtrasAdapter adapter = (ExtrasAdapter)grid.getAdapter();
                if (adapter == null)
                    return;

                // Makes the grid rebind its visible cells from the current data.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
