// Stand-in for com.google.android.gms.iid.InstanceID (Instance ID). A plain stand-in: the id and
// each token are made once at random and kept in the app's SharedPreferences, so they stay the
// same; no server is asked.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "InstanceID";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return getOrMake("id");
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) {
        return getOrMake("token|" + authorizedEntity + "|" + scope);
    }

    private String getOrMake(String key) {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String value = prefs.getString(key, null);
            if (value == null) {
                value = UUID.randomUUID().toString();
                prefs.edit().putString(key, value).commit();
            }
            return value;
        }
    }
}
