/*
 * Resolves download details for a movie, bonus item or series episode at a chosen quality, either
 * from a cache or through two chained network requests. Each execute overload stores the context,
 * listeners, item and, for series, the episode index in fields. It then either reports cached
 * ProductDetails at once or queues a one-time code request with this object as its listener.
 * receivedResponse turns a successful code response into a parent-product request, then turns the
 * product response into ProductDetails, which it caches and hands to the finish listener. Because
 * the pending responses read these fields, a second execute before the chain finishes overwrites
 * the state they use.
 */
package com.belritro.privilegeplus.retrieval;

import android.content.Context;

import com.belritro.privilegeplus.ProductDetails;
import com.belritro.privilegeplus.fragments.listeners.DownloadInfoListener;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.DownloadParentProductRequest;
import com.belritro.privilegeplus.network.requests.GetOneTimeDownloadCodePlusRequest;

import java.io.Serializable;
import java.util.ArrayList;

public class RetrieveDownloadInfo implements NetworkResponseListener, Serializable
{
    private static final long serialVersionUID = -5776599181510461811L;

    private Context mContext;
    private DownloadInfoListener mFinishListener;
    private BaseItem mItem;
    private NetworkResponseListener mResponseListener;
    /**
     * Stays -1 for movie and bonus lookups; receivedResponse passes it to onSuccess and, for
     * series, uses it to find the episode number for the cache key.
     */
    private int mEpisodeIndex = -1;
    /**
     * Track quality string, "240", "480" or "720", chosen in execute and sent with the
     * parent-product request that follows the code response.
     */
    private String mQuality;

