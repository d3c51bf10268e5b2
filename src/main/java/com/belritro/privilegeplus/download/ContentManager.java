/*
 * Provides offline playback around ExoPlayer's DownloadManager. A lazily created singleton owns
 * one download cache in app storage, queues DASH download and remove actions through
 * ExoDownloadService, fetches Widevine offline licenses through a two-step API exchange, and saves
 * subtitle files in the app's files directory. init must run first because it builds the
 * DownloadManager. The cache, and the read-only cache data source built on it, are shared by the
 * downloader, the remove helpers and playback of downloaded media. Subtitle files are named from
 * the movie id and track language, so the cancel methods can find and delete them again.
 */
package com.belritro.privilegeplus.download;

import android.content.Context;
import android.net.Uri;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.ProductDetails;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetOneTimeLicenseCodePlusRequest;
import com.belritro.privilegeplus.network.requests.LicenseUrlRequest;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.ProgressiveDownloadAction;
import com.google.android.exoplayer2.offline.ProgressiveDownloadHelper;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;
import com.google.android.exoplayer2.source.dash.offline.DashDownloadAction;
import com.google.android.exoplayer2.source.dash.offline.DashDownloadHelper;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloadAction;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloadHelper;
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloadAction;
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloadHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ContentManager {

    /**
     * Folder name under the download directory that holds the SimpleCache content.
     */
    public static final String DOWNLOAD_CONTENT_DIRECTORY = "DOWNLOADS_DIRECTORY";
    /**
     * File under the download directory in which the DownloadManager keeps its pending actions.
     */
    private static final String DOWNLOAD_ACTION_FILE = "ACTION_FILE";
    /**
     * Created on the first getInstance call; that check is not synchronized.
     */
    private static ContentManager sContentManager;
    /**
     * Chosen on first use and kept, so later calls reuse the same directory.
     */
    private File mDownloadDirectory;
    private Cache mDownloadCache;
    private DataSource.Factory mFactory;
    /**
     * Null until init has run.
     */
    private DownloadManager mExoDownloadManager;

    public static ContentManager getInstance() {
        if (sContentManager == null) {
            sContentManager = new ContentManager();
        }
        return sContentManager;
    }

    private ContentManager() {}

    /**
     * Builds the DownloadManager over the shared cache, using an HTTP source that sends the app
     * user agent. It allows one download at a time and a minimum retry count of 3, and stores
     * actions in ACTION_FILE. Calling this again would create a second manager over the same cache
     * and action file.
     */
    public void init(final Context context) {
        // Download Manager
        DownloaderConstructorHelper downloaderConstructorHelper = new DownloaderConstructorHelper(getDownloadCache(context),
                buildHttpDataSourceFactory());
        File actionFile = new File(getDownloadDirectory(context), DOWNLOAD_ACTION_FILE);
        // Type 0 registers only the DASH deserializer, so saved actions are read back as DASH
        // actions.
        DownloadAction.Deserializer actionDeserializer = getActionDeserializer(0);
        mExoDownloadManager = new DownloadManager(
                downloaderConstructorHelper, 1, 3, actionFile, actionDeserializer);

        mExoDownloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onInitialized(DownloadManager downloadManager) {
                // Resume the first pending task, if any
                if(mExoDownloadManager.getAllTaskStates() != null && mExoDownloadManager.getAllTaskStates().length > 0) {
                    DownloadAction action = mExoDownloadManager.getAllTaskStates()[0].action;
                    DownloadService.startWithAction(context.getApplicationContext(), ExoDownloadService.class, action, true);
                }
            }

            @Override
            public void onIdle(DownloadManager downloadManager) {

            }

            @Override
            public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {

            }
        });

    }

    // --- Download Manager -------------------------------------------------------------------------------------------------------------------

    public DownloadManager getDownloadManager() {
        return mExoDownloadManager;
    }

    // --- License Data -----------------------------------------------------------------------------------------------------------------------

    public void acquireLicenseDataForProduct(Context context, BaseItem item) {
        // Movies and bonus items have no episode, so -1 selects the item-level manifest, streaming
        // id and DRM URL below.
        acquireLicenseDataForProduct(context, item, -1);
    }

    /**
     * A null item returns at once. Otherwise a new thread picks the code type and queues
     * GetOneTimeLicenseCodePlusRequest. Its response queues LicenseUrlRequest, and that response
     * builds and stores the DRM URL, loads the manifest, downloads an offline license and stores
     * it. For a SeriesItem, episodeIndex must be a valid index into mEpisodes. Any item that is
     * neither SeriesItem nor MovieItem is cast to BonusItem.
     */
    public void acquireLicenseDataForProduct(final Context context, final BaseItem item, final int episodeIndex) {
        if (item == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // License code type: 2 when the current quality is 3, otherwise 1
                int request = 1;


                // For a series, the selected episode's quality decides the code type, not a field
                // on the series itself. For example, episode quality 3 sends type 2.
                if (item instanceof  SeriesItem) {
                    if (((SeriesItem) item).mEpisodes.get(episodeIndex).mCurrentQuality == 3) {
                        request = 2;
                    }
                }
                else if (item instanceof  MovieItem) {
                    if (((MovieItem) item).mCurrentQuality == 3) {
                        request = 2;
                    }
                }
                else {
                    if (((BonusItem) item).mCurrentQuality == 3) {
                        request = 2;
                    }

                }

                final GetOneTimeLicenseCodePlusRequest networkRequest;
                if (item instanceof SeriesItem) {
                    // Series requests also carry the selected episode's mEpisodeNum.
                    networkRequest = new GetOneTimeLicenseCodePlusRequest(context, item.mMovieId, request, ((SeriesItem)item).mEpisodes.get(episodeIndex).mEpisodeNum);
                } else {
                    networkRequest = new GetOneTimeLicenseCodePlusRequest(context, item.mMovieId, request);
                }
                // Both failedWithException handlers are empty, so a failed request at either step
                // ends the chain with nothing stored.
                networkRequest.mResponseListener = new NetworkResponseListener() {
                    @Override
                    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
                        GetOneTimeLicenseCodePlusRequest.Response oneTimeResponse = (GetOneTimeLicenseCodePlusRequest.Response)response;

                        // Exchange the one-time code for the license URL
                        LicenseUrlRequest licenseRequest = new LicenseUrlRequest(context, oneTimeResponse.mRequestCode);
                        licenseRequest.mResponseListener = new NetworkResponseListener() {
                            @Override
                            public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
                                // Try download the DRM key
                                try {
                                    // An episode has its own manifest, streaming id and DRM URL.
                                    SeriesItem.EpisodeItem episode = (episodeIndex == -1) ? null : ((SeriesItem) item).mEpisodes.get(episodeIndex);
                                    // When episodeIndex is -1, the item's own manifest and
                                    // streaming id are used; otherwise the episode's. For example,
                                    // a Widevine URL W, custom data C and streaming id 7 give the
                                    // DRM URL "W?cd=C&movieId=7".
                                    Uri manifestUri = Uri.parse((episode == null ? item.getDashManifest() : episode.getDashManifest()).mMovieUrl);
                                    String drmUrl = ((LicenseUrlRequest.Response)response).mWidevineUrl + "?cd=" + ((LicenseUrlRequest.Response)response).mCustomData + "&movieId=" + (episode == null ? item.mStreamingId : episode.mStreamingId);
                                    if (episode == null) {
                                        // The DRM URL is stored before anything is loaded, so if a
                                        // later step throws, the item or episode keeps the new URL
                                        // but gets no license data.
                                        item.setDrmUrl(drmUrl);
                                    } else {
                                        episode.setDrmUrl(drmUrl);
                                    }

                                    DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(DataManager.getUserAgent());
                                    HttpDataSource httpDataSource = dataSourceFactory.createDataSource();

                                    // The manifest is fetched over plain HTTP, bypassing the
                                    // download cache. DRM init data is read from period 0 only.
                                    DashManifest dashManifest = DashUtil.loadManifest(httpDataSource, manifestUri);
                                    Period period = dashManifest.getPeriod(0);
                                    DrmInitData drmInitData = DashUtil.loadDrmInitData(httpDataSource, period);

                                    // A blocking Widevine offline license request to drmUrl; it
                                    // returns the key set id bytes kept for offline playback.
                                    byte[] licenseData = OfflineLicenseHelper.newWidevineInstance(drmUrl, dataSourceFactory).downloadLicense(drmInitData);

                                    // The license goes to the parent item even when an episode was
                                    // requested.
                                    item.setLicenseData(licenseData);

                                    // Called only after the license is set, so the content lists
                                    // it writes include the new value.
                                    DataManager.cacheContentLists(context);
                                } catch (Exception e) {
                                    // Any exception in the steps above is printed and the chain
                                    // stops, with no retry.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failedWithException(ApiRequest request, Exception exception) {

                            }
                        };

                        NetworkManager.getInstance().queueNetworkRequest(licenseRequest);
                    }

                    @Override
                    public void failedWithException(ApiRequest request, Exception exception) {

                    }
                };
                NetworkManager.getInstance().queueNetworkRequest(networkRequest);
            }
        }).start();
    }

    // --- Subtitles --------------------------------------------------------------------------------------------------------------------------

    public void downloadSubtitles(final Context context, final BaseItem item, final ProductDetails details) {
        // item and details must both be non-null; item is read here on the caller's thread and
        // details inside the new thread.
        Logger.protectedLog("ExoPlayer", "downloadSubtitles: " + item.mTitle);

        // Downloads forced tracks first, then regular ones, one blocking request at a time on a
        // single background thread. For movie id 42 and language "en" the files are "42_en_forced"
        // and "42_en".
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.protectedLog("ExoPlayer", "downloadSubtitles - iterate through forced subtitles");
                if (details.mForcedSubtitles != null) {
                    for (ProductTrack track : details.mForcedSubtitles) {
                        Logger.protectedLog("ExoPlayer", "downloadSubtitles - download forced subtitle - " + track.mLanguage + " - " + track.mMovieUrl);
                        String savedFileName = String.valueOf(item.mMovieId) + "_" + track.mLanguage + "_forced";
                        downloadSubtitle(context, savedFileName, track.mMovieUrl);
                    }
                }

                Logger.protectedLog("ExoPlayer", "downloadSubtitles - iterate through subtitles");
                if (details.mSubtitles != null) {
                    for (ProductTrack track : details.mSubtitles) {
                        Logger.protectedLog("ExoPlayer", "downloadSubtitles - download subtitle - " + track.mLanguage + " - " + track.mMovieUrl);
                        String savedFileName = String.valueOf(item.mMovieId) + "_" + track.mLanguage;
                        downloadSubtitle(context, savedFileName, track.mMovieUrl);
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the whole response into memory in 1 KB chunks, logs it as text, then writes it to
     * filesDir/filename, replacing any file with that name. An IOException is printed and the
     * method returns, so the caller's loop goes on to the next track.
     */
    private void downloadSubtitle(Context context, String filename, String url) {
        Logger.protectedLog("ExoPlayer", "downloadSubtitle");

        try {
            URL urlObject = new URL(url);
            Logger.protectedLog("ExoPlayer", "downloadSubtitle - openConnection");
            URLConnection urlConnection = urlObject.openConnection();

            InputStream stream = urlConnection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int byteRead = 0;
            byte[] buffer = new byte[1024];
            while ((byteRead = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteRead);
            }
            outputStream.close();
            stream.close();
            byte[] responseBytes = outputStream.toByteArray();

            Logger.protectedLog("ExoPlayer", "downloadSubtitle: got response data - " + new String(responseBytes));
            Logger.protectedLog("ExoPlayer", "downloadSubtitle: save file - " + filename);
            // Save to a file
            File targetFile = new File(context.getFilesDir(), filename);

            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            fileOutputStream.write(responseBytes);
            fileOutputStream.flush();
            fileOutputStream.close();

            Logger.protectedLog("ExoPlayer", "downloadSubtitle: saved uri - " + Uri.fromFile(targetFile).toString());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startDownload(String id, ArrayList<TrackKey> keysToDownload, DownloadHelper helper, final Context context) {
        // The id's UTF-8 bytes become the action data, and keysToDownload selects the tracks. The
        // service is started in foreground mode, unlike the remove actions below.
        DownloadAction downloadAction = helper.getDownloadAction(Util.getUtf8Bytes(id), keysToDownload);
        DownloadService.startWithAction(context.getApplicationContext(), ExoDownloadService.class, downloadAction, true);
    }

    /**
     * Each match goes through a cancelDownload overload, which also deletes that item's subtitle
     * files.
     */
    public void cancelAllDownloads(final Context context) {
        // Cancel every item or episode in the collection whose download state is 1 (downloading)
        for (BaseItem item : DataManager.sCollectionList) {
            if (item instanceof SeriesItem) {
                for (int i = 0; i < ((SeriesItem)item).mEpisodes.size(); i++) {
                    if (((SeriesItem)item).mEpisodes.get(i).getDownloadState() == 1) {
                        cancelDownload(context, (SeriesItem) item, i);
                    }
                }
            } else {
                if (item.getDownloadState() == 1) {
                    cancelDownload(context, item);
                }
            }
        }
    }

    /**
     * Sends a DASH remove action for the item's manifest URL, with the title's UTF-8 bytes as
     * action data, and does not start the service in foreground. It then deletes the subtitle
     * files under the names downloadSubtitles uses. getDownloadDetails must be non-null. Deleting
     * a file that does not exist just returns false.
     */
    public void cancelDownload(final Context context, final BaseItem item) {
        DownloadHelper helper = getDownloadHelper(Uri.parse(item.getDashManifest().mMovieUrl), 0, context.getApplicationContext());
        DownloadAction downloadAction = helper.getRemoveAction(Util.getUtf8Bytes(item.mTitle));

        DownloadService.startWithAction(context.getApplicationContext(), ExoDownloadService.class, downloadAction, false);

        // Cancel forced subtitles
        if (item.getDownloadDetails().mForcedSubtitles != null) {
            for (ProductTrack track : item.getDownloadDetails().mForcedSubtitles) {
                String savedFileName = String.valueOf(item.mMovieId) + "_" + track.mLanguage + "_forced";
                File targetFile = new File(context.getFilesDir(), savedFileName);
                targetFile.delete();
            }
        }

        // Cancel subtitles
        if (item.getDownloadDetails().mSubtitles != null) {
            for (ProductTrack track : item.getDownloadDetails().mSubtitles) {
                String savedFileName = String.valueOf(item.mMovieId) + "_" + track.mLanguage;
                File targetFile = new File(context.getFilesDir(), savedFileName);
                targetFile.delete();
            }
        }
    }

    /**
     * The manifest and subtitle lists come from the episode, but the action data uses the series
     * title and the file names use the series mMovieId. For example, episode subtitles in "en" for
     * series 42 are deleted as "42_en".
     */
    public void cancelDownload(final Context context, final SeriesItem item, int episodeIndex) {
        DownloadHelper helper = getDownloadHelper(Uri.parse(item.mEpisodes.get(episodeIndex).getDashManifest().mMovieUrl), 0, context.getApplicationContext());
        DownloadAction downloadAction = helper.getRemoveAction(Util.getUtf8Bytes(item.mTitle));

        DownloadService.startWithAction(context.getApplicationContext(), ExoDownloadService.class, downloadAction, false);

        ProductDetails details = item.mEpisodes.get(episodeIndex).getDownloadDetails();

        // Cancel forced subtitles
        if (details.mForcedSubtitles != null) {
            for (ProductTrack track : details.mForcedSubtitles) {
                String savedFileName = String.valueOf(item.mMovieId) + "_" + track.mLanguage + "_forced";
                File targetFile = new File(context.getFilesDir(), savedFileName);
                targetFile.delete();
            }
        }

        // Cancel subtitles
        if (details.mSubtitles != null) {
            for (ProductTrack track : details.mSubtitles) {
                String savedFileName = String.valueOf(item.mMovieId) + "_" + track.mLanguage;
                File targetFile = new File(context.getFilesDir(), savedFileName);
                targetFile.delete();
            }
        }
    }

    /**
     * Removes by raw manifest URL, with the given key set id bytes as the action data.
     */
    public void cancelDownload(Context context, String url, byte[] keySetId) {
        DownloadHelper helper = getDownloadHelper(Uri.parse(url), 0, context.getApplicationContext());
        DownloadAction downloadAction = helper.getRemoveAction(keySetId);

        DownloadService.startWithAction(context.getApplicationContext(), ExoDownloadService.class, downloadAction, false);
    }

    // --- Playback ---------------------------------------------------------------------------------------------------------------------------

    public MediaSource getDownloadedMediaSource(final Context context, Uri uri, List<RepresentationKey> keysToPlay) {
        // The chunks and the manifest are both read through the read-only cache factory, so
        // downloaded data is served from the cache. FilteringManifestParser drops every
        // representation not in keysToPlay, so the player only picks downloaded ones.
        DefaultDashChunkSource.Factory factory = new DefaultDashChunkSource.Factory(
                getDataSourceFactory(context));

        DashMediaSource.Factory dashFactory = new DashMediaSource.Factory(factory, getDataSourceFactory(context));
        return dashFactory.setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), keysToPlay)).createMediaSource(uri);
    }

    // --- Offline Storage --------------------------------------------------------------------------------------------------------------------

    public DownloadHelper getDownloadHelper(Uri uri, int type, Context context) {
        // 0 is DASH, 1 SmoothStreaming, 2 HLS and 3 progressive, which takes no data source
        // factory; any other value throws IllegalStateException. Every call in this class passes
        // 0.
        switch (type) {
            case 0:
                return new DashDownloadHelper(uri, getDataSourceFactory(context));
            case 1:
                return new SsDownloadHelper(uri, getDataSourceFactory(context));
            case 2:
                return new HlsDownloadHelper(uri, getDataSourceFactory(context));
            case 3:
                return new ProgressiveDownloadHelper(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    public File getDownloadDirectory(Context context) {
        if (mDownloadDirectory == null) {
            // getExternalFilesDir returns null when external storage is unavailable; internal
            // files storage is used then.
            mDownloadDirectory = context.getExternalFilesDir(null);
            if (mDownloadDirectory == null) {
                mDownloadDirectory = context.getFilesDir();
            }
        }
        return mDownloadDirectory;
    }

    /**
     * Synchronized so concurrent first calls create just one SimpleCache. NoOpCacheEvictor never
     * evicts, so content stays until a remove action deletes it.
     */
    private synchronized Cache getDownloadCache(Context context) {
        if (mDownloadCache == null) {
            File downloadContentDirectory = new File(
                    getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
            mDownloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
        }
        return mDownloadCache;
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        // A new factory on each call, sending the app user agent, with no transfer listener.
        return new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), null);
    }


    // --- Private Methods --------------------------------------------------------------------------------------------------------------------

    private DownloadAction.Deserializer getActionDeserializer(int type) {
        switch (type) {
            case 0:
                return DashDownloadAction.DESERIALIZER;
            case 1:
                return SsDownloadAction.DESERIALIZER;
            case 2:
                return HlsDownloadAction.DESERIALIZER;
            case 3:
                return ProgressiveDownloadAction.DESERIALIZER;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Built once with the first context passed in, then shared by every helper and media source.
     * The upstream DefaultDataSourceFactory hands http URIs to the HTTP factory.
     */
    private DataSource.Factory getDataSourceFactory(Context context) {
        if (mFactory == null) {
            mFactory = buildReadOnlyCacheDataSource(new DefaultDataSourceFactory(context, null, buildHttpDataSourceFactory()),
                    getDownloadCache(context));
        }
        return mFactory;
    }

    private CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        // With no cache write sink, data missing from the cache comes from upstream but is not
        // stored, so only the downloader fills the cache. Cached spans are read through
        // FileDataSourceFactory, and FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after
        // a cache read error.
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }

}
