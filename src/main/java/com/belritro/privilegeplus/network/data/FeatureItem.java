/*
 * Plain serializable record of feature fields such as id, order, title, image and theme; it has no
 * parsing or logic of its own.
 */
package com.belritro.privilegeplus.network.data;

import java.io.Serializable;

public class FeatureItem implements Serializable {

    private static final long serialVersionUID = 5076138528244948745L;

    public long mFeatureId;
    public int mOrder;
    public String mTitle;
    public int mParentProductId;
    public String mFeatureImageUrl;
    public int mDisplayType;
    public String mExternalUrl;
    public boolean mIsVrContent;
    public long mThemeId;

}
