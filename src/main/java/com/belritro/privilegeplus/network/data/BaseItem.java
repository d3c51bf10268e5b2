/*
 * Holds the catalogue data shared by movie, series and bonus items, filled from a server JSON
 * object by parseItem, plus playback and download state that other code sets later through the
 * accessors. Subclasses call parseItem first and then read their own keys. The audio language list
 * and the per-language download state list are index-aligned: parseItem builds both, and
 * setDownloadState relies on that alignment to mark the entry for the current audio language.
 * hasExpired judges the streaming expiration string against the present time.
 */
package com.belritro.privilegeplus.network.data;

import android.util.Log;

import com.belritro.privilegeplus.ProductDetails;
import com.belritro.privilegeplus.network.requests.GetGenresRequest;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper used for the .parse functions, allows us to store Movies and Series in one Array.
 * These Respond to the method calls with the shared functionality.
 * Base class for both.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BaseItem implements Serializable {

    private static final long serialVersionUID = 5746176394326508819L;

    private static final String GENRES_KEY = "Genres";
    private static final String SUBTITLE_LANGUAGES_KEY = "SubtitleLanguages";
    private static final String AUDIO_LANGUAGES_KEY = "AudioLanguages";
    private static final String DEFINITION_KEY = "Definition";
    private static final String PARENT_PRODUCT_ID_KEY = "ParentProductId";
    private static final String TITLE_KEY = "Title";
    private static final String SYNOPSIS_KEY = "Synopsis";
    private static final String PACKSHOTS_KEY = "Packshots";
    private static final String HEIGHT_KEY = "Height";
    private static final String WIDTH_KEY = "Width";
    private static final String THUMBNAIL_URL_KEY = "ThumbnailUrl";
    private static final String CONSUMER_PRODUCT_KEY = "ConsumerProduct";
    private static final String ID_KEY = "Id";
    private static final String LOCALIZED_TITLE_KEY = "LocalisedTitle";
    private static final String IS_AVAILABLE_KEY = "IsAvailable";

    // Defaults to true, so items whose JSON lacks IsAvailable count as available; isComingSoon is
    // simply its negation.
    public boolean mIsAvailable = true;

    public boolean hasBeenRedeemed() {
        return mRedeemed;
    }

    public boolean isComingSoon()
    {
        return !mIsAvailable;
    }

    // One image variant of an item; parseItem reads height, width and thumbnail URL, with optInt
    // yielding 0 and optString yielding an empty string for missing keys.
    public static class Packshot implements Serializable {
        private static final long serialVersionUID = 1622056690961020741L;

        public int mHeight;
        public int mWidth;
        public String mThumbnailUrl;

        public void parseItem(JSONObject item) {
            mHeight = item.optInt(HEIGHT_KEY);
            mWidth = item.optInt(WIDTH_KEY);
            mThumbnailUrl = item.optString(THUMBNAIL_URL_KEY);
        }
    }

    //Fields
    public int mMovieId;
    // Set true by parseItem only when a ConsumerProduct object is present; parseItem never sets it
    // back to false.
    public boolean mRedeemed;
    public int mUserDefinition;
    public int mMaxDefinition;
    public String mTitle;
    public String mSynopsis;
    // Starts as an empty Packshot whose null thumbnail URL lets parseItem accept the first parsed
    // packshot unconditionally.
    public Packshot mMainPackshot = new Packshot();
    public ArrayList<GetGenresRequest.Response.GenreItem> mGenres = new ArrayList<>();
    public ArrayList<String> mAudioLanguages = new ArrayList<>();
    // One entry per audio language, at the same index as mAudioLanguages, holding NOT_DOWNLOADED,
    // DOWNLOADING or DOWNLOADED.
    public ArrayList<Integer> mAudioDownloadState = new ArrayList<>();
    public ArrayList<String> mSubtitleLanguages = new ArrayList<>();

    public String mStreamingUrl;
    public String mStreamingExpiration;
    public int mStreamingId;

    // Defaults to EN; parseItem replaces it with the first listed audio language when EN is not
    // among them.
    public String mCurrentAudioLanguage = "EN";
    // Kept apart from mCurrentAudioLanguage and not touched by parseItem; only its setter changes
    // it.
    private String mCurrentStreamingAudioLanguage = "EN";
    public String mCurrentSubLanguage = null;
    public int mCurrentQuality = 2;

    //Download
    public static final int NOT_DOWNLOADED = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    private int mDownloadState = NOT_DOWNLOADED;
    private ProductDetails mDownloadDetails;
    private ProductTrack mDashManifest;
    private byte[] mLicenseData;
    private String mDrmUrl;
    private String[] mDownloadedAudioTracks;
    // Filled either directly or by converting TrackKeys in setDownloadedTrackKeys; both setters
    // replace the whole list.
    private ArrayList<RepresentationKey> mDownloadedTrackKeys;

    public ArrayList<ProductTrack> mStreamSubTracks = new ArrayList<>();

    public BaseItem() {
        Log.e("", "");
    }


    // Appends to the genre and language lists rather than clearing them, so parsing twice
    // duplicates their entries. Definition, ParentProductId and Title are read with throwing
    // getters after the lists are filled, so a JSONException for a missing key leaves the object
    // partly populated.
    public void parseItem(JSONObject movie) throws JSONException {
        JSONObject consumer_product = movie.optJSONObject(CONSUMER_PRODUCT_KEY);
        if (consumer_product != null) {
            mRedeemed = true;
            mUserDefinition = consumer_product.optInt(DEFINITION_KEY);
        }

        JSONArray packshots = movie.optJSONArray(PACKSHOTS_KEY);
        if (packshots != null) {
            int len = packshots.length();
            for (int i = 0; i < len; ++i) {
                JSONObject InItem = packshots.optJSONObject(i);
                Packshot OutItem = new Packshot();
                OutItem.parseItem(InItem);
                // Keeps the packshot with the smallest height: for heights 720, 360, 480 the first
                // is taken because the thumbnail is still null, 360 replaces it, and 480 is
                // skipped, leaving 360. Ties keep the earlier one.
                if (mMainPackshot.mThumbnailUrl == null || OutItem.mHeight < mMainPackshot.mHeight) mMainPackshot = OutItem;
            }
        }

        JSONArray genres = movie.optJSONArray(GENRES_KEY);
        if (genres != null) {
            GetGenresRequest.Response.GenreItem outgenre;
            for (int i = 0; i < genres.length(); ++i) {
                // getJSONObject throws if an entry is not an object, aborting the parse; a genre
                // without Id gets -1.
                JSONObject ingenre = genres.getJSONObject(i);
                outgenre = new GetGenresRequest.Response.GenreItem();
                outgenre.mId = ingenre.optInt(ID_KEY, -1);
                outgenre.mLocalizedTitle = ingenre.optString(LOCALIZED_TITLE_KEY);

                mGenres.add(outgenre);
            }
        }

        String audio_languages = movie.optString(AUDIO_LANGUAGES_KEY, null);
        if (audio_languages != null) {
            // Split on commas with no trimming: EN,FR gives EN and FR, while EN, FR gives EN and a
            // FR with a leading space.
            String[] items = audio_languages.split(",");
            List<String> Audio_ItemsOut = Arrays.asList(items);
            mAudioLanguages.addAll(Audio_ItemsOut);
        }

        // Seeds one NOT_DOWNLOADED state per language so setDownloadState can index into it.
        for(int i = 0; i < mAudioLanguages.size(); i++) {
            mAudioDownloadState.add(NOT_DOWNLOADED);
        }
        boolean currentInAudioLanguages = false;
        for (int i = 0; i < mAudioLanguages.size(); i++) {
            if (mAudioLanguages.get(i).equals(mCurrentAudioLanguage)) {
                currentInAudioLanguages = true;
                break;
            }
        }

        // Example: languages FR,DE with current EN gives FR; with no languages the default stays.
        if (!currentInAudioLanguages && mAudioLanguages.size() > 0) {
            mCurrentAudioLanguage = mAudioLanguages.get(0);
        }

        String subtitle_languages = movie.optString(SUBTITLE_LANGUAGES_KEY, null);
        if (subtitle_languages != null) {
            String[] items = subtitle_languages.split(",");
            List<String> Subtitle_ItemsOut = Arrays.asList(items);
            mSubtitleLanguages.addAll(Subtitle_ItemsOut);
        }

        mMaxDefinition = movie.getInt(DEFINITION_KEY);
        mMovieId = movie.getInt(PARENT_PRODUCT_ID_KEY);
        mTitle = movie.getString(TITLE_KEY);
        mSynopsis = movie.optString(SYNOPSIS_KEY, null);

        //This is called by movie and series.
        //By default it will be available
        mIsAvailable = movie.optBoolean(IS_AVAILABLE_KEY, true);
    }

    // Reads mStreamingExpiration as day/month/year with 24-hour time in UTC and reports whether
    // the present instant is past it. A failed parse is only logged and leaves expiry at the
    // instant captured when the method started, which is never after now, so the result is then
    // true as soon as the clock has moved on by a millisecond.
    public boolean hasExpired()
    {
        Calendar expiry = GregorianCalendar.getInstance();

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));


            expiry.setTime(simpleDateFormat.parse(mStreamingExpiration));

        }catch (ParseException e)
        {
            e.printStackTrace();
        }

        Calendar now = GregorianCalendar.getInstance();
        TimeZone localTimeZone = now.getTimeZone();
        // Changing the zone does not move the instant, so the millisecond comparison below is
        // between absolute times.
        expiry.setTimeZone(localTimeZone);

        return (now.getTimeInMillis() > expiry.getTimeInMillis());
    }

    public String getCurrentStreamingAudioLanguage() {
        return mCurrentStreamingAudioLanguage;
    }

    public void setCurrentStreamingAudioLanguage(String currentLanguage) {
        mCurrentStreamingAudioLanguage = currentLanguage;
    }

    public ProductDetails getDownloadDetails() {
        return mDownloadDetails;
    }

    public void setDownloadDetails(ProductDetails downloadDetails) {
        mDownloadDetails = downloadDetails;
    }

    public ProductTrack getDashManifest() {
        return mDashManifest;
    }

    public void setDashManifest(ProductTrack dashManifest) {
        mDashManifest = dashManifest;
    }

    public String getDrmUrl() {
        return mDrmUrl;
    }

    public void setDrmUrl(String url) {
        mDrmUrl = url;
    }


    public int getDownloadState() {
        return mDownloadState;
    }

    // Besides the overall state, updates the per-language entry for the first language equal to
    // mCurrentAudioLanguage; when none matches, for example with no audio languages, only the
    // overall state changes.
    public void setDownloadState(int downloadState) {
        mDownloadState = downloadState;
        for(int i = 0; i < mAudioLanguages.size(); i++) {
            if(mAudioLanguages.get(i).equals(mCurrentAudioLanguage)) {
                mAudioDownloadState.set(i, downloadState);
                break;
            }
        }
    }

    public byte[] getLicenseData() {
        return mLicenseData;
    }

    public void setLicenseData(byte[] licenseData) {
        mLicenseData = licenseData;
    }

    public String[] getDownloadedAudioTracks() {
        return mDownloadedAudioTracks;
    }

    public void setDownloadedAudioTracks(String[] downloadedAudioTracks) {
        mDownloadedAudioTracks = downloadedAudioTracks;
    }

    public ArrayList<RepresentationKey> getDownloadedRepresentationKeys() {
        return mDownloadedTrackKeys;
    }

    public void setDownloadedRepresentationKeys(ArrayList<RepresentationKey> downloadedTrackKeys) {
        mDownloadedTrackKeys = downloadedTrackKeys;
    }

    // Converts each TrackKey into a RepresentationKey with the same period, group and track
    // indices, replacing any keys already stored.
    public void setDownloadedTrackKeys(ArrayList<TrackKey> trackKeys){
        mDownloadedTrackKeys = new ArrayList<>();
        for (TrackKey tk : trackKeys) {
            mDownloadedTrackKeys.add(new RepresentationKey(tk.periodIndex, tk.groupIndex, tk.trackIndex));
        }
    }

    // Returns false when no manifest is stored; otherwise compares the key with the manifest's URL
    // exactly.
    public boolean compareManifest(String key)
    {
        if(mDashManifest != null)
        {

            String storedKey = mDashManifest.mMovieUrl;

            return storedKey.equals(key);
        }
        return false;



    }
}
