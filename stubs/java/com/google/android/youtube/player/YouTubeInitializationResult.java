// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeInitializationResult
// (not served): the reason an initialization failed.
package com.google.android.youtube.player;

/**
 * Unlike the library's enum, only SERVICE_MISSING exists here.
 */
public enum YouTubeInitializationResult {
    /** The YouTube service the player runs in is not on this device. */
    SERVICE_MISSING
}
