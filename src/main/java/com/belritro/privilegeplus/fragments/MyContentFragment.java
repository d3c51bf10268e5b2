/*
 * Shows the user's collection in a three-column grid and updates download progress on the visible
 * cells. DataManager.sCollectionList is the shared data. Whether the empty message shows depends
 * on its size when the view is built, and both clicks and cell updates find items by the position
 * stored in each view's tag. While the screen is resumed, a broadcast receiver listens for
 * "DOWNLOAD_UPDATE" intents and passes the manifest, progress and state to
 * refreshDownloadProgress. onResume also refreshes the adapter.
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
import com.belritro.privilegeplus.adapters.MyContentAdapter;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;

public class MyContentFragment extends PMFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PMMainActivity)getActivity()).showShadow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_content, null);

        GridView gv = (GridView) view.findViewById(R.id.movie_grid);
        AnalyticsManager.getInstance().navMyCollection(getActivity());
        gv.setNumColumns(3);
        gv.setAdapter(new MyContentAdapter(getActivity(), 3));

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.my_collection));

        // Checked only when the view is created, so the empty message does not change if the list
        // fills while the screen stays open.
        if (DataManager.sCollectionList.size() == 0) {
            view.findViewById(R.id.empty_collection_text).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.empty_collection_text)).setText(StringManager.getString(StringManager.ID.empty_collection));
        } else {
            view.findViewById(R.id.empty_collection_text).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
        // Registered here and removed in onPause, so updates arrive only while the screen is in
        // the foreground. The pair must stay matched, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mDownloadUpdateReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Each clickable view must carry its collection position as an Integer tag set by the
        // adapter. That position indexes sCollectionList directly.
        int position = (Integer)v.getTag();
        BaseItem item = DataManager.sCollectionList.get(position);

        switch (v.getId()) {
            case R.id.movie_poster_image:
                ((PMMainActivity)getActivity()).gotoDetails(item, 0);
                break;
        }
    }

    private void refreshDownloadProgress(final String manifest, final int progress, final int state) {
        // Nothing is done if the fragment is detached or the collection list does not exist yet.
        if (getActivity() == null || DataManager.sCollectionList == null) {
            return;
        }

        // runOnUiThread runs the code at once when already on the UI thread and posts it
        // otherwise. The checks are repeated inside because the fragment may be detached by the
        // time it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;
                GridView gv = (GridView) getView().findViewById(R.id.movie_grid);

                if (gv == null) {
                    return;
                }

                // Only the cells currently laid out in the grid are walked, so an item without a
                // visible cell is not touched here.
                int count = gv.getChildCount();
                for (int i = 0; i < count; ++i) {
                    View v = gv.getChildAt(i);
                    if (v == null) {
                        continue;
                    }
                    Integer position = (Integer) v.getTag();
                    BaseItem item = DataManager.getMovieItem(position);
                    // Stops at the first cell whose item matches the manifest. Example: a progress
                    // of 42 becomes the text "42%", and the bar is set to 42 only if it holds a
                    // different value.
                    if (item != null && item.compareManifest(manifest)) {
                        String display = String.format("%d%%", progress);
                        TextView status = (TextView) v.findViewById(R.id.status_text);
                        status.setText(display);
                        ProgressBar progressBar = ((ProgressBar) v.findViewById(R.id.progress_display));
                        if (progressBar.getProgress() != progress) {
                            progressBar.setProgress(progress);
                            progressBar.invalidate();
                        }
                        // state 2: download finished
                        if (state == 2) {
                            // State 2 hides both the bar and the percentage text for that cell.
                            progressBar.setVisibility(View.GONE);
                            status.setVisibility(View.GONE);
                        }
                        return;
                    }
                }
            }
        });
    }

    private void refreshAdapter() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;
                GridView gv = (GridView) getView().findViewById(R.id.movie_grid);

                if (gv == null) {
                    return;
                }

                MyContentAdapter a = (MyContentAdapter) gv.getAdapter();

                if (a == null) {
                    return;
                }

                // Makes the grid rebind its cells from the adapter's current data.
                a.notifyDataSetChanged();
            }
        });
    }

    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;
            // When the extras are absent, progress defaults to 0 and state to 1. The float
            // progress is truncated by the int cast below, so 42.9 shows as 42.
            float progress = intent.getFloatExtra("DOWNLOAD_PROGRESS", 0);
            String manifest = intent.getStringExtra("DOWNLOAD_URI");
            int state = intent.getIntExtra("DOWNLOAD_STATE", 1);
            Logger.protectedLog("", "download update - " + progress);
            refreshDownloadProgress(manifest, (int)progress, state);
        }
    };
}
