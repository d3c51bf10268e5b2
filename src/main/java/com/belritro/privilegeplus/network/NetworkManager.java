/*
 * Runs API requests one at a time on a single background thread fed from a shared,
 * priority-ordered list. queueNetworkRequest inserts a request and starts the worker when none is
 * running; the worker drains the list and clears its thread reference once it is empty.
 * makeRequest builds the URL with the stored nonce, reads the possibly gzipped body, has the
 * request's response object parse it, saves any new nonce it returns, renews an expired session
 * for download requests and reports to the request's listener.
 */
package com.belritro.privilegeplus.network;

import android.content.Context;
import android.util.Log;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.requests.ApiDownloadRequest;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.RenewSessionRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class NetworkManager {
    /**
     * Read buffer of 1 MiB, allocated anew on every call to makeRequest.
     */
    private static final int STREAM_BUFFER_SIZE = 1048576;

    private static NetworkManager sNetworkManager;

    /**
     * Also serves as the lock for mRequestThread, so starting and stopping the worker stay
     * consistent with queue changes.
     */
    private final ArrayList<ApiRequest> mRequestQueue = new ArrayList<ApiRequest>();
    private Thread mRequestThread;
    /**
     * True only while an expired-session download is being retried, so an expiry reply to the
     * retry does not start another renewal.
     */
    private boolean mRetryingSession;

    private NetworkManager() {
    }

    public void closeNetworkManager() {
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
        }
    }

    public static NetworkManager getInstance() {
        if (sNetworkManager == null) {
            sNetworkManager = new NetworkManager();
        }

        return sNetworkManager;
    }


    /**
     * Clearing mRequestThread under the same lock queueNetworkRequest uses means a request added
     * after the final empty check starts a new worker rather than waiting forever.
     */
    Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            ApiRequest req = null;
            while (true) {
                synchronized (mRequestQueue) {
                    if (mRequestQueue.size() == 0) {
                        mRequestThread = null;
                        return;
                    }
                    req = mRequestQueue.remove(0);
                }
                if (req == null) {
                    continue;
                } else {
                    makeRequest(req);
                }
            }
        }
    };

    public void queueNetworkRequest(ApiRequest request) {
        synchronized (mRequestQueue) {
            // Priority 0 goes to the end; any other priority goes just before the first priority-0
            // entry, so behind earlier nonzero ones. Example: [A(1), B(0), C(0)] plus D(2) becomes
            // [A, D, B, C]; nonzero values are not compared with each other.
            if(request.mPriority == 0 || mRequestQueue.size() == 0) {
                mRequestQueue.add(request);
            }else{
                boolean isFound = false;
                for(int i = 0; i < mRequestQueue.size(); i++) {
                    ApiRequest curReq = mRequestQueue.get(i);
                    if(curReq.mPriority == 0) {
                        mRequestQueue.add(i, request);
                        isFound = true;
                        break;
                    }
                }
                if(!isFound) {
                    mRequestQueue.add(request);
                }
            }

            if (mRequestThread == null) {
                mRequestThread = new Thread(requestRunnable);
                mRequestThread.start();
            }
        }
    }

    /**
     * Without a context there is no stored nonce, so an empty one is used.
     */
    private String getNounce(Context context){
        if(context == null){
            return "";
        }
        return DataManager.getNonce(context);
    }

    private void setNounce(String nounce, Context context){
        if(context == null){
            return;
        }
        DataManager.setNonce(context, nounce);
    }

    private ApiRequest.ApiResponse makeRequest(ApiRequest request) {

        try {

            String urlString = request.generateHttpRequestUrl(getNounce(request.getContext()));
            // The system property privilegeplus.server, when set, replaces everything before the
            // method name, sending every call to that server (e.g. "http://127.0.0.1:8089/").
            String server = System.getProperty("privilegeplus.server");
            if (server != null) {
                urlString = server + urlString.substring(urlString.lastIndexOf('/', urlString.indexOf('?')) + 1);
            }
            Logger.protectedLog("ET", urlString);

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Accept-Encoding", "gzip");
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);

            conn.connect();

            InputStream stream = null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                String myEncoding = conn.getContentEncoding();
                // Only an exact "gzip" encoding is decompressed; any other value is read as is.
                if (myEncoding != null && myEncoding.equals("gzip")) {
                    stream = new GZIPInputStream(new BufferedInputStream(conn.getInputStream()));
                } else {
                    stream = new BufferedInputStream(conn.getInputStream());
                }

                int bRead = -1;
                byte[] bytes = new byte[STREAM_BUFFER_SIZE];
                while ((bRead = stream.read(bytes)) != -1) {
                    output.write(bytes, 0, bRead);
                }
                output.flush();
            } finally {
                if (stream != null) {
                    stream.close();
                }
                conn.disconnect();
            }
            // Decodes the body with the platform default charset.
            String rawStringData = new String(output.toByteArray());
            output.close();
            ApiRequest.ApiResponse response = request.getResponse();
            String newNonce = response.parseString(rawStringData);

            // A missing, empty or literal "null" nonce leaves the stored one unchanged.
            if (newNonce != null && newNonce.length() > 0 && !newNonce.equals("null")) {
                setNounce(newNonce, request.getContext());
            }

            // Code 40011 on a download request renews the session, saves the new session ID and
            // retries the same request once; the listener hears only the retry's outcome. If the
            // renewal yields no session ID, the listener hears the original response. Renewal
            // requests are excluded, so a renewal never triggers another renewal.
            if(response.mResponseCode == 40011 && !mRetryingSession && request instanceof ApiDownloadRequest && !(request instanceof RenewSessionRequest)){
                Log.e("Network Manager", "SESSION EXPIRED for ApiDownloadRequest");
                ApiDownloadRequest downloadRequest = (ApiDownloadRequest)request;
                RenewSessionRequest renewSessionRequest = new RenewSessionRequest(request.getContext());
                RenewSessionRequest.Response renewSessionResponse = (RenewSessionRequest.Response)makeRequest(renewSessionRequest);
                if (renewSessionResponse.mSessionId != null) {
                    DataManager.setSession(request.getContext(), renewSessionResponse.mSessionId);
                    mRetryingSession = true;
                    try {
                        return makeRequest(downloadRequest);
                    } finally {
                        mRetryingSession = false;
                    }
                }
            }

            // The listener runs on the thread that called makeRequest, usually the queue worker,
            // not the UI thread.
            if (request.mResponseListener != null) {
                request.mResponseListener.receivedResponse(request, response);
            }
            return response;

        } catch (Exception e) {
            // Failures go to the listener and a fresh response with code -1 is returned instead of
            // the parsed one.
            e.printStackTrace();
            if (request != null && request.mResponseListener != null)
                request.mResponseListener.failedWithException(request, e);
        }

        ApiRequest.ApiResponse response = new ApiRequest.ApiResponse();
        response.mResponseCode = -1;

        return response;
    }

}
