/*
 * Parses a bonus item: the shared fields come from the base parser, then the bonus type and, from
 * the optional BonusParent object, the linked parent product, promo phrase, promo title and
 * smallest promo packshot.
 */
package com.belritro.privilegeplus.network.data;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusItem extends BaseItem implements Serializable {
    private static final long serialVersionUID = 2349746115260560739L;

    private static final String BONUS_PARENT_KEY = "BonusParent";
    private static final String PARENT_PRODUCT_KEY = "ParentProductId";
    private static final String TITLE_KEY = "Title";
    private static final String PHRASE_KEY = "Phrase";
    private static final String PACKSHOTS_KEY = "Packshots";
    private static final String BONUS_TYPE_KEY = "BonusType";

    /**
     * Stays -1 only when BonusParent is absent; with BonusParent present, a missing
     * ParentProductId gives 0 from optLong.
     */
    public long mLinkedParentProductId = -1;
    public String mPromoPhrase = null;
    public String mPromoTitle = null;
    /**
     * Stays null when BonusParent or its packshot array is missing.
     */
    public Packshot mPromoPackshot = null;

    private int mContentType;

    @Override
    public void parseItem(JSONObject bonus) throws JSONException {
        super.parseItem(bonus);

        // A missing BonusType yields 0.
        mContentType = bonus.optInt(BONUS_TYPE_KEY);

        JSONObject Parent = bonus.optJSONObject(BONUS_PARENT_KEY);
        if (Parent != null) {
            JSONArray packshots = Parent.optJSONArray(PACKSHOTS_KEY);
            if (packshots != null) {
                for (int i = 0; i < packshots.length(); ++i) {
                    JSONObject InItem = packshots.getJSONObject(i);
                    Packshot OutItem = new Packshot();
                    OutItem.parseItem(InItem);
                    // The null check accepts the first packshot; afterwards only a strictly
                    // smaller height replaces it, so the shortest wins, the earliest on ties.
                    if (mPromoPackshot == null || OutItem.mHeight < mPromoPackshot.mHeight)
                        mPromoPackshot = OutItem;
                }
            }

            mLinkedParentProductId = Parent.optLong(PARENT_PRODUCT_KEY);
            mPromoPhrase = Parent.optString(PHRASE_KEY);
            mPromoTitle = Parent.optString(TITLE_KEY);
        }
    }

    public int getContentType() {
        return mContentType;
    }
}
