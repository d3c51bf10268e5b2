/*
 * Feeds a list of feature bricks from a private copy of DataManager.sBrickList. The owner must
 * call updateActivity before views are bound, because image loading and clicks use that activity,
 * and must call updateContent to take a fresh snapshot and redraw. getView binds recycled item
 * views, puts each title above or below its image by position, and tags the image with its
 * position, which onClick reads back to open that item's theme page.
 */
package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.FeatureItem;

import java.util.ArrayList;

public class BrickAdapter extends BaseAdapter implements View.OnClickListener {
	
	private Activity 						mActivity;
    private ArrayList<FeatureItem>          mContent;

    public void updateActivity(Activity activity) {
    	mActivity = activity;    	
    }
	
	public void updateContent() {

        // Because the list is copied, later changes to DataManager.sBrickList show only after the
        // next updateContent call.
        if(DataManager.sBrickList == null)
            mContent = new ArrayList<FeatureItem>();
        else mContent = new ArrayList<FeatureItem>(DataManager.sBrickList);

        notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mContent == null ? 0 : mContent.size();
	}

	@Override
	public Object getItem(int position) {
		return mContent == null ? null : mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
        if (view == null) {        	
        	
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_brick, null);
			ImageView content = (ImageView)view.findViewById(R.id.brick_image);
            // The listener is attached once per inflated view and recycled views keep it; the
            // position it needs comes from the image tag set on each bind.
            content.setOnClickListener(this);
		}
        
        if(position > mContent.size())
        	return view;

        // Add padding before the first brick and after the last one
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Position 0 gets a left margin and the last position a right one; building fresh
		// LayoutParams each time clears margins left over in a recycled view.
		if(position == 0)
			lp.leftMargin = (int)parent.getContext().getResources().getDimension(R.dimen.default_padding);
		else if(position == getCount()-1)
			lp.rightMargin = (int)parent.getContext().getResources().getDimension(R.dimen.default_padding);
		view.findViewById(R.id.content_holder).setLayoutParams(lp);		
    	
        // Show the title above odd bricks and below even ones
    	FeatureItem item = mContent.get(position);
		// Both titles are hidden first because a recycled view may still show the title from its
		// previous position.
		view.findViewById(R.id.bottom_brick_title).setVisibility(View.GONE);
		view.findViewById(R.id.top_brick_title).setVisibility(View.GONE);

		if (position % 2 == 1) {
			if(item.mTitle != null && !item.mTitle.isEmpty()) {
				view.findViewById(R.id.top_brick_title).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.top_brick_title)).setText(item.mTitle);
			}
		}
		else {
			if(item.mTitle != null && !item.mTitle.isEmpty()) {
				view.findViewById(R.id.bottom_brick_title).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.bottom_brick_title)).setText(item.mTitle);
			}
		}
        
        ImageView img = (ImageView)view.findViewById(R.id.brick_image);
        // Clearing the bitmap keeps a recycled view from showing its old image until the queued
        // request completes.
        img.setImageBitmap(null);
        
        // set the image tag and load the image resource:
        img.setTag(position);
        ImageLoader.queueImageRequest(mActivity, img, null, position, item.mFeatureImageUrl, item.mFeatureId);

		return view;
	}

	@Override
	public void onClick(View v) { // Open the theme page for the clicked brick
		
		int position = (Integer) v.getTag();
		FeatureItem item = mContent.get(position);
		((PMMainActivity)mActivity).gotoThemePage(item);
		
	}
}
