/*
 * Lists region names and codes from two string-array resources as checkboxes and records each tick
 * by position in mIsSelected. Two buttons show confirmation popups for an automated content test
 * over all regions or only the selected ones. Confirming either one shows the loading overlay. The
 * selected-regions path also collects the ticked names and codes into local lists.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.StringManager;

import java.util.ArrayList;

public class RegionContentFragment extends PMFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private String[] mLocations;
	private String[] mLocationCodes;
	/**
	 * One flag per location, index-aligned with mLocations and mLocationCodes, all set to false in
	 * onCreateView.
	 */
	private ArrayList<Boolean> mIsSelected = new ArrayList<Boolean>();
	
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().findViewById(R.id.header_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_logo).setVisibility(View.GONE);
        
        View regionContent = inflater.inflate(R.layout.fragment_region_content, null);
        
        mLocations = getResources().getStringArray(R.array.locations);
        // Codes are read by the same index as names, so the two arrays must be at least as long as
        // the shown rows.
        mLocationCodes = getResources().getStringArray(R.array.location_codes);
        
        for(int i=0; i<mLocations.length; i++) {
        	mIsSelected.add(false);
        }
        
        regionContent.findViewById(R.id.selected_regions).setOnClickListener(this);
        regionContent.findViewById(R.id.all_regions).setOnClickListener(this);
        
        ((ListView) regionContent.findViewById(R.id.region_list)).setAdapter(new LocationAdapter());
        
        return regionContent;
    }
    
    public class LocationAdapter extends BaseAdapter {
    	
    	public LocationAdapter() {
    	}

		@Override
		public int getCount() {
			// Shows one row fewer than the array length, so the last location never gets a row and
			// its flag stays false.
			return mLocations.length-1;
		}

		@Override
		public Object getItem(int pos) {
			return mLocations[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View layout;
			if(view != null) {
				layout = view;
			} else {
				layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_content_region, null);
			}
			
			CheckBox box = (CheckBox) layout.findViewById(R.id.region_box);
			box.setText((String)getItem(pos) + " (" + mLocationCodes[pos] + ")");
			box.setTag(pos);
			// The listener is detached before restoring the tick on a recycled row, so binding
			// does not overwrite another position's flag.
			box.setOnCheckedChangeListener(null);
			box.setChecked((Boolean)mIsSelected.get(pos));
			box.setOnCheckedChangeListener(RegionContentFragment.this);
			
    	    return layout;
		}
    }
    
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// pos is an int, so remove(int) drops the flag at that index and add(int, …) puts the new
		// value back there, keeping size and alignment.
		int pos = (Integer) view.getTag();
		mIsSelected.remove(pos);
		mIsSelected.add(pos, isChecked);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.all_regions:
			PopupInfo pInfo = new PopupInfo();
			pInfo.mBody = "This will run an automated content test for all regions and will take a while, please do not touch the device while this is running.";
			pInfo.mPositiveId = StringManager.ID.ok;
			pInfo.mNegativeId = StringManager.ID.cancel;
			
			OnPopupClickListener ol = new OnPopupClickListener() {
				@Override
				public void onClick() {
					((PMMainActivity)getActivity()).showLoadingOverlay();
				}	
			};
			((PMMainActivity)getActivity()).gotoPopup(pInfo, false, null, null, ol);
			break;
		case R.id.selected_regions:
			PopupInfo pInfo2 = new PopupInfo();
			pInfo2.mBody = "This will run an automated content test for the selected regions and will take a while, please do not touch the device while this is running.";
			pInfo2.mPositiveId = StringManager.ID.ok;
			pInfo2.mNegativeId = StringManager.ID.cancel;
			
			OnPopupClickListener ol2 = new OnPopupClickListener() {
				@Override
				public void onClick() {
					((PMMainActivity)getActivity()).showLoadingOverlay();
					ArrayList<String> locations = new ArrayList<String>();
					ArrayList<String> locationCodes = new ArrayList<String>();
					// Collects names and codes of ticked positions in list order, e.g. ticks at 0
					// and 2 give the first and third names and codes.
					for(int i=0; i<mIsSelected.size(); i++) {
						if(mIsSelected.get(i)) {
							locations.add(mLocations[i]);
							locationCodes.add(mLocationCodes[i]);
						}
					}
				}	
			};
			((PMMainActivity)getActivity()).gotoPopup(pInfo2, false, null, null, ol2);
			break;
		}
	}
}
