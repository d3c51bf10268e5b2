/*
 * Builds the GET URL that reports a title's download state to the service and pairs it with a
 * response that reads nothing back. The constructor stores the title id, state code and quality.
 * generateHttpRequestUrl later fills them into REQUEST_STRING along with the API key, session,
 * device model and Android release. getRequestType tags the call as REPORT_DOWNLOAD_STATE.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDownloadStateRequest extends ApiRequest
{
    private static final String REQUEST_STRING = "UpdateDownloadState?apiKey=%s&session=%s&parentProductId=%s&quality=%s&downloadState=%s&deviceModel=%s&softwareVersion=%s";

    /**
     * These are the codes a caller passes as downloadState; they are sent as plain numbers, so
     * DOWNLOAD_PAUSED appears in the URL as downloadState=4.
     */
    public static final int DOWNLOAD_PENDING = 1;
    public static final int DOWNLOAD_STARTED = 2;
    public static final int DOWNLOAD_CANCELLED = 3;
    public static final int DOWNLOAD_PAUSED = 4;
    public static final int DOWNLOAD_FINISHED = 5;


    public int mMovieId;
    public int mDownloadState;
    public String mQuality;


    public UpdateDownloadStateRequest(Context context, int movieId, int downloadState, String quality)
    {
        super(context);

        mMovieId = movieId;
        mDownloadState = downloadState;
        mQuality = quality;

    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String requestUrl = "https://api.streaming-platform.example/PrivilegeService.svc/";
        // The %s slots take the arguments in order, so mMovieId fills parentProductId and
        // mDownloadState fills downloadState; the int values are written as decimal text.
        requestUrl += String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getApiKey(mContext), DataManager.getSession(mContext), mMovieId, mQuality, mDownloadState,
                DataManager.getDeviceModel(), Build.VERSION.RELEASE);

        return requestUrl;
    }

    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.REPORT_DOWNLOAD_STATE.ordinal();
    }

    @Override
    public ApiRequest.ApiResponse getResponse()
    {
        return new Response();
    }

    public static class Response extends ApiResponse
    {
        private static final String NOUNCE_KEY = "Nonce";
        @Override
        protected String parseResponse(JSONObject json) throws JSONException
        {
            // The reply's JSON is not read and no fields are set.
            return null;
        }
    }
}
