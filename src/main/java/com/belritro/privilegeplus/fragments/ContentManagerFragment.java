/*
 * Shows the download list under a memory-usage header and keeps rows current from download
 * broadcasts. While resumed, a receiver on "DOWNLOAD_UPDATE" passes each update to
 * refreshDownloadProgress, which finds the visible row for the given manifest and updates its bar.
 * When the broadcast carries the remove flag, the receiver calls refresh, which reloads the
 * adapter's list and the memory views. Both updates post to the UI thread and stop early if the
 * activity is finishing or the view is gone. A paused-downloads popup can appear on view creation
 * when the arguments ask for it and the user has not opted out.
 */
package com.belritro.privilegeplus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.ContentManagerAdapter;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.OptionalDialogDisplayManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.ui.MemoryDisplayView;

public class ContentManagerFragment extends PMFragment {
	
	public static final String MOVIE_ID_KEY = "pm.MOVIE_ID";
	public static final String CHILD_ID_KEY = "pm.CHILD_ID";
	/**
	 * Boolean argument; when it is true at view creation the paused-downloads popup may show, and
	 * the flag is then cleared in the arguments so a recreated view does not show it again.
	 */
	public static final String POPUP_KEY = "pm.POPUP_KEY";

	// data
	private ContentManagerAdapter mAdapter = null;

	// UI ----------------------------------------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// base view
		View view = inflater.inflate(R.layout.fragment_content_manager, null);
		
		// analytics
		AnalyticsManager.getInstance().navContentManager(getActivity());

		((PMMainActivity)getActivity()).showShadow();
		
		// list view
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		
		// header
		listView.addHeaderView(setupHeader(inflater));
		
		// adapter
		mAdapter = new ContentManagerAdapter(this);
		// A new adapter is made on every view creation; mAdapter keeps it so refresh can reach it.
		listView.setAdapter(mAdapter);
		
