// Stand-in for ExoPlayer's DefaultExtractorsFactory, written from the app's calls.
package com.google.android.exoplayer2.extractor;

/**
 * Nothing is extracted by the stand-in player.
 */
public final class DefaultExtractorsFactory {}
