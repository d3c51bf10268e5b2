/*
 * Offers one button that asks the server to resend the video unlimited codes. A click first checks
 * the cached collection list. If the list is null or empty, an alert popup appears and nothing is
 * sent. Otherwise the loading overlay goes up and a resend request carrying the locale's language
 * is queued, with this fragment as its listener. Both callbacks hide the overlay. A success code
 * shows a confirmation popup that includes the stored email, and any other code goes to the
 * activity's general response handler.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.ResendVideoUnlimitedCodesRequest;

public class ECopyFragment extends PMFragment implements View.OnClickListener, NetworkResponseListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v = inflater.inflate(R.layout.fragment_ecopy, null);

        TextView text = v.findViewById(R.id.ecopy_text);
        text.setText(StringManager.getString(StringManager.ID.ecopy_warning));

        Button send = v.findViewById(R.id.send_clickable);
        send.setText(StringManager.getString(StringManager.ID.resend_video_unlimited_codes));
        send.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view)
    {
        // The null check comes first, so the size() call is reached only for a real list; both
        // null and empty lead to the alert.
        if (DataManager.sCollectionList == null || DataManager.sCollectionList.size() <= 0)
        {
            PopupInfo info = new PopupInfo();

            info.mPositiveId = StringManager.ID.ok;
            info.mBodyIds.add(StringManager.ID.no_content_ecopy);
            info.mHeaderId = StringManager.ID.alert;

            ((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null, false);
            // Returning here, before showLoadingOverlay, means no overlay is left up waiting for a
            // response that will never come.
            return;
        }

        ((PMMainActivity) getActivity()).showLoadingOverlay();

        // The language comes from the activity's locale and travels with the request.
        String language = LocationHelper.getLanguageForLocale(getActivity());

        ResendVideoUnlimitedCodesRequest request = new ResendVideoUnlimitedCodesRequest(getActivity(), language);
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex)
    {
        if (getActivity() != null)
        {
            ((PMMainActivity) getActivity()).hideLoadingOverlay();
            ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(ex);
        }
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        if (getActivity() == null) //this might fire on background threads after the user navigates away, this will cause a crash
            return;

        ((PMMainActivity)getActivity()).hideLoadingOverlay();

        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) //success
        {
            // For example, code 15000 shows this confirmation, while 20000 goes to
            // handleNetworkApiResponse below.
            PopupInfo info = new PopupInfo();

            info.mPositiveId = StringManager.ID.ok;
            info.mBodyIds.add(StringManager.ID.vu_resend);
            info.mHeaderId = StringManager.ID.ecopy_confirmation_header;
            // The email saved under pm.USER_EMAIL is added as a body part alongside the vu_resend
            // text.
            info.mBodyParts.add(DataManager.getStringPreference(getActivity(), "pm.USER_EMAIL"));

            ((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null, false);
        }
        else
        {
            ((PMMainActivity)getActivity()).handleNetworkApiResponse(request, response);
        }
    }
}
