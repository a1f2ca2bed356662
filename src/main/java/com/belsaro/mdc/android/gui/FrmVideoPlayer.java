/*
 * Plays one video full screen, either a YouTube video inside a YouTubePlayerFragment or a stream
 * through ExoPlayer, as chosen by the mediatype extra. onCreate reads the extras, locks the
 * orientation if asked, shows the matching container and builds one MdcVideoPlayer. The activity's
 * onStart, onStop, onPause and onResume then forward to that player. The inner player classes read
 * the activity's mediaUri and autoPlay directly, and the streaming player writes autoPlay back
 * when it saves its state. A playback or initialization error shows a dialog whose OK button
 * closes the activity.
 */
package com.belsaro.mdc.android.gui;

import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

public class FrmVideoPlayer extends FrmModel {
    // IDENIFICATIVO INTERO PER SPECIFICARE L'ORIENTAMENTO DA UTILIZZARE PER LA RIPRODUZIONE DELL DA PARTE DEL MEDIAPLAYER
    public static final int FORCE_ORIENTATION_NONE = 0;
    /**
     * Values for the forceOrientation extra; NONE or any unknown value leaves the orientation to
     * the system.
     */
    public static final int FORCE_ORIENTATION_LANDSCAPE = 1;
    public static final int FORCE_ORIENTATION_PORTRAIT = 2;
    public static final int FORCE_ORIENTATION_CURRENT = 3;

    // PARAMETRI CHE POSSONO ESSERE INCLUSI NELL'INTENT PER AVVIARE QUESTO FORM
    public static final String KEY_EXTRA_MEDIA_TYPE = "mediatype";
    public static final String KEY_EXTRA_MEDIA_URI = "mediauri";
    public static final String KEY_EXTRA_AUTOPLAY = "autoplay";
    public static final String KEY_EXTRA_FORCE_ORIENTATION = "forceOrientation";

    // VALORI POSSIBILI PER IL PARAMETRO "mediaType" CONTENUTO NELL'INTENT
    public static final String MEDIA_TYPE_STREAMING_VIDEO = "streaming_video";
    /**
     * Any other mediatype leaves mVideoPlayer null, so nothing plays and the lifecycle forwards do
     * nothing.
     */
    public static final String MEDIA_TYPE_YOUTUBE_VIDEO = "youtube_video";

