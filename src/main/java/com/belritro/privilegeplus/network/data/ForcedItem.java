/*
 * Parses a response listing products the user may be given, keeping its id, confirmation flag and
 * credit count, and turning each listed product into a SeriesItem or MovieItem by its ContentType.
 */
package com.belritro.privilegeplus.network.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForcedItem implements Serializable {
    private static final long serialVersionUID = 6905064816959071108L;

    private static final String FORCED_ID_KEY = "ForcedId";
    private static final String REQUIRES_CONFIRMATION_KEY = "RequiresConfirmation";
    private static final String CREDITS_AVAILABLE_KEY = "CreditsAvailable";
    private static final String AVAILABLE_PRODUCTS_KEY = "AvailableProducts";
    private static final String CONTENT_TYPE_KEY = "ContentType";

    public long mForcedId;
    public boolean mIsForced;
    public int mAvailableCredits;
    /**
     * Appended to on each parse, never cleared.
     */
    public ArrayList<BaseItem> mContent = new ArrayList<>();

    /**
     * ForcedId, CreditsAvailable and AvailableProducts are required and throw JSONException when
     * missing; RequiresConfirmation defaults to false. Products already parsed stay in mContent if
     * a later one throws.
     */
    public void parseItem(JSONObject jsonObject) throws JSONException
    {
        mForcedId = jsonObject.getLong(FORCED_ID_KEY);
        mIsForced = jsonObject.optBoolean(REQUIRES_CONFIRMATION_KEY, false);
        mAvailableCredits = jsonObject.getInt(CREDITS_AVAILABLE_KEY);

        JSONArray available_products =  jsonObject.getJSONArray(AVAILABLE_PRODUCTS_KEY);
        if(available_products != null)
        {
            for(int i = 0; i < available_products.length(); i++)
            {
                JSONObject item = available_products.getJSONObject(i);
                int type = item.getInt(CONTENT_TYPE_KEY);

                BaseItem baseItem = null;
                // ContentType 2 builds a SeriesItem and 1 a MovieItem; any other value is skipped
                // without error.
                if(type == 2) {
                    baseItem = new SeriesItem();
                } else if(type == 1) {
                    baseItem = new MovieItem();
                } else {
                    continue;
                }

                baseItem.parseItem(item);
                mContent.add(baseItem);

            }
        }
    }
}
