/*
 * Describes one product's media: several video qualities, a DASH manifest, VR videos, audio,
 * subtitle and forced-subtitle tracks, plus an expiry string. hasExpired reads only mExpireDate,
 * and calculateBytes sums sizes from mVideo, mAudio and mSubtitles.
 */
package com.belritro.privilegeplus;

import com.belritro.privilegeplus.network.data.ProductTrack;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProductDetails implements Serializable {

	private static final long     serialVersionUID = 649781711148524405L;

    public ProductTrack     mTrack;
	public ProductTrack 	mVideo;
	public ProductTrack     mStandardVideo;
	public ProductTrack     mHighVideo;
	public ProductTrack     mLowVideo;
    public ProductTrack     mDashManifest;
    public String           mExpireDate;

    public ArrayList<ProductTrack> mVrVideos;
 	public ArrayList<ProductTrack> mAudio = new ArrayList<ProductTrack>();
	public ArrayList<ProductTrack> mSubtitles = new ArrayList<ProductTrack>();
    public ArrayList<ProductTrack> mForcedSubtitles = new ArrayList<ProductTrack>();
	
	public ProductDetails() {
	}

    // Check if the expire date (UTC) has passed; an unparsable date counts as expired
    public boolean hasExpired(){

        Calendar expire = GregorianCalendar.getInstance();
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // mExpireDate must read as day/month/year and 24-hour hour:minute:second; text that
            // fails to parse lands in the catch and counts as expired.
            expire.setTime(sdf.parse(mExpireDate));

        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }

        Calendar now = GregorianCalendar.getInstance();
        expire.setTimeZone(now.getTimeZone());

        return now.getTimeInMillis() > expire.getTimeInMillis();
    }
	
	// Used to determine how much storage will be taken up by this movie with the given language as primary
	public long calculateBytes(String language) {

        // mVideo must be set before calling; other video qualities, VR videos and forced subtitles
        // are not counted.
        long totalBytes = mVideo.mTotalBytes;

        for (int i = 0; i < mAudio.size(); i++) {

            // Only the first audio track whose language equals the argument is added. Example:
            // video 700, audio en 50 and fr 40, subtitles 1 and 2, with language en, gives 700 +
            // 50 + 1 + 2 = 753.
            if (mAudio.get(i).mLanguage.equals(language)) {
                totalBytes += mAudio.get(i).mTotalBytes;
                break;
            }
        }

        for (int i = 0; i < mSubtitles.size(); i++)
            totalBytes += mSubtitles.get(i).mTotalBytes;

        return totalBytes;
	}
}
