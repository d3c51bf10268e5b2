/*
 * Holds one downloadable theater skin read from JSON, with its URL, byte size and type, and
 * derives a file name from the URL's last path segment.
 */
package com.belritro.privilegeplus.network.data;

import java.io.Serializable;

import org.json.JSONObject;

public class TheaterSkinItem implements Serializable {

    private static final long serialVersionUID = 554937309610625086L;

    private static final String URL_KEY = "Url";
    private static final String TOTAL_BYTES_KEY = "TotalBytes";
    private static final String TYPE_KEY = "Type";

    //Fields
    private String mUrl;
    private long mTotalBytes;
    private int mType;

    /**
     * The file name is not parsed here, it is derived from the url by getFileName()
     */
    public TheaterSkinItem(JSONObject theaterSkin) {
        // Missing keys give an empty URL and zero size and type.
        mUrl = theaterSkin.optString(URL_KEY);
        mTotalBytes = theaterSkin.optLong(TOTAL_BYTES_KEY);
        mType = theaterSkin.optInt(TYPE_KEY);
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public int getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileName()
    {
        // With no slash, lastIndexOf returns -1 and the whole URL is returned; skins/red.zip gives
        // red.zip.
        int index = mUrl.lastIndexOf('/');
        return mUrl.substring(index + 1);
    }
}
