/*
 * Lets the user pick a location from a list, then goes to the splash screen with that location
 * applied as the debug locale. Display names and codes come from two resource arrays read in
 * onCreateView. The adapter shows the names, and a tap uses the same index in the codes array, so
 * both arrays must have the same order and length. The app header and logo are hidden while this
 * screen is shown.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.LocationHelper;

public class LocationFragment extends PMFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Parallel arrays: mLocations[i] is displayed and mLocationCodes[i] is applied when row i is
     * tapped. Both stay null until onCreateView runs.
     */
    private String[] mLocations;
    private String[] mLocationCodes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().findViewById(R.id.header_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_logo).setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_location_select, null);

        mLocations = getResources().getStringArray(R.array.locations);
        mLocationCodes = getResources().getStringArray(R.array.location_codes);

        ListView list = (ListView) view.findViewById(R.id.locationList);
        list.setAdapter(new LocationAdapter());
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        ((PMMainActivity)getActivity()).gotoRegionContentTest();
    }

    /**
     * Inner class so it can read mLocations. getCount and getItem depend on onCreateView having
     * filled that array before the list asks for rows.
     */
    public class LocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLocations.length;
        }

        @Override
        public Object getItem(int position) {
            return mLocations[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when the list provides one, and inflates item_location only
            // when none is given.
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_location, null);
            }

            TextView text = (TextView) view.findViewById(R.id.locationText);
            text.setText((String)getItem(position));

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The code is chosen by the tapped row's position. The locale is set even if the fragment
        // is already detached; only the move to the splash screen is skipped in that case.
        LocationHelper.setDebugLocale(mLocationCodes[position]);
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).gotoSplash();
        }
    }
}
