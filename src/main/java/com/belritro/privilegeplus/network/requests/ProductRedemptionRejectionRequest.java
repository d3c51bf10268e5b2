/*
 * Sends the catalog service a redemption rejection for the forced item whose long id was given to
 * the constructor. The URL includes the api key, the caller's nonce, the stored session and device
 * details.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

public class ProductRedemptionRejectionRequest extends ApiDownloadRequest
{
	private static final String REQUEST_STRING        = "ProductRedemptionRejection?apiKey=%s&nonce=%s&session=%s&&forcedId=%s&deviceModel=%s&softwareVersion=%s";

	private long mForcedId;

	public ProductRedemptionRejectionRequest(final Context context, final long forcedId)
	{
		super(context);

		mForcedId = forcedId;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce)
	{
		// Arguments follow the template's order: key, nonce, session, forcedId, model and OS
		// release. The long id prints as decimal text through %s.
		return "https://api.catalog.example/CatalogService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), nonce, DataManager.getSession(mContext),
				mForcedId, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE);
	}

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.PRODUCT_REDEMPTION_ACCEPTANCE.ordinal();
	}

}
