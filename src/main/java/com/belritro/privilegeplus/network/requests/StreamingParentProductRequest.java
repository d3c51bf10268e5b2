/*
 * Requests playback or download links for one parent product, optionally for a single episode. The
 * four constructors differ only in the episode, which defaults to -1, and the stream type, which
 * defaults to 2 or becomes 1 when isDownload is true. generateHttpRequestUrl picks the template
 * with or without the episode parameter and always asks for quality 480. Response collects the
 * link expiry, the movie id and one ProductTrack per returned track.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.ProductTrack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingParentProductRequest extends ApiDownloadRequest {
    
    
    /**
     * Both templates put nonce before parentProductId and streamType last, and the argument lists
     * in generateHttpRequestUrl follow that order.
     */
    private static final String REQUEST_STRING = "StreamParentProduct?apiKey=%s&session=%s&nonce=%s&parentProductId=%s&quality=%s&episode=%s&deviceModel=%s&softwareVersion=%s&streamType=%s";

    private static final String NO_EPISODE_REQUEST_STRING = "StreamParentProduct?apiKey=%s&session=%s&nonce=%s&parentProductId=%s&quality=%s&deviceModel=%s&softwareVersion=%s&streamType=%s";
    
    private final int mMovieId;

    /**
     * -1 means no episode and drops the episode parameter from the URL. Any other value is sent,
     * including 0.
     */
    public final int mEpisode;
    
    // 1 = download, 2 = stream
    private final int mStreamType;


    /**
     * Without an episode or an isDownload flag, the request is a stream (type 2) for the whole
     * product.
     */
    public StreamingParentProductRequest(Context context, int movieId) {
        super(context);
        this.mMovieId   =   movieId;
        this.mEpisode   = -1;
        this.mStreamType=   2;
    }
    
    public StreamingParentProductRequest(Context context, int movieId, int episode) {
        super(context);
        this.mMovieId   =   movieId;
        this.mEpisode= episode;
        this.mStreamType=   2;
    }

    /**
     * isDownload set to true gives stream type 1, and false gives type 2.
     */
    public StreamingParentProductRequest(Context context, int movieId, boolean isDownload) {
        super(context);
        this.mMovieId   			=   movieId;
        this.mEpisode = -1;
        this.mStreamType			=   isDownload ? 1 : 2;
    }
    
    public StreamingParentProductRequest(Context context, int movieId, int episode, boolean isDownload) {
        super(context);
        this.mMovieId   			=   movieId;
        this.mEpisode = episode;
        this.mStreamType			=   isDownload ? 1 : 2;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
		StringBuilder urlBuilder = new StringBuilder("https://api.filmstore.example/PrivilegeService.svc/");
		// For example, movieId 42, episode 3 and isDownload true produce
		// "...parentProductId=42&quality=480&episode=3&deviceModel=...&streamType=1".
		if (mEpisode == -1){
			String request = String.format(Locale.ENGLISH, NO_EPISODE_REQUEST_STRING, DataManager.getApiKey(mContext), 
					DataManager.getSession(mContext), nonce, mMovieId+"", "480", 
					DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, mStreamType);
			urlBuilder.append(request);
		}
		else{
			String request = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
					DataManager.getSession(mContext), nonce, mMovieId+"", "480",mEpisode, 
					DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, mStreamType);
			urlBuilder.append(request);
		}
		return urlBuilder.toString();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.STREAM_MOVIE.ordinal();
    }
    
    public static class Response extends ApiDownloadResponse implements Serializable {
        
        /**
         * A fixed serialVersionUID keeps serialized Response objects readable as long as the value
         * is not changed.
         */
        private static final long serialVersionUID = -6349120756475207480L;
        
        public String mExpiryDate;
        public int mMovieId;
        /**
         * The list is created once per instance, and parsing appends to it.
         */
        public ArrayList<ProductTrack> mTracks = new ArrayList<ProductTrack>();
        
        private static final String LINK_EXPIRY_KEY     =   "LinkExpiry";
        private static final String MOVIE_ID_KEY        =   "MovieId";
        private static final String PRODUCT_TRACKS_KEY  =    "ProductTracks";
        
        private static final  String FILE_TYPE_KEY      =    "FileType";
        private static final  String TOTAL_BYTES_KEY    =    "TotalBytes";
        private static final  String URL_KEY            =    "Url";
        private static final  String LANGUAGE_KEY		=	 "Language";

        
        /**
         * ProductTracks is mandatory, and getJSONArray throws if it is missing or not an array.
         * LinkExpiry falls back to the empty string and MovieId to 0.
         */
        @Override
        protected void parseApiResponse(JSONObject jsonObject) throws JSONException {
            
            this.mExpiryDate    =   jsonObject.optString(LINK_EXPIRY_KEY);
            this.mMovieId       =   jsonObject.optInt(MOVIE_ID_KEY);
            
            // Get the product tracks:
            final JSONArray tracksArray =   jsonObject.getJSONArray(PRODUCT_TRACKS_KEY);
            final int numTracks         =   tracksArray.length();
            
            
            for (int i=0; i<numTracks; i++){
                final JSONObject track  =   tracksArray.getJSONObject(i);
                final ProductTrack mTrack   =   new ProductTrack();
                // Missing track fields default to 0 for the numbers and to the empty string for
                // the URL and the language.
                mTrack.mFileType    =   track.optInt(FILE_TYPE_KEY);
                mTrack.mTotalBytes  =   track.optInt(TOTAL_BYTES_KEY);
                mTrack.mMovieUrl    =   track.optString(URL_KEY);
                mTrack.mLanguage	=	track.optString(LANGUAGE_KEY);
                mTracks.add(mTrack);
            }
        }
    }
}