		// getArguments is used without a null check, so the fragment must be created with an
		// arguments bundle.
		boolean showPopup = getArguments().getBoolean(POPUP_KEY);
		// Both conditions are needed: the argument flag and the "pm.DOWNLOAD_MANAGER" display
		// setting being enabled.
		if (showPopup && OptionalDialogDisplayManager.getInstance().getDisplay("pm.DOWNLOAD_MANAGER")) {
			// remove flag
			getArguments().putBoolean(POPUP_KEY, false);

			// show popup
			PopupInfo info = new PopupInfo();
			// No header id is set, so the popup has only a body and two buttons.
			info.mBodyIds.add(StringManager.ID.previous_downloads_paused);
			info.mPositiveId = StringManager.ID.ok;
			info.mNegativeId = StringManager.ID.dont_show_me;
			((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
				@Override
				public void onClick() {
					// Turns off the "pm.DOWNLOAD_MANAGER" display, so the check in onCreateView
					// fails on later views.
					OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), "pm.DOWNLOAD_MANAGER");
				}
			}, null);
		}
		
		return view;
	}
	
	// Managers ------------------------------------------------------------------------------------------------------------
	
	private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts can arrive while the activity is finishing or before a view exists; those
			// updates are dropped.
			if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;
			// Missing extras fall back to progress 0, state 1 and no remove.
			float progress = intent.getFloatExtra("DOWNLOAD_PROGRESS", 0);
			int state = intent.getIntExtra("DOWNLOAD_STATE", 1);
			String manifest = intent.getStringExtra("DOWNLOAD_URI");
			boolean refresh = intent.getBooleanExtra("DOWNLOAD_REMOVE", false);
			Logger.protectedLog("", "download update - " + progress);

			// The float progress is truncated, for example 42.9 becomes 42.
			refreshDownloadProgress(manifest, (int) progress, state);
			
			if (refresh) {
				refresh();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so updates arrive only while resumed
		// and each unregister pairs with a register.
		getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(mDownloadUpdateReceiver);
		super.onPause();
	}
	
	/**
	 * Memory views are measured here when the header is built, and again on each refresh and
	 * progress update.
	 */
	private View setupHeader(LayoutInflater inflater) {
		// base view
		View view = inflater.inflate(R.layout.header_content_manager, null);
		
		// text setup
		((TextView) view.findViewById(R.id.memory_usage_text)).setText(StringManager.getString(StringManager.ID.memory_usage));
		((TextView) view.findViewById(R.id.device_memory_text)).setText(StringManager.getString(StringManager.ID.phone_memory));
		((TextView) view.findViewById(R.id.sd_memory_text)).setText(StringManager.getString(StringManager.ID.sd_card));
		((TextView) view.findViewById(R.id.other_memory_text)).setText(StringManager.getString(StringManager.ID.system));
		((TextView) view.findViewById(R.id.app_memory_text)).setText(getString(R.string.content_manager_name));
		((TextView) view.findViewById(R.id.free_memory_text)).setText(StringManager.getString(StringManager.ID.free));
		
		MemoryDisplayView mdv = (MemoryDisplayView) view.findViewById(R.id.device_memory_display);
		mdv.updateMemory();
		
		MemoryDisplayView mdvSd = (MemoryDisplayView) view.findViewById(R.id.sd_memory_display);
		mdvSd.updateMemory();
		
		// sd card display is hidden
		view.findViewById(R.id.sd_memory_text).setVisibility(View.GONE);
		// The SD display is still updated above but kept hidden.
		view.findViewById(R.id.sd_memory_holder).setVisibility(View.GONE);
		
		return view;
	}
	
	// Utility -----------------------------------------------------------------------------------------------------------
	
	public void refresh() {
		// Guarded before posting because runOnUiThread needs the activity.
		if (getActivity() == null) return;

		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Rechecked inside the runnable because the fragment may detach between posting
				// and running.
				if (getActivity() == null || getActivity().isFinishing() || getView() == null || mAdapter == null) return;
				// The adapter is asked for its download list before the memory views are re-read.
				mAdapter.getDownloadList();
				
				MemoryDisplayView mdv = (MemoryDisplayView) getView().findViewById(R.id.device_memory_display);
				mdv.updateMemory();
				
				MemoryDisplayView mdvSd = (MemoryDisplayView) getView().findViewById(R.id.sd_memory_display);
				mdvSd.updateMemory();
				
				// sd card display is hidden
				getView().findViewById(R.id.sd_memory_text).setVisibility(View.GONE);
				getView().findViewById(R.id.sd_memory_holder).setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Only children currently attached to the ListView are scanned, so rows outside that set are
	 * not touched.
	 */
	private void refreshDownloadProgress(final String manifestUri, final int progress, final int state) {
		if (getActivity() == null) return;

		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;
				
				ListView list = (ListView) getView().findViewById(R.id.list_view);
				if (list == null) return;
				
				// update what we can without adapter

				MemoryDisplayView mdv = (MemoryDisplayView) getView().findViewById(R.id.device_memory_display);
				mdv.updateMemory();
				
				MemoryDisplayView mdvSd = (MemoryDisplayView) getView().findViewById(R.id.sd_memory_display);
				mdvSd.updateMemory();
				
				int index = 0;
				// getChildCount counts only the attached child views, which can include the
				// header.
				int size  = list.getChildCount();
				
				for (index = 0; index < size; ++index) {
					View child = list.getChildAt(index);
					
					if (child != null) {
						// Children without a delete_button view are skipped.
						View childView = child.findViewById(R.id.delete_button);
						if (childView != null) {
							// The tag's first value is passed to DataManager.getMovieItem as the
							// movie id.
							Pair<Integer, Integer> pair = (Pair<Integer, Integer>) childView.getTag();
							BaseItem item = DataManager.getMovieItem(pair.first);
							
							// An episode row (second value not -1) matches its episode's manifest.
							if (item != null && (pair.second == -1 ? item.compareManifest(manifestUri) : ((SeriesItem) item).mEpisodes.get(pair.second).compareManifest(manifestUri))) {
								TextView downloadingText = (TextView) child.findViewById(R.id.downloading_text);
								ProgressBar downloadingBar = (ProgressBar) child.findViewById(R.id.downloading_bar);
								
								// Text and bar change only when the value differs; a bar already
								// at 40 ignores another 40.
								if (downloadingBar.getProgress() != progress) {
									downloadingText.setText(StringManager.getString(StringManager.ID.downloading));
									downloadingBar.setProgress(progress);
									downloadingBar.invalidate();
								}
								
								// download finished
								if (state == 2) {
									// On state 2 the label is cleared and the bar hidden, even if
									// progress was unchanged.
									downloadingText.setText("");
									downloadingBar.setVisibility(View.GONE);									
								}
								
								// Stops at the first matching row, so one broadcast updates at
								// most one row.
								return;
							}
						}
					} 
				}
			}
		});
	}
}
