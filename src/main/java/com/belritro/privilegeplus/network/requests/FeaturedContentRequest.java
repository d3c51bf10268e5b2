package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.FeatureItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets featured content catalog
 */
public class FeaturedContentRequest extends ApiDownloadRequest {

     /**
     * API request string
     */
    private static final String REQUEST_STRING = "GetFeaturedContent?apiKey=%s&session=%s" +
             "&appLanguage=%s&deviceModel=%s&softwareVersion=%s";

    /**
     * App language
     */
    private final String mAppLang;

    /**
     * Instantiates a new FeaturedContentRequest instance.
     *
     * @param context the context instance
     */
    public FeaturedContentRequest(Context context, String language){
        super(context);
        mAppLang = language;
    }
    
    @Override
    public String generateHttpRequestUrl(String uniqueId) {
        // The template has no nonce. The order is apiKey, session, language, deviceModel,
        // softwareVersion, and the language is not URL-encoded.
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING,DataManager.getApiKey(mContext),
                DataManager.getSession(mContext), mAppLang, DataManager.getDeviceModel(),
                Build.VERSION.RELEASE);
        
        return BASE_URL + requestString;
    }


    @Override
    public ApiResponse getResponse() {
        // Inside this class the simple name resolves to the nested ApiDownloadResponse below, not
        // the one from ApiDownloadRequest, so no Nonce is required.
        return new ApiDownloadResponse();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.FEATURED_CONTENT.ordinal();
    }

    /**
     * The Response class to be used
     */
    public static class ApiDownloadResponse extends ApiResponse{


        /**
         * FEATURE_LIST_KEY - featureList key
         */
        private static final String FEATURE_LIST_KEY = "FeatureList";

        /**
         * THEME_ID_KEY -theme id key
         */
        private static final String THEME_ID_KEY = "ThemeId";

        /**
         * FEATURE_ID_KEY -feature id key
         */
        private static final String FEATURE_ID_KEY = "FeatureId";

        /**
         *DISPLAY_TYPE_KEY - display type key
         */
        private static final String DISPLAY_TYPE_KEY = "DisplayType";

        /**
         *ORDER_KEY - order key
         */
        private static final String ORDER_KEY = "Order";

        /**
         *FEATURE_IMAGE_URL_KEY - feature image url key
         */
        private static final String FEATURE_IMAGE_URL_KEY = "FeatureImageUrl";

        /**
         * External url key
         */
        private static final String EXTERNAL_URL_KEY = "ExternalUrl";

        /**
         * Virtual Reality content flag
         */
        private static final String VR_CONTENT_KEY = "IsVRContent";

        /**
         * ParentProductId content key
         */
        private static final String PRODUCT_ID_KEY = "ParentProductId";

        /**
         * mFeatureList of FeatureItem.
         */
        public ArrayList<FeatureItem> mFeatureList;


        /**
         * Constructor
         */
        public ApiDownloadResponse() {
            // The list starts empty and is never null.
            mFeatureList = new ArrayList<>();
        }


        /**
         * Being final, this parsing cannot be changed by subclasses. The returned null does not
         * affect the nonce that parseString returns.
         */
        @Override
        protected final String parseResponse(JSONObject responseJson) throws JSONException{

            JSONObject jsonObject ;
            //get the featured list array from the json response.
            JSONArray jsonArray = responseJson.optJSONArray(FEATURE_LIST_KEY);
            // Without FeatureList the list stays empty.
            if (jsonArray == null) {
                return null;
            }
            //iterate the array.
            for(int i=0;i<jsonArray.length();i++){
                // get the JSON object inside the array
                jsonObject = jsonArray.getJSONObject(i);

                //create new instance of FeatureItem and add it to ArrayList
                FeatureItem featureItem = new FeatureItem();
                // A missing FeatureId or Order reads as 0. List order follows the array, not the
                // Order value.
                featureItem.mFeatureId = jsonObject.optLong(FEATURE_ID_KEY);
                featureItem.mOrder    = jsonObject.optInt(ORDER_KEY);
                // A missing image URL gives "" while a missing external URL gives null, so callers
                // must test them differently.
                featureItem.mFeatureImageUrl = jsonObject.optString(FEATURE_IMAGE_URL_KEY);
                featureItem.mExternalUrl = jsonObject.optString(EXTERNAL_URL_KEY, null);
                // -1 marks a missing theme or parent product. Display type defaults to 1 and VR to
                // false.
                featureItem.mThemeId=jsonObject.optLong(THEME_ID_KEY,-1);
                featureItem.mParentProductId  =jsonObject.optInt(PRODUCT_ID_KEY,-1);
                featureItem.mDisplayType = jsonObject.optInt(DISPLAY_TYPE_KEY,1);
                featureItem.mIsVrContent = jsonObject.optBoolean(VR_CONTENT_KEY,false);
                mFeatureList.add(featureItem);

            }
            return null;
        }

    }


}