    public void execute(Context context, MovieItem item, DownloadInfoListener listener, NetworkResponseListener responseListener)
    {
        mItem = item;
        mContext = context;
        mFinishListener = listener;
        mResponseListener = responseListener;

        // A cached entry is reused only if it holds the video for the item's current quality (1
        // low, 2 standard, 3 high). Every parsed quality is cached, so asking for 720 after 480
        // can still hit if the earlier response included a 720 track.
        ProductDetails pd = DataManager.getCacheDownloadInfo(mContext, item.mMovieId);
        if(pd != null)
        {
            if(item.mCurrentQuality == 1 && pd.mLowVideo != null)
            {
                // With no finish listener the return is skipped, so the method falls through and
                // still queues a network request even though the cache matched.
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, -1);
                    return;
                }
            }
            else if(item.mCurrentQuality == 2 && pd.mStandardVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, -1);
                    return;
                }
            }
            else if(item.mCurrentQuality == 3 && pd.mHighVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, -1);
                    return;
                }
            }
        }

        // Maps quality to a track string and a request value: 1 gives "240" and 1, 3 gives "720"
        // and 2, and any other value, including 2, gives "480" and 1. So 1 is sent for both low
        // and standard, and 2 only for high.
        mQuality = "480";
        int i = 1;
        if(item.mCurrentQuality == 1)
        {
            mQuality = "240";
        }
        else if(item.mCurrentQuality == 3)
        {
            mQuality = "720";
            i = 2;
        }

        ApiRequest request = new GetOneTimeDownloadCodePlusRequest(mContext, mItem.mMovieId, i);
        // Routing the response back here lets receivedResponse chain the second request with the
        // fields set above.
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    /**
     * Same flow as the movie overload; storing the BonusItem in mItem is what later lets
     * receivedResponse check its content type for VR.
     */
    public void execute(Context context, BonusItem item, DownloadInfoListener listener, NetworkResponseListener responseListener)
    {
        mItem = item;
        mContext = context;
        mFinishListener = listener;
        mResponseListener = responseListener;

        ProductDetails pd = DataManager.getCacheDownloadInfo(mContext, item.mMovieId);
        if(pd != null)
        {
            if(item.mCurrentQuality == 1 && pd.mLowVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, -1);
                    return;
                }
            }
            else if(item.mCurrentQuality == 2 && pd.mStandardVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, -1);
                    return;
                }
            }
            else if(item.mCurrentQuality == 3 && pd.mHighVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, -1);
                    return;
                }
            }
        }

        mQuality = "480";
        int i = 1;
        if(item.mCurrentQuality == 1)
        {
            mQuality = "240";
        }
        else if(item.mCurrentQuality == 3)
        {
            mQuality = "720";
            i = 2;
        }

        ApiRequest request = new GetOneTimeDownloadCodePlusRequest(mContext, mItem.mMovieId, i);
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);

    }

    public void execute(Context context, SeriesItem item, int episodeIndex, DownloadInfoListener listener, NetworkResponseListener responseListener)
    {
        mItem = item;
        mEpisodeIndex = episodeIndex;
        mContext = context;
        mFinishListener = listener;
        mResponseListener = responseListener;

        // episodeIndex must be a valid index into mEpisodes or get throws before anything is
        // queued. The cache is keyed by movie id plus episode number, not by index.
        ProductDetails pd = DataManager.getCacheDownloadInfo(mContext, item.mMovieId, ((SeriesItem)mItem).mEpisodes.get(mEpisodeIndex).mEpisodeNum);
        if(pd != null)
        {
            if(item.mEpisodes.get(episodeIndex).mCurrentQuality == 1 && pd.mLowVideo != null)
            {
                if(mFinishListener != null)
                {
                    // Series hits report the episode index instead of -1, so the listener can tell
                    // which episode the details belong to.
                    mFinishListener.onSuccess(pd, episodeIndex);
                    return;
                }
            }
            else if(item.mEpisodes.get(episodeIndex).mCurrentQuality == 2 && pd.mStandardVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, episodeIndex);
                    return;
                }
            }
            else if(item.mEpisodes.get(episodeIndex).mCurrentQuality == 3 && pd.mHighVideo != null)
            {
                if(mFinishListener != null)
                {
                    mFinishListener.onSuccess(pd, episodeIndex);
                    return;
                }
            }
        }

        mQuality = "480";
        int i = 1;
        if(item.mEpisodes.get(episodeIndex).mCurrentQuality == 1)
        {
            mQuality = "240";
        }
        else if(item.mEpisodes.get(episodeIndex).mCurrentQuality == 3)
        {
            mQuality = "720";
            i = 2;
        }

        // The episode number, not the index, is added so the server returns the code for that one
        // episode.
        ApiRequest request = new GetOneTimeDownloadCodePlusRequest(mContext, mItem.mMovieId, i, item.mEpisodes.get(episodeIndex).mEpisodeNum);
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex) {
        if(mResponseListener != null)
        {
            mResponseListener.failedWithException(request, ex);
        }
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
        // Response codes from 10000 through 19999 inclusive count as success. Any other code, for
        // either request, goes to mResponseListener instead.
        if(10000 <= response.mResponseCode && response.mResponseCode <= 19999)
        {
            if(request instanceof GetOneTimeDownloadCodePlusRequest)
            {
                // Combines the request code from the first response with the quality chosen in
                // execute. The response to this request re-enters this same method and is caught
                // by the next branch.
                ApiRequest r = new DownloadParentProductRequest(mContext, ((GetOneTimeDownloadCodePlusRequest.Response)response).mRequestCode, mQuality);
                r.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(r);
            }
            else if(request instanceof DownloadParentProductRequest)
            {
                ArrayList<ProductTrack> pdl = ((DownloadParentProductRequest.Response)response).mProductList;
                ProductDetails pd = new ProductDetails();

                // Check to see if this is VR Content. If it is, every video file should be a VR Video.
                boolean isVrContent = false;
                // Only a BonusItem with content type 6 or 7 is treated as VR; movies and series
                // always take the regular branch below.
                if(mItem instanceof BonusItem)
                {
                    BonusItem bonusItem = (BonusItem)mItem;
                    if(bonusItem.getContentType() == 6 || bonusItem.getContentType() == 7)
                    {
                        isVrContent = true;
                        pd.mVrVideos = new ArrayList<>();
                    }
                }

                if(isVrContent)
                {
                    for(int i = 0; i < pdl.size(); i++)
                    {
                        ProductTrack t = pdl.get(i);
                        // In the VR branch, file types 1 and 10 become VR videos and type 4
                        // becomes subtitles. Other types are dropped, and the low, standard and
                        // high fields stay unset.
                        if(t.mFileType == 1 || t.mFileType == 10)
                        {
                            pd.mVrVideos.add(t);
                        }
                        else if(t.mFileType == 4)
                        {
                            pd.mSubtitles.add(t);
                        }
                    }

                    // Picks the first VR video whose language equals the item's current audio
                    // language. If none matches, mVideo keeps whatever the new ProductDetails
                    // started with.
                    for(int i = 0; i < pd.mVrVideos.size(); i++)
                    {
                        if(pd.mVrVideos.get(i).mLanguage.equals(mItem.mCurrentAudioLanguage))
                        {
                            pd.mVideo = pd.mVrVideos.get(i);
                            break;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < pdl.size(); i++)
                    {
                        ProductTrack t = pdl.get(i);
                        // Video tracks are sorted by quality string; a later track with the same
                        // quality replaces an earlier one, and quality strings other than the
                        // three listed are ignored.
                        if (t.mFileType == 1)
                        {
                            switch (t.mTrackQuality)
                            {
                                case "240":
                                {
                                    pd.mLowVideo = t;
                                    break;
                                }
                                case "480":
                                {
                                    pd.mStandardVideo = t;
                                    break;
                                }
                                case "720":
                                {
                                    pd.mHighVideo = t;
                                    break;
                                }
                            }
                        }
                        else if (t.mFileType == 2)
                        {
                            pd.mAudio.add(t);
                        }
                        else if (t.mFileType == 7)
                        {
                            // Only the last type 7 track is kept. The same holds for the DASH
                            // manifest, which takes either type 11 or type 23.
                            pd.mTrack = t;
                        }
                        else if (t.mFileType == 8)
                        {
                            pd.mForcedSubtitles.add(t);
                        }
                        else if (t.mFileType == 4)
                        {
                            pd.mSubtitles.add(t);
                        }
                        else if (t.mFileType == 11 || t.mFileType == 23)
                        {
                            pd.mDashManifest = t;
                        }
                    }

                    // mVideo is set to the 480 track whatever quality was requested, and it is
                    // null when the response had no 480 track.
                    pd.mVideo = pd.mStandardVideo;
                }

                // The link expiry is stored before caching, so a later cache hit in execute
                // returns details that still carry it.
                pd.mExpireDate = ((DownloadParentProductRequest.Response)response).mLinkExpiry;
                if(mItem instanceof SeriesItem)
                {
                    // Series details are cached under movie id plus episode number, the same key
                    // the series execute uses for its lookup.
                    DataManager.cacheDownloadInfo(mContext, pd, mItem.mMovieId, ((SeriesItem)mItem).mEpisodes.get(mEpisodeIndex).mEpisodeNum);
                }
                else
                {
                    DataManager.cacheDownloadInfo(mContext, pd, mItem.mMovieId);
                }
                if(mFinishListener != null)
                {
                    // The second argument is -1 for movie and bonus lookups and the episode index
                    // for series, matching what the cache-hit path reports.
                    mFinishListener.onSuccess(pd, mEpisodeIndex);
                }
            }
        }
        else
        {
            if(mResponseListener != null)
            {
                mResponseListener.receivedResponse(request, response);
            }
        }
    }
}
