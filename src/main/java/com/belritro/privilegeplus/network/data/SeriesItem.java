/*
 * Parses a series by running the base parser and then building one EpisodeItem per number in the
 * comma-separated Episodes string. Each EpisodeItem carries its own streaming URL, expiry, quality
 * and download state, parallel to the base item's fields but without the per-language audio
 * tracking.
 */
package com.belritro.privilegeplus.network.data;

import com.belritro.privilegeplus.ProductDetails;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesItem extends BaseItem implements Serializable {

    private static final long serialVersionUID = -5429500613819364747L;

    private static final String EPISODES_KEY = "Episodes";

    /**
     * Appended to on each parse, in the order the numbers appear.
     */
    public List<EpisodeItem> mEpisodes = new ArrayList<>();

    /**
     * A missing Episodes key gives an empty string and no episodes. Each piece must be a plain
     * integer: 1,2,3 yields episodes 1, 2 and 3, while a space as in 1, 2 makes the Integer
     * constructor throw NumberFormatException, which is not a JSONException.
     */
    @Override
    public void parseItem(JSONObject series) throws JSONException {
        super.parseItem(series);



        String episodes = series.optString(EPISODES_KEY);

        if (episodes != null && !episodes.equals("")) {
            String[] episodeArray = episodes.split(",");

            for (String episode : episodeArray) {
                Integer episodeInt = new Integer(episode);
                EpisodeItem newEpisode = new EpisodeItem();
                newEpisode.mEpisodeNum = episodeInt;
                mEpisodes.add(newEpisode);
            }
        }
    }

    public static class EpisodeItem implements Serializable {

        private static final long serialVersionUID = -4150499351801735499L;

        public int mEpisodeNum;

        public String mStreamingUrl;
        public String mStreamingExpiration;
        public int mStreamingId;
        public int mCurrentQuality = 2;

        //Download
        private int mDownloadState = NOT_DOWNLOADED;

        private ProductDetails mDownloadDetails;
        private ProductTrack mDashManifest;
        private String mDrmUrl;

        public ArrayList<ProductTrack> mStreamSubTracks = new ArrayList<>();

        /**
         * Same rule as the base item's expiry check: the string is read as UTC day/month/year with
         * 24-hour time, and a parse failure leaves expiry at the method's start instant, so the
         * episode counts as expired once any time has passed.
         */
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
            expiry.setTimeZone(localTimeZone);

            return (now.getTimeInMillis() > expiry.getTimeInMillis());
        }
        public int getDownloadState() {
            return mDownloadState;
        }

        /**
         * Sets only this episode's state; unlike the base item there is no per-language list to
         * update.
         */
        public void setDownloadState(int downloadState) {
            mDownloadState = downloadState;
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

        public ProductDetails getDownloadDetails() {
            return mDownloadDetails;
        }

        public void setDownloadDetails(ProductDetails downloadDetails) {
            mDownloadDetails = downloadDetails;
        }

        /**
         * False when no manifest is stored, otherwise an exact match against its URL.
         */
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
}
