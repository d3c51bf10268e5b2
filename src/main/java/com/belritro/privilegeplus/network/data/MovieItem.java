/*
 * Movie variant of the base item; parsing just delegates to the base parser and adds no fields.
 */
package com.belritro.privilegeplus.network.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieItem extends BaseItem implements Serializable {
    private static final long serialVersionUID = -263535417842478450L;

    @Override
    public void parseItem(JSONObject movie) throws JSONException {
        super.parseItem(movie);
    }
}
