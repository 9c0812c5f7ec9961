// Stand-in for the YouTube Android Player API (video player): a plain view; the player keeps the playlist position and plays nothing.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.NoSuchElementException;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    // The videos of a playlist come from the YouTube service; the stand-in gives every playlist this many.
    static final int PLAYLIST_LENGTH = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
            }
        });
    }

    private static class Player implements YouTubePlayer {
        private String mPlaylistId;
        private int mIndex;

        @Override
        public void loadPlaylist(String playlistId) {
            mPlaylistId = playlistId;
            mIndex = 0;
        }

        @Override
        public boolean hasNext() {
            return mPlaylistId != null && mIndex < PLAYLIST_LENGTH - 1;
        }

        @Override
        public void next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            mIndex++;
        }
    }
}
