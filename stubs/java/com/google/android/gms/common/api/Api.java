// Stand-in for com.google.android.gms.common.api.Api (Google Play services). A plain stand-in: a
// marker for an API added to a GoogleApiClient, typed by its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
