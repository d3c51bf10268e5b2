package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.ProductTrack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a child class of ApiDownloadRequest
 * DownloadParentProductRequest  used to list all tracks for the given movie
 */
public class DownloadParentProductRequest extends ApiDownloadRequest {

    /**
     * API request string
     */
    private static final String REQUEST_STRING = "DownloadParentProduct?apiKey=%s&session=%s" +
            "&code=%s&nonce=%s&quality=%s" +
            "&deviceModel=%s&softwareVersion=%s&streamType=2";

    /**
     * The movies request code
     */
    private final String mMovieRequestCode;

    /**
     * mQuality - the requested quality
     */
    private final String mQuality;

    /**
     * DownloadParentProductRequest - parameterized Constructor is used to initialize the context ,member variables
     * @param requestCode      resquest code
     * @param quality          quality
     *
     */
    public DownloadParentProductRequest(Context context, String requestCode,  String quality) {
        super(context);
        mMovieRequestCode = requestCode;
        mQuality = quality;
    }

    /*
     * Method to generate API request string
     */
    @Override
    public String generateHttpRequestUrl(String uniqueId) {
        // Argument order follows the template: apiKey, session, code, nonce, quality, deviceModel,
        // softwareVersion. streamType is fixed at 2 in the template itself, and code and quality
        // are inserted without URL encoding.
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING,DataManager.getApiKey(mContext),
        DataManager.getSession(mContext), mMovieRequestCode, uniqueId,mQuality,DataManager.getDeviceModel(),
                Build.VERSION.RELEASE);
        return BASE_URL+requestString;
    }

    /*
     * This method returns the Response of this request
     */
    @Override
    public ApiResponse getResponse() {
        // Response extends ApiDownloadResponse, so a reply without Nonce is marked failed before
        // any track is read.
        return new Response();
    }

    @Override
    public int getRequestType() {
        // This is the enum ordinal, so reordering ApiRequestCode changes it.
        return ServiceConstants.ApiRequestCode.DOWNLOAD_MOVIE.ordinal();
    }

    /**
     * Response extends the class ApiDownloadResponse
     * The response to Download Parent Product Request
     *
     */
    public static class Response extends ApiDownloadResponse implements Serializable {

        /**
         *
         *  Serialization version.
         */
        private static final long serialVersionUID = 640836969222711826L;

        /**
         * PRODUCT_TRACKS_KEY- To hold the  product tracks key
         */
        private static final String PRODUCT_TRACKS_KEY = "ProductTracks";

        /** MOVIE_URL_KEY- String to hold the movie url key.
         */
        private static final String MOVIE_URL_KEY = "Url";

        /** TOTAL_BYTES_KEY- String to hold the totalbytes key*/
        private static final String TOTAL_BYTES_KEY = "TotalBytes";

        /** LINK_EXPIRY_KEY- String to hold the linkexpiry key*/
        private static final String LINK_EXPIRY_KEY = "LinkExpiry";

        /** TRACK_QUALITY_KEY- String to hold the track quality key*/
        private static final String TRACK_QUALITY_KEY = "TrackQuality";

		/** LANGUAGE_KEY- String to hold the language key*/
        private static final String LANGUAGE_KEY = "Language";

        /** FILE_TYPE_KEY- String to hold the file type  key. */
        private static final String FILE_TYPE_KEY = "FileType";

        /**
         * mProductList- List of product tracks
         */
        public ArrayList<ProductTrack> mProductList;

        /**
         * mLinkExpiry - String to hold the LinkExpiry
         */
        public String mLinkExpiry;

        /**
         * Constructor used to initialize the member variables
         **/
        public Response(){
            // The list starts empty and is never null, so callers get an empty list when no tracks
            // are parsed.
            mProductList= new ArrayList<ProductTrack>();
        }

        /**
         * This is the custom response parsing the  movie list
         */
        @Override
        protected void parseApiResponse(JSONObject jsonObject) throws JSONException{
            JSONObject tempJsonObject;
            // Without ProductTracks the list stays empty and mLinkExpiry stays null, since the
            // expiry is read only inside this branch.
            JSONArray jsonArray=jsonObject.optJSONArray(PRODUCT_TRACKS_KEY);
            if(jsonArray!=null) {
                int count = jsonArray.length();
                mLinkExpiry = jsonObject.optString(LINK_EXPIRY_KEY, null);
                ProductTrack movie;
                for(int i=0; i<count; i++) {
                    movie = new ProductTrack();
                    // A non-object element throws here. Tracks added before it remain in the list,
                    // and parseString sets code -1.
                    tempJsonObject= jsonArray.getJSONObject(i);
                    // A missing FileType reads as 0, which passes the filter below.
                    movie.mFileType = tempJsonObject.optInt(FILE_TYPE_KEY);
                    // Tracks with file type 5, 3 or 9 are dropped, so list indices do not match
                    // array indices. For example, types 1, 5, 2 give a two-item list.
                    if (movie.mFileType != 5 && movie.mFileType != 3 && movie.mFileType != 9) {
                        // Missing keys default to an empty language, a null URL, 0 bytes and an
                        // empty quality.
                        movie.mLanguage = tempJsonObject.optString(LANGUAGE_KEY, "");
                        movie.mMovieUrl = tempJsonObject.optString(MOVIE_URL_KEY, null);
                        movie.mTotalBytes = tempJsonObject.optLong(TOTAL_BYTES_KEY);
                        movie.mTrackQuality = tempJsonObject.optString(TRACK_QUALITY_KEY, "");
                        mProductList.add(movie);
                    }
                }
            }
        }

    }

}
