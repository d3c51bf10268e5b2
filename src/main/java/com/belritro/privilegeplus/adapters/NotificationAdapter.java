/*
 * Renders DataManager.sNotifications directly as a list of message rows, reading the shared list
 * on each call. Each row shows the message text, colored white when read and with
 * ContentLevelManager's text color otherwise.
 */
package com.belritro.privilegeplus.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;

public class NotificationAdapter extends BaseAdapter
{
	@Override
	public int getCount()
	{
		return DataManager.sNotifications == null? 0 : DataManager.sNotifications.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions and a null list both yield null instead of throwing.
		return DataManager.sNotifications == null || (position >= DataManager.sNotifications.size()) ? null : DataManager.sNotifications.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View current = convertView;
		if(current == null)
			current = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, null);
		
		GetNotificationsRequest.Response.Notification item = (GetNotificationsRequest.Response.Notification)getItem(position);
		
		// Read notifications are shown in white, unread ones in the level color
		TextView text = (TextView)current.findViewById(R.id.note_text);
		// Both branches set a color, so a recycled row never keeps the read state of the
		// notification it showed before.
		if(item.mRead)
			text.setTextColor(Color.WHITE);
		else
			text.setTextColor(ContentLevelManager.getTextColor());
		text.setText(item.mMessage);
		return current;
	}

}
