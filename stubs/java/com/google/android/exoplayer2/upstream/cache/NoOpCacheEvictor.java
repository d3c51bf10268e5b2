// Stand-in for ExoPlayer's NoOpCacheEvictor, written from the app's calls.
package com.google.android.exoplayer2.upstream.cache;

/**
 * Nothing is evicted: files stay until a remove action deletes them.
 */
public final class NoOpCacheEvictor {}
