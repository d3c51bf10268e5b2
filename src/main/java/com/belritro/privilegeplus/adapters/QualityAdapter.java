/*
 * Lists video definition choices using the language item layout, giving each label its position
 * tag and the caller's click listener. The entry equal to the selected definition is highlighted
 * in gold. When HD is off, the entry at position 2 is greyed with a transparent background.
 */
package com.belritro.privilegeplus.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritro.privilegeplus.R;

import java.util.ArrayList;

public class QualityAdapter extends BaseAdapter
{
	private ArrayList<String> mDefinitions;
	private Context mContext;
	private String mSelectedDefinitions;
	private android.view.View.OnClickListener mListener;
	private boolean mHdEnabled;
	
	public QualityAdapter(ArrayList<String> definitions, Context context, String selectedDefinitions, boolean hdEnabled, OnClickListener listener)
	{
		mDefinitions = definitions;
		mContext = context;
		mSelectedDefinitions = selectedDefinitions;
		mListener = listener;
		mHdEnabled = hdEnabled;
	}
	
	@Override
	public int getCount()
	{
		if(mDefinitions == null)
			return 0;
		return mDefinitions.size();
	}

	@Override
	public Object getItem(int position)
	{
		if(mDefinitions == null)
			return null;
		return mDefinitions.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_language, null);
		}
		
		TextView label = (TextView)convertView.findViewById(R.id.language);
		label.setTag(position);
		label.setOnClickListener(mListener);
		
		// Selector colors are reapplied on every bind, so recycled labels drop earlier highlight
		// or disabled colors. If loading them fails, the exception is swallowed and the label
		// keeps its previous color.
		try
		{
			label.setTextColor(ColorStateList.createFromXml(mContext.getResources(), mContext.getResources().getXml(R.drawable.language_text_selector)));
		}
		catch(Exception e)
		{
			
		}
		label.setBackground(mContext.getResources().getDrawable(R.drawable.language_bg_selector));
		
		String definitions = mDefinitions.get(position);
		label.setText(definitions);
		
		// The third entry is shown disabled when HD is not available
		if(mSelectedDefinitions != null && definitions.equals(mSelectedDefinitions))
		{
			label.setTextColor(mContext.getResources().getColor(R.color.gold_text));
			label.setBackgroundColor(mContext.getResources().getColor(R.color.menu_touch_bg));
		}
		else if(!mHdEnabled && position == 2)
		{
			label.setTextColor(parent.getContext().getResources().getColor(R.color.disabled));
			label.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
		}
				
		label.setSelected(true);
		return convertView;
	}

}
