/*
 * Prefetches thumbnails for a list of catalogue items on a background thread and also acts as a
 * listener that stores movie metadata replies. start hands ImageLoader each item's main packshot
 * URL, plus a bonus item's promo packshot URL, each keyed by a product id. receivedResponse caches
 * a MovieMetadataRequest reply under its movie id while an activity is held. Failures are only
 * logged.
 */
package com.belritro.privilegeplus.retrieval;

import android.app.Activity;
import android.util.Log;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.MovieMetadataRequest;

import java.util.List;

public class MovieDetailsRetrievalThread implements NetworkResponseListener
{
    private List<BaseItem> mMoviesList;
    private Activity mActivity;
    private Thread mRetrievalThread;


    public MovieDetailsRetrievalThread(List<BaseItem> movieListToRetrieve, Activity activity)
    {
        mMoviesList = movieListToRetrieve;
        mActivity = activity;
    }


    public void start()
    {
        // A null or empty list starts no thread, and mRetrievalThread stays null.
        if ((mMoviesList == null) || (mMoviesList.size() == 0))
        {
            return;
        }

        mRetrievalThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BaseItem movie;
                for (int i=0; i<mMoviesList.size(); i++)
                {
                    movie = mMoviesList.get(i);

                    // The image is keyed by mMovieId, so every item in the list must carry a
                    // non-null mMainPackshot.
                    ImageLoader.queueImageRequest(mActivity, null, null, 0, movie.mMainPackshot.mThumbnailUrl, movie.mMovieId);

                    if ((movie instanceof BonusItem) && (((BonusItem)movie).mPromoPackshot != null))
                    {
                        BonusItem bonus = (BonusItem)movie;
                        // The promo image is keyed by the bonus item's mLinkedParentProductId
                        // rather than its own mMovieId.
                        ImageLoader.queueImageRequest(mActivity, null, null, 0, bonus.mPromoPackshot.mThumbnailUrl, bonus.mLinkedParentProductId);
                    }
                }
            }
        });

        mRetrievalThread.start();
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex)
    {
        Log.e("MovieRetrievalThread", "failed with exception");
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        // The cast assumes every reply delivered here is a MovieMetadataRequest.Response; any
        // other type would throw ClassCastException.
        MovieMetadataRequest.Response movieResponse = (MovieMetadataRequest.Response)response;

        if (mActivity != null)
        {
            DataManager.cacheMetaData(mActivity, movieResponse, movieResponse.mMovieId);
        }
    }
}
