/*
 * Starts the offline download of a title or of one series episode, in three asynchronous steps.
 * The constructor queues a streaming-product request. receivedResponse takes the DASH manifest
 * track, stores it on the item or episode and prepares a DownloadHelper. onPrepared then picks the
 * video track matching the item's quality and the wanted audio tracks, records them and the
 * download state, and hands off to ContentManager to download, fetch the license and fetch
 * subtitles. Request or preparation failures go to the OnDownloadError listener, and onPrepared
 * reads mDownloadHelper, which only receivedResponse sets.
 */
package com.belritro.privilegeplus.download;

import android.content.Context;
import android.net.Uri;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.StreamingParentProductRequest;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadInitiater implements DownloadHelper.Callback, NetworkResponseListener
{
    private final static String TAG = "DownloadInitiater";

    private BaseItem mItem;
    /**
     * -1 means the whole item; any other value indexes the episodes of a SeriesItem.
     */
    private int mEpisodeIndex;
    private Context mContext;
    private OnDownloadError mDownloadErrorListener;
    /**
     * Keys handed to the download: at most one video key, followed by every audio key that
     * onPrepared selects.
     */
    private ArrayList<TrackKey> mSelectedTrackKeys = new ArrayList<>();
    /**
     * Labels like "640 x 360", index-aligned with mVideoTrackKeys.
     */
    private ArrayList<String> mVideoList = new ArrayList<>();
    private List<TrackKey> mVideoTrackKeys = new ArrayList<>();
    /**
     * Upper-cased language labels, index-aligned with mAudioTrackKeys.
     */
    private ArrayList<String> mAudioList = new ArrayList<>();
    private List<TrackKey> mAudioTrackKeys = new ArrayList<>();
    private DownloadHelper mDownloadHelper;


    public DownloadInitiater(BaseItem iItem , Context iContext,OnDownloadError iErrorListener)
    {
        // An episode index of -1 marks a download that is not tied to an episode.
        this(iItem, -1, iContext, iErrorListener);
    }

    public DownloadInitiater(BaseItem iItem, int iEpisodeIndex, Context iContext,OnDownloadError iErrorListener)
    {
        this.mItem = iItem;
        this.mEpisodeIndex = iEpisodeIndex;
        this.mContext = iContext;
        this.mDownloadErrorListener = iErrorListener;

        int seasonEpisodeNum = -1;

        // A non-negative index requires the item to be a SeriesItem, else the cast throws. The
        // request is sent the episode's own number, not the list index.
        if (iEpisodeIndex != -1)
            seasonEpisodeNum = ((SeriesItem)this.mItem).mEpisodes.get(iEpisodeIndex).mEpisodeNum;

        StreamingParentProductRequest req = new StreamingParentProductRequest(this.mContext, this.mItem.mMovieId, seasonEpisodeNum);
        req.mResponseListener = this;
        // Building the object is enough to start the work; the answer arrives in receivedResponse
        // or failedWithException.
        NetworkManager.getInstance().queueNetworkRequest(req);

    }

    @Override
    public void onPrepared(DownloadHelper helper)
    {
        // Visits every track of every group in every period of the prepared manifest.
        for (int periodIndex = 0; periodIndex < mDownloadHelper.getPeriodCount(); periodIndex++)
        {
            TrackGroupArray trackGroups = mDownloadHelper.getTrackGroups(periodIndex);
            for (int i = 0; i < trackGroups.length; i++)
            {
                TrackGroup trackGroup = trackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++)
                {
                    Format format = trackGroup.getFormat(j);

                    // A language already listed gets a "2" suffix to keep the entries apart.
                    boolean needsAppending = false;
                    // Checks all earlier audio labels, so a repeated language is flagged even when
                    // it is not adjacent; a null language is never flagged.
                    for (int k = 0;k<mAudioList.size();k++)
                    {
                        if (format.language != null && mAudioList.get(k).equalsIgnoreCase(format.language))
                            needsAppending = true;
                    }

                    Logger.protectedError(TAG, "trackGroup " +i+", index "+j +", format: "+format.toString());

                    // Tracks taller than 720 are skipped. Audio formats carry no height
                    // (Format.NO_VALUE, -1), so they pass this test.
                    if ((format.height <= 720)) {
                        // Only formats whose container MIME type contains "audio" count as audio;
                        // every other kept format is listed as video.
                        if (format.containerMimeType.contains("audio")) {
                            // For example, two English tracks give the labels "EN" and "EN2", and
                            // a track with no language gives "".
                            mAudioList.add((format.language == null ? "" : format.language.toUpperCase()) + (needsAppending ? "2" : ""));
                            mAudioTrackKeys.add(new TrackKey(periodIndex, i, j));
                        }
                        else
                        {
                            mVideoList.add(format.width + " x " + format.height);
                            mVideoTrackKeys.add(new TrackKey(periodIndex, i, j));
                        }
                    }

                }
            }
        }

        // Quality 1, 2 and 3 pick the 240p, 480p and 720p video track.
        for (int i =0;i<mVideoTrackKeys.size();i++)
        {
            // The first track whose "W x H" text ends with the number as height is taken, e.g. "426 x 240"
            // for quality 1. With no match, or a quality outside 1 to 3, no video key is selected.
            if (mItem.mCurrentQuality==1 &&  mVideoList.get(i).endsWith(" x 240"))
            {
                mSelectedTrackKeys.add(mVideoTrackKeys.get(i));
                break;
            }
            else if (mItem.mCurrentQuality==2 &&  mVideoList.get(i).endsWith(" x 480"))
            {
                mSelectedTrackKeys.add(mVideoTrackKeys.get(i));
                break;
            }
            else if (mItem.mCurrentQuality==3 &&  mVideoList.get(i).endsWith(" x 720"))
            {
                mSelectedTrackKeys.add(mVideoTrackKeys.get(i));
                break;
            }
        }


        // Holds the language codes as the Format reports them, not the upper-cased labels.
        ArrayList<String> downloadedTracks = new ArrayList<>();
        for (int i =0;i<mAudioTrackKeys.size();i++)
        {
            for (int j = 0; j < mItem.mAudioDownloadState.size(); j++) {
                // mAudioLanguages and mAudioDownloadState are read as parallel lists. A track is
                // chosen when its label equals a language whose state is 2.
                if (mItem.mAudioDownloadState.get(j).intValue() == 2 && mItem.mAudioLanguages.get(j).equals(mAudioList.get(i)))
                {
                    mSelectedTrackKeys.add(mAudioTrackKeys.get(i));

                    downloadedTracks.add(mDownloadHelper.getTrackGroups(mAudioTrackKeys.get(i).periodIndex).get(mAudioTrackKeys.get(i).groupIndex).getFormat(mAudioTrackKeys.get(i).trackIndex).language);
                }
            }

            // The current audio language is added as well, unless the loop above already selected
            // the same key, so no key appears twice.
            if (mItem.mCurrentAudioLanguage.equals(mAudioList.get(i)) && !mSelectedTrackKeys.contains(mAudioTrackKeys.get(i))) {
                mSelectedTrackKeys.add(mAudioTrackKeys.get(i));

                downloadedTracks.add(mDownloadHelper.getTrackGroups(mAudioTrackKeys.get(i).periodIndex).get(mAudioTrackKeys.get(i).groupIndex).getFormat(mAudioTrackKeys.get(i).trackIndex).language);

            }
        }

        mItem.setDownloadedAudioTracks(downloadedTracks.toArray(new String[0])) ;

        mItem.setDownloadedTrackKeys(mSelectedTrackKeys);

        // The item's state (an episode's own) and selection are cached before the download starts.
        if (mEpisodeIndex == -1)
            mItem.setDownloadState(1);
        else
            ((SeriesItem)mItem).mEpisodes.get(mEpisodeIndex).setDownloadState(1);

        // The selection and the state of 1 are persisted before the download is started.
        DataManager.cacheContentLists(mContext);

        ContentManager.getInstance().startDownload(mItem.mTitle, mSelectedTrackKeys,mDownloadHelper,mContext);

        ContentManager.getInstance().acquireLicenseDataForProduct(mContext,mItem,mEpisodeIndex);

        // Subtitles use the download details of the whole item or of the chosen episode.
        ContentManager.getInstance().downloadSubtitles(mContext,mItem,mEpisodeIndex == -1 ? mItem.getDownloadDetails() : ((SeriesItem)mItem).mEpisodes.get(mEpisodeIndex).getDownloadDetails());

    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e)
    {
        // Preparation failures have no API request, so null is passed in its place.
        mDownloadErrorListener.networkError(null,e);
    }


    @Override
    public void failedWithException(ApiRequest req, Exception iException) {
        Logger.protectedError(TAG,"Network error");
        mDownloadErrorListener.networkError(req,iException);
    }

    @Override
    public void receivedResponse(ApiRequest req, ApiRequest.ApiResponse iResponse)
    {
        // Assumes every response reaching this listener comes from the
        // StreamingParentProductRequest queued in the constructor.
        StreamingParentProductRequest.Response res = (StreamingParentProductRequest.Response)iResponse;


        ArrayList<ProductTrack> tracks = res.mTracks;

        ProductTrack manifestTrack = null;

        // File types 11 and 23 are DASH manifest tracks.
        for (int i =0;i<tracks.size();i++)
        {
            if (tracks.get(i).mFileType == 11 || tracks.get(i).mFileType == 23)
            {
                // Only the first manifest track is used, and it is removed from the response's
                // track list.
                manifestTrack = tracks.remove(i);
                break;
            }
        }

        // With no manifest there is nothing to prepare, so the listener is told the data is
        // missing and onPrepared never runs.
        if (manifestTrack == null)
        {
            Logger.protectedError(TAG,"No Dash Manifest Track found");
            mDownloadErrorListener.dataMissing();
             return;
        }

        // Both branches do the same work, differing only in whether the manifest and streaming id
        // go on the item or on the episode.
        if (mEpisodeIndex == -1)
        {
            mItem.setDashManifest(manifestTrack);
            mItem.mStreamingId = res.mMovieId;
            DataManager.cacheContentLists(mContext);

            mDownloadHelper = ContentManager.getInstance().getDownloadHelper(Uri.parse(manifestTrack.mMovieUrl),0,mContext);

            // Preparation is asynchronous; it ends in onPrepared or onPrepareError.
            mDownloadHelper.prepare(this);
        }
        else
        {
            ((SeriesItem)mItem).mEpisodes.get(mEpisodeIndex).setDashManifest(manifestTrack);
            ((SeriesItem)mItem).mEpisodes.get(mEpisodeIndex).mStreamingId = res.mMovieId;
            DataManager.cacheContentLists(mContext);

            mDownloadHelper = ContentManager.getInstance().getDownloadHelper(Uri.parse(manifestTrack.mMovieUrl),0,mContext);

            mDownloadHelper.prepare(this);
        }
    }


}
