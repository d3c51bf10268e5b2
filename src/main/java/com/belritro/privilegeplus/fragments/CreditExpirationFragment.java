/*
 * Shows the user's credit expiration dates in a list. onCreate shows the activity's loading
 * overlay and queues the date request with this fragment as its listener, and onCreateView builds
 * the list around an adapter it creates if none exists. Whichever callback fires hides the
 * overlay. A success code hands the returned dates to refreshAdapter, which moves to the UI
 * thread, replaces the adapter content and picks the message text according to whether the list is
 * empty.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.ExpirationAdapter;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetCreditExpirationDatesRequest;

import java.util.ArrayList;

public class CreditExpirationFragment extends PMFragment implements NetworkResponseListener
{
    /**
     * Kept across view rebuilds, so a view inflated again shows dates that were already delivered.
     */
    private ExpirationAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        ((PMMainActivity)getActivity()).showLoadingOverlay();

        // The request is queued in onCreate, not onCreateView, so it is sent once per fragment
        // instance and rebuilding the view does not fetch again.
        GetCreditExpirationDatesRequest request = new GetCreditExpirationDatesRequest(getActivity());
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v = inflater.inflate(R.layout.fragment_code_expiration, null);

        TextView tv = v.findViewById(R.id.title_text);
        tv.setText(StringManager.getString(StringManager.ID.my_account));

        ListView list = v.findViewById(R.id.code_list);
        // The adapter is created only on the first inflation; later inflations reattach the same
        // one along with its content.
        if (mAdapter == null)
            mAdapter = new ExpirationAdapter();
        list.setAdapter(mAdapter);

        return v;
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
            // The range check is inclusive: 10000 and 19999 pass, 20000 does not. Only then is the
            // response cast to the date response. Other codes are ignored here and the list stays
            // as it was.
            GetCreditExpirationDatesRequest.Response getCreditExpirationDatesResponse = (GetCreditExpirationDatesRequest.Response)response;
            refreshAdapter(getCreditExpirationDatesResponse.mCreditDates);
        }
    }

    private void refreshAdapter(final ArrayList<GetCreditExpirationDatesRequest.Response.CreditDate> credits)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The adapter content is updated before the view check, so the dates are kept even
                // when the view is gone.
                mAdapter.updateContent(credits);

                if (getView() == null)
                    return;

                // The same TextView is always filled after a success: an empty list gets the
                // no-codes text, and otherwise it gets the expiry explanation.
                if (credits.size() == 0)
                {
                    TextView text = getView().findViewById(R.id.no_codes_text);
                    text.setText(StringManager.getString(StringManager.ID.no_codes_exp));
                }
                else
                {
                    TextView text = getView().findViewById(R.id.no_codes_text);
                    text.setText(StringManager.getString(StringManager.ID.credit_expiry_message));
                }
            }
        });
    }
}
