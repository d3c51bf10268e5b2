/*
 * Lists the user's notifications: onCreate shows the loading overlay and queues a fetch, and each
 * reply lands in receivedResponse, which hides the overlay and, on a success code, either stores
 * the fetched list in DataManager or marks the tapped note read. Tapping an item opens a popup
 * with its message at once and, if the note is unread, also queues a received request.
 * mCurrentNote carries the tapped item from onItemClick to that reply, and both success paths end
 * in refreshList.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.NotificationAdapter;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.NotificationReceivedRequest;

public class NotificationFragment extends PMFragment implements NetworkResponseListener, AdapterView.OnItemClickListener
{
    private NotificationAdapter mAdapter;
    /**
     * Item last tapped; receivedResponse marks this one read when any reply other than the list
     * succeeds.
     */
    private GetNotificationsRequest.Response.Notification mCurrentNote;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((PMMainActivity)getActivity()).showLoadingOverlay();
        GetNotificationsRequest getNotificationsRequest = new GetNotificationsRequest(getActivity());
        getNotificationsRequest.mResponseListener = this;
        // The fetch runs once per fragment instance; since PMFragment retains the instance, a
        // configuration change rebuilds the view without fetching again.
        NetworkManager.getInstance().queueNetworkRequest(getNotificationsRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_notifications, null);
        TextView header = (TextView)view.findViewById(R.id.notification_header);
        header.setText(StringManager.getString(StringManager.ID.notifications));
        ListView list = (ListView)view.findViewById(R.id.notification_list);
        list.setOnItemClickListener(this);
        mAdapter = new NotificationAdapter();
        list.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // The popup opens whether or not the mark-read request is sent; the note is flagged read
        // only after the server answers with a success code.
        mCurrentNote = (GetNotificationsRequest.Response.Notification) mAdapter.getItem(i);
        if (!mCurrentNote.mRead)
        {
            ((PMMainActivity)getActivity()).showLoadingOverlay();
            NotificationReceivedRequest request = new NotificationReceivedRequest(getActivity(), mCurrentNote.mNotificationId);
            request.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(request);
        }
        PopupInfo info = new PopupInfo();
        info.mHeaderPart = StringManager.getString(StringManager.ID.notifications);
        info.mBody = mCurrentNote.mMessage;
        info.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception e)
    {
        // Once the fragment is detached, the failure is not handled at all, and the overlay is
        // left as it is.
        if (getActivity() != null)
        {
            ((PMMainActivity) getActivity()).hideLoadingOverlay();
            ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(e);
        }
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        if (getActivity() == null) return;
        ((PMMainActivity) getActivity()).hideLoadingOverlay();
        // Codes outside 10000-19999 are ignored apart from hiding the overlay; for example 10000
        // and 19999 count as success and 20000 does not.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999)
        {
            if (response instanceof GetNotificationsRequest.Response)
            {
                DataManager.sNotifications = ((GetNotificationsRequest.Response)response).mNotifications;
                refreshList();
            }
            else
            {
                mCurrentNote.mRead = true;
                refreshList();
            }
        }
    }

    private void refreshList()
    {
        ((PMMainActivity)getActivity()).updateNotifications();
        // The callback may arrive off the main thread, so the adapter notification is posted to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
