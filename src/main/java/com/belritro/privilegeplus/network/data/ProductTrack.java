package com.belritro.privilegeplus.network.data;

import java.io.Serializable;

/**
 * A track of a product that can be streamed or downloaded.
 */
public class ProductTrack  implements Serializable {

    /**
     * BaseItem and EpisodeItem match a stored manifest by comparing mMovieUrl for exact equality.
     */
    private static final long serialVersionUID = -7585138322512216367L;

    //Attributes
    public String mMovieUrl;        //the dash manifest url
    public String mTrackQuality;
    public int mFileType;
    public long mTotalBytes;        //the size of the download
    public String mLanguage;        //the language code
}
