/*
 * Asks the service whether a voucher code is valid and unpacks the answer into a serializable
 * Response. The constructor captures the code and, when a TelephonyManager is available, the
 * device ID. generateHttpRequestUrl sends both with the API key and device model. parseResponse
 * decides validity locally from the characters of the Response string, and only for a valid
 * voucher copies access level, upgrade flag and credit count from VoucherDetail.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateVoucherRequest extends ApiRequest
{
    private static final String REQUEST_STRING = "ValidateVoucher?apiKey=%s&voucherCode=%s&deviceModel=%s&imei=%s";


    private final String mVoucherCode;
    private final String mImei;


    public ValidateVoucherRequest(Context context, String voucherCode)
    {
        super(context);

        mVoucherCode = voucherCode;

        // getSystemService can return null; mImei then stays null, and String.format writes it as
        // the text null in the imei parameter.
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            mImei = manager.getDeviceId();
        }
        else
        {
            mImei = null;
        }
    }


    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String requestUrl = "https://api.streaming-platform.example/PrivilegeService.svc/";
        requestUrl += String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), mVoucherCode,
                DataManager.getDeviceModel(), mImei);

        return requestUrl;
    }

    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.VALIDATE_VOUCHER.ordinal();
    }

    @Override
    public ApiRequest.ApiResponse getResponse()
    {
        return new Response();
    }

    public static class Response extends ApiResponse implements Serializable
    {
        /**
         * A fixed serialVersionUID keeps serialized Response objects compatible with this class as
         * long as the value is unchanged.
         */
        private static final long serialVersionUID = 1213875105604688705L;

        private static final String ERROR_CODE_KEY = "ErrorCode";
        private static final String RESPONSE_KEY = "Response";

        private static final String VOUCHER_DETAIL_KEY = "VoucherDetail";
        private static final String ACCESS_LEVEL_KEY = "AccessLevel";
        private static final String ACCOUNT_UPGRADE_KEY = "AccountUpgrade";
        private static final String NUM_CREDITS_KEY = "NumberOfCredits";

        public int mErrorCode;
        public boolean mIsValid;

        public int mAccessLevel;
        public boolean mAccountUpgrade;
        public int mNumCredits;


        public Response()
        {

        }

        @Override
        protected String parseResponse(JSONObject json) throws JSONException
        {
            // optInt gives 0 when ErrorCode is missing, so an absent code reads the same as 0.
            mErrorCode = json.optInt(ERROR_CODE_KEY);

            /* check the voucher is valid */
            String response = json.optString(RESPONSE_KEY);
            // Dashes are dropped so that only the remaining characters count toward the sum.
            response = response.replace("-", "");

            int sum = 0;

            for (int i=0; i<response.length(); i++)
            {
                char c = response.charAt(i);

                // Digits 0 to 9 add their own value. Any other character makes parseInt throw, and
                // the switch then adds 10 to 15 for lowercase a to f; any other character adds
                // nothing, so uppercase letters add nothing. For example "1a-2" becomes "1a2" and
                // sums to 1 + 10 + 2 = 13.
                try
                {
                    sum += Integer.parseInt("" + c);
                }
                catch(Exception e)
                {
                    switch(c)
                    {
                        case 'a':
                            sum += 10;
                            break;
                        case 'b':
                            sum += 11;
                            break;
                        case 'c':
                            sum += 12;
                            break;
                        case 'd':
                            sum += 13;
                            break;
                        case 'e':
                            sum += 14;
                            break;
                        case 'f':
                            sum += 15;
                            break;
                    }
                }
            }

            // An even sum marks the voucher valid; the 13 from the example above is odd, so that
            // voucher is invalid and its details are not read.
            if ((sum % 2) == 0)
            {
                mIsValid = true;
            }
            else
            {
                mIsValid = false;
            }

            if (mIsValid == true)
            {
                // For a valid voucher the reply must contain a VoucherDetail object, because
                // optJSONObject yields null otherwise and its fields are read directly.
                JSONObject voucherDetails = json.optJSONObject(VOUCHER_DETAIL_KEY);
                mAccessLevel = voucherDetails.optInt(ACCESS_LEVEL_KEY);
                mAccountUpgrade = voucherDetails.optBoolean(ACCOUNT_UPGRADE_KEY);
                mNumCredits = voucherDetails.optInt(NUM_CREDITS_KEY);
            }

            return null;
        }
    }
}
