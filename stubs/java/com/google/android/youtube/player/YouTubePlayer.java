// Stand-in for the YouTube Android Player API: the player the app steers through a playlist.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void loadPlaylist(String playlistId);

    boolean hasNext();

    void next();
}
