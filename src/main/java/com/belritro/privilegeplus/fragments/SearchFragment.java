/*
 * Shows content whose titles match the text in the search box and opens the details screen for a
 * tapped result. The search button and onResume both run DataManager.searchContentTitles and hand
 * the result to the SearchAdapter. An empty box leaves the current list unchanged.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.SearchAdapter;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.ui.UiUtils;

public class SearchFragment extends PMFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView, so onResume and the click handlers depend on the view having been
     * built first.
     */
    private SearchAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_search, null);

        ListView listView = (ListView)rootView.findViewById(R.id.search_list);
        mAdapter = new SearchAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        rootView.findViewById(R.id.search_button).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs the search again when the fragment returns so the list matches the box; an empty
        // box skips the search.
        String filter = (((EditText)getView().findViewById(R.id.search_edittext)).getText()).toString();

        if(filter != null) {
            if(filter.length() != 0){
                mAdapter.setContent(DataManager.searchContentTitles(filter));
            }

        }
    }

    @Override
    public void onClick(View button) {
        // The keyboard is hidden before searching so the results list is not covered.
        UiUtils.dismissIME(getActivity());

        String filter = (((EditText)getView().findViewById(R.id.search_edittext)).getText()).toString();

        if(filter != null){
            if(filter.length() != 0) {
                mAdapter.setContent(DataManager.searchContentTitles(filter));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        UiUtils.dismissIME(getActivity());
        // Items are cast to BaseItem. gotoDetails gets 0 as its second argument for redeemed items
        // and 3 for all others.
        BaseItem baseItem = (BaseItem)mAdapter.getItem(i);

        if(baseItem.mRedeemed) {
            ((PMMainActivity) getActivity()).gotoDetails(baseItem, 0);
        } else {
            ((PMMainActivity) getActivity()).gotoDetails(baseItem, 3);
        }
    }
}