    private String mediaType = null;
    private String mediaUri = null;
    private int forceOrientation = FORCE_ORIENTATION_NONE;
    private boolean autoPlay = false;
    private FrameLayout youtubeMediaContainer = null;
    private FrameLayout streamingMediaContainer = null;
    private MdcVideoPlayer mVideoPlayer = null;

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_video_player);
        // Forzo il full screen per questo form
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // PARAMETRI CON CUI VIENE AVVIATO IL FORM
        Bundle intentExtras = getIntent().getExtras();
        // Missing extras fall back to an empty string, FORCE_ORIENTATION_NONE and false.
        mediaType = intentExtras.getString(KEY_EXTRA_MEDIA_TYPE, "");
        mediaUri = intentExtras.getString(KEY_EXTRA_MEDIA_URI, "");
        forceOrientation = intentExtras.getInt(KEY_EXTRA_FORCE_ORIENTATION, FORCE_ORIENTATION_NONE);
        autoPlay = intentExtras.getBoolean(KEY_EXTRA_AUTOPLAY, false);

        // WIDGET PRESENTI NEL LAYOUT
        youtubeMediaContainer = (FrameLayout)findViewById(R.id.youtube_mediacontainer);
        streamingMediaContainer = (FrameLayout)findViewById(R.id.streaming_mediacontainer);

        // GESTIRE ORIENTAMENTO SCHERMO
        switch (forceOrientation) {
            case FORCE_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case FORCE_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            // CURRENT locks the orientation in place when the form opens: landscape stays
            // landscape, and any other reported orientation becomes portrait.
            case FORCE_ORIENTATION_CURRENT:
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
        }

        // VISUALIZZARE IL MEDIA
        if(MEDIA_TYPE_YOUTUBE_VIDEO.equals(mediaType)){
            youtubeMediaContainer.setVisibility(View.VISIBLE);
            streamingMediaContainer.setVisibility(View.GONE);
            mVideoPlayer = new MdcYouTubeVideoPlayer(this);
        }
        else if(MEDIA_TYPE_STREAMING_VIDEO.equals(mediaType)){
            youtubeMediaContainer.setVisibility(View.GONE);
            streamingMediaContainer.setVisibility(View.VISIBLE);
            PlayerView videoPlayerView = (PlayerView) findViewById(R.id.streaming_mediaplayer);
            mVideoPlayer = new MdcStreamingMediaPlayer(this, videoPlayerView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle callback is forwarded only when onCreate built a player.
        if(mVideoPlayer != null){mVideoPlayer.onStart();}
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mVideoPlayer != null){mVideoPlayer.onStop();}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mVideoPlayer != null){mVideoPlayer.onPause();}
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mVideoPlayer != null){mVideoPlayer.onResume();}
    }

    /**
     * Base for both players. It has empty lifecycle hooks that subclasses override, and onError,
     * which shows the trimmed message and, when closeActivity is true, finishes the activity on
     * OK. As an inner class it reads the activity's mediaUri and autoPlay.
     */
    abstract class MdcVideoPlayer{
        protected FrmModel mActivity = null;
        public MdcVideoPlayer(FrmVideoPlayer mActivity){this.mActivity = mActivity;}
        void onStart(){}
        void onStop(){}
        void onPause(){}
        void onResume(){}

        void onError(final String message, final boolean closeActivity){
            mActivity.showDialog(StringUtils.trim(message), mActivity.getString(R.string.ok), new MessageDialog.DialogCallback() {
                @Override public void onPositiveButton(String inputValue) {
                    if(closeActivity == true){mActivity.finish();}
                }});
        }
    }

    class MdcYouTubeVideoPlayer extends MdcVideoPlayer{
        private YouTubePlayer mYoutubePlayer = null;
        private YouTubePlayerFragment mYouTubePlayerFragment = null;

        YouTubePlayer.OnInitializedListener onInitializedListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // A restored player is neither stored nor loaded again. With autoPlay true,
                // loadVideo starts playback; with false, cueVideo only prepares the video without
                // playing it.
                if(!wasRestored) {
                    mYoutubePlayer = youTubePlayer;
                    mYoutubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    if(autoPlay){
                        mYoutubePlayer.loadVideo(parseYoutubeMediaUri());
                    }
                    else{
                        mYoutubePlayer.cueVideo(parseYoutubeMediaUri());
                    }

                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                // Any initialization failure closes the activity once the dialog is confirmed.
                onError(errorReason != null ? errorReason.toString() : "", true);
            }
        };

        public MdcYouTubeVideoPlayer(FrmVideoPlayer mActivity){
            super(mActivity);
        }

        @Override
        void onStart() {
            // The fragment is created, initialized with the API key and added only on the first
            // onStart; later starts find the field set and do nothing.
            if(mYouTubePlayerFragment == null) {
                FragmentTransaction fullscreenFragmentTransaction = mActivity.getFragmentManager().beginTransaction();
                mYouTubePlayerFragment = YouTubePlayerFragment.newInstance();
                mYouTubePlayerFragment.initialize(FrmVideoPlayer.this.getString(R.string.youtubeApiKey), onInitializedListener);
                fullscreenFragmentTransaction.add(R.id.youtube_mediacontainer, mYouTubePlayerFragment);
                fullscreenFragmentTransaction.commit();
            }
        }

        /**
         * Stop, pause and resume are left empty; the added fragment receives the activity's
         * lifecycle through the FragmentManager.
         */
        @Override
        void onStop() {
        }

        @Override
        void onPause() {
        }

        @Override
        void onResume() {
        }

        private String parseYoutubeMediaUri(){
            // Takes the text after v= up to the next '&'; for example, watch?v=abc123&t=10s gives
            // abc123. A URI without v= is passed on unchanged as the video id.
            String youtubeMediaId = mediaUri;

            if(mediaUri != null && mediaUri.contains("v=")){
                String[] parts = mediaUri.split("v=");
                if(parts.length > 1) {
                    youtubeMediaId = parts[1];
                    int index = youtubeMediaId.indexOf('&');
                    if (index >= 0) {
                        youtubeMediaId = youtubeMediaId.substring(0, index);
                    }
                }
            }

            return youtubeMediaId;
        }
    }

    /**
     * Wraps an ExoPlayer that is built on start or resume and released on pause or stop. Before
     * each release it saves the window, position and play state, so the next player continues from
     * the same point.
     */
    class MdcStreamingMediaPlayer extends MdcVideoPlayer{
        private PlayerView mPlayerView;
        private SimpleExoPlayer mExoplayer = null;
        private MediaSource mVideoSource = null;
        private long startPosition = 0;
        /**
         * startWindow starts at 0, so even the first player seeks to window 0 at position 0.
         */
        private int startWindow = 0;

        Player.EventListener mEventListener = new Player.EventListener() {
            @Override public void onPlayerError(ExoPlaybackException error) {
                onError(error != null ? error.getMessage() : "", true);
            }
        };

        public MdcStreamingMediaPlayer(FrmVideoPlayer mActivity, PlayerView videoPlayerView){
            super(mActivity);
            mPlayerView = videoPlayerView;
        }

        @Override
        void onStart() {
            // onStart and onResume both call inizializeExoplayer, and onPause and onStop both call
            // finalizeExoplayer. The null checks inside make the second call of each pair do
            // nothing, so at most one player exists at a time.
            inizializeExoplayer();
        }

        @Override
        void onStop() {
            finalizeExoplayer();
        }

        @Override
        void onPause() {
            // The view is paused before the player is released; on resume the player is built
            // before the view resumes.
            if(mPlayerView != null){mPlayerView.onPause();}
            finalizeExoplayer();
        }

        @Override
        void onResume() {
            inizializeExoplayer();
            if(mPlayerView != null){mPlayerView.onResume();}
        }

        private void inizializeExoplayer(){
            // The player's view and media source both come from the shared mediaUri, parsed here
            // with Uri.parse.
            if (mExoplayer == null) {
                // Crea un nuovo player
                mExoplayer = ExoPlayerFactory.newSimpleInstance(mActivity);

                // Registra il listener per gli errori di riproduzione
                mExoplayer.addListener(mEventListener);

                // Configura il PlayerView
                mPlayerView.setPlayer(mExoplayer);

                // Costruisce uno DataSource factory in grado di costruire il DataSource per il MediaSource
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mActivity, Util.getUserAgent(mActivity, getString(R.string.app_name)));

                // Costruisce un MediaSource dall'Uri
                mVideoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(mediaUri));

                // Informo il player che che deve utilizzare l'insieme di media specificato
                mExoplayer.prepare(mVideoSource);

                // Avviare immediatamente la riproduzione?
                mExoplayer.setPlayWhenReady(autoPlay);

                // Riprende dalla posizione salvata, se presente
                boolean haveStartPosition = startWindow != C.INDEX_UNSET;
                // The seek comes before the final prepare, and resetPosition is passed as
                // !haveStartPosition, so the saved position is kept rather than reset to the
                // start.
                if (haveStartPosition) {
                    mExoplayer.seekTo(startWindow, startPosition);
                }

                mExoplayer.prepare(mVideoSource, !haveStartPosition, false);
            }
        }

        private void finalizeExoplayer(){
            // After the state is saved and the player released, mExoplayer is set to null so that
            // the next inizializeExoplayer builds a new player.
            if (mExoplayer != null) {
                //Be sure to call Player.release to release the resources associated with this instance
                updateExoplayerStartPosition();
                mExoplayer.release();
                mExoplayer = null;
            }
        }

        private void updateExoplayerStartPosition(){
            if(mExoplayer != null){
                // autoPlay is overwritten with the current play-when-ready state, so a player that
                // was playing when released starts playing again when rebuilt.
                autoPlay = mExoplayer.getPlayWhenReady();
                // A negative content position is clamped to 0 before it is stored.
                startPosition = Math.max(0, mExoplayer.getContentPosition());
                startWindow = mExoplayer.getCurrentWindowIndex();
            }
        }
    }
}
