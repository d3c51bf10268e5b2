// Stand-in for com.google.android.gms.cast.CastMediaControlIntent (Google Cast).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        // The id is not checked here; Google Cast throws IllegalArgumentException for a null or
        // malformed id.
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
