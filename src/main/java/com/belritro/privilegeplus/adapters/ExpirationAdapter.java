/*
 * Shows credit codes with their remaining credit count and, when present, an expiry date, from a
 * list handed in through updateContent. Until the first non-null list arrives the adapter reports
 * no rows.
 */
package com.belritro.privilegeplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.requests.GetCreditExpirationDatesRequest;
import com.belritro.privilegeplus.ui.UiUtils;

import java.util.ArrayList;

public class ExpirationAdapter
  extends BaseAdapter
{
  private ArrayList<GetCreditExpirationDatesRequest.Response.CreditDate> mCreditDates;
  
  public int getCount()
  {
    if (this.mCreditDates == null) {
      return 0;
    }
    return this.mCreditDates.size();
  }
  
  public Object getItem(int position)
  {
    if (this.mCreditDates == null) {
      return null;
    }
    return this.mCreditDates.get(position);
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  public View getView(int position, View view, ViewGroup parent)
  {
    if (view == null) {
      // Inflated without a parent, so the row's root layout attributes are not applied from the
      // list.
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expiration, null);
    }
    GetCreditExpirationDatesRequest.Response.CreditDate creditDate = (GetCreditExpirationDatesRequest.Response.CreditDate)getItem(position);
    ((TextView)view.findViewById(R.id.code_text)).setText(creditDate.mCode);
    ((TextView)view.findViewById(R.id.credits_text)).setText(StringManager.formatString(StringManager.ID.credit_remaining, creditDate.mNumCredits + ""));
    // A date of 0 shows no expiry and hides the date text. Other rows make it visible again, since
    // views are recycled.
    if (creditDate.mDate == 0L)
    {
      ((TextView)view.findViewById(R.id.date_text)).setVisibility(View.GONE);
      return view;
    }
    ((TextView)view.findViewById(R.id.date_text)).setVisibility(View.VISIBLE);
    ((TextView)view.findViewById(R.id.date_text)).setText(StringManager.getString(StringManager.ID.expires) + " " + UiUtils.millisToString(creditDate.mDate));
    return view;
  }
  
  public void updateContent(ArrayList<GetCreditExpirationDatesRequest.Response.CreditDate> mCreditDates)
  {
    // A null list leaves the previous one in place, but the list is still told to redraw.
    if (mCreditDates != null) {
      this.mCreditDates = mCreditDates;
    }
    notifyDataSetChanged();
  }
}
