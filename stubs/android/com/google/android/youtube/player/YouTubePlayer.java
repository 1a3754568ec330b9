/*
 * Stand-in for the YouTube player API's player (not served; the app hands the player in).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId);

    void cueVideo(String videoId);
}
