// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerFragment
// (not served): a framework Fragment whose initialize() always reports SERVICE_MISSING to the listener
// (posted to the main thread, as the real service answers later), so the app's error path runs.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING));
    }
}
