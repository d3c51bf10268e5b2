/*
 * Lists language choices for a picker, one text label per entry, with a null entry shown as the
 * localized off string. Every label carries its position as tag and the caller's click listener,
 * so the caller maps a click back to the list it passed in. The entry equal to the selected
 * language, or the null entry when nothing is selected, is drawn in gold on the touch background.
 */
package com.belritro.privilegeplus.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter
{
	private ArrayList<String> mLangs;
	private Context mContext;
	private String mSelectedLanguage;
	private android.view.View.OnClickListener mListener;
	
	public LanguageAdapter(ArrayList<String> languages, Context context, String selectedLanguage, OnClickListener listener)
	{
		mLangs = languages;
		mContext = context;
		mSelectedLanguage = selectedLanguage;
		mListener = listener;
	}
	
	@Override
	public int getCount()
	{
		if(mLangs == null)
			return 0;
		return mLangs.size();
	}

	@Override
	public Object getItem(int position)
	{
		if(mLangs == null)
			return null;
		return mLangs.get(position);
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
		
		// The selector text color and background are reapplied on every bind, so a recycled label
		// loses the highlight of an earlier row; the selected row's colors are set after them so
		// they override both.
		XmlResourceParser parser = null;
		try
		{
			parser = mContext.getResources().getXml(R.drawable.language_text_selector);
			label.setTextColor(ColorStateList.createFromXml(mContext.getResources(), parser));
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			// If loading the color list fails, the exception is swallowed and the label keeps its
			// previous text color; the parser is closed either way.
			if(parser != null)
				parser.close();
		}
		label.setBackground(mContext.getResources().getDrawable(R.drawable.language_bg_selector));
		
		// A null entry stands for "off"
		String lang = mLangs.get(position);
		if(lang == null)
		{
			label.setText(StringManager.getString(StringManager.ID.off));
			if(mSelectedLanguage == null)
			{
				label.setTextColor(mContext.getResources().getColor(R.color.gold_text));
				label.setBackgroundColor(mContext.getResources().getColor(R.color.menu_touch_bg));
			}
		}
		else
		{
			label.setText(StringManager.getTranslationForLanguage(lang, mContext));
			if(mSelectedLanguage != null && lang.equals(mSelectedLanguage))
			{
				label.setTextColor(mContext.getResources().getColor(R.color.gold_text));
				label.setBackgroundColor(mContext.getResources().getColor(R.color.menu_touch_bg));
			}
		}
				
		label.setSelected(true);
		return convertView;
	}

}
