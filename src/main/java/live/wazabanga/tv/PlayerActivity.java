/*
 * Shows one stream full screen. onCreate reads the URL and playback mode from the launching intent
 * and finishes at once unless the URL parses with a host and an http or https scheme. It then
 * builds a black FrameLayout holding a PlayerView with an error TextView over it. onStart creates
 * the ExoPlayer and onStop releases it, so a player exists only while the activity is started.
 * Live mode strips the seek and skip controls, and a playback error swaps the video for a message
 * naming the cause.
 */
package live.wazabanga.tv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public final class PlayerActivity extends Activity {
    public static final String EXTRA_URL = "stream_url";
    public static final String EXTRA_MODE = "playback_mode";
    public static final String MODE_LIVE = "live";
    public static final String MODE_VOD = "vod";

    private PlayerView view;
    private TextView error;
    private ExoPlayer player;
    /**
     * May be null when the extra is absent; only an exact MODE_LIVE match changes the controls, so
     * any other value plays with the full controller.
     */
    private String playbackMode;
    private Uri uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String raw = getIntent().getStringExtra(EXTRA_URL);
        uri = raw == null ? null : Uri.parse(raw);
        playbackMode = getIntent().getStringExtra(EXTRA_MODE);
        // Rejects a missing URL, one without a host, and any scheme other than http or https,
        // compared case-insensitively; an rtmp URL or a bare path closes the activity before any
        // view is built.
        if (uri == null || uri.getHost() == null
                || (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))) {
            finish();
            return;
        }
        // Also set again in onStart, because onStop clears the flag and a restarted activity would
        // otherwise let the screen sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        view = new PlayerView(this);
        view.setUseController(true);
        view.setFocusable(true);
        root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        error = new TextView(this);
        error.setTextColor(Color.WHITE);
        error.setTextSize(20);
        error.setGravity(Gravity.CENTER);
        error.setPadding(32, 24, 32, 24);
        // Stays hidden until onPlayerError fills it in; startPlayer hides it again so a restart
        // begins with the video showing.
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private void startPlayer() {
        // Returns early when a player already exists, so repeated calls never build a second one;
        // releasePlayer nulls the field to allow the next start.
        if (player != null || uri == null) return;
        error.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("StreamTV/1.0 (https://www.streamtv.example)");
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(httpFactory);
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(sourceFactory).build();
        view.setPlayer(player);
        // For live streams the multi-window time bar and the previous, next, rewind and
        // fast-forward buttons are hidden.
        if (MODE_LIVE.equals(playbackMode)) {
            view.setShowMultiWindowTimeBar(false);
            view.setShowPreviousButton(false);
            view.setShowNextButton(false);
            view.setShowRewindButton(false);
            view.setShowFastForwardButton(false);
            // findViewById returns null when the controller layout lacks an id, so each lookup is
            // checked before hiding the position, duration and progress views.
            View position = view.findViewById(androidx.media3.ui.R.id.exo_position);
            View duration = view.findViewById(androidx.media3.ui.R.id.exo_duration);
            View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (position != null) position.setVisibility(View.GONE);
            if (duration != null) duration.setVisibility(View.GONE);
            if (progress != null) progress.setVisibility(View.GONE);
        }
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    Log.i("WAZA_PLAYER",
                        "mode=" + playbackMode
                            + " live=" + player.isCurrentMediaItemLive()
                            + " dynamic=" + player.isCurrentMediaItemDynamic()
                            + " seekable=" + player.isCurrentMediaItemSeekable()
                            + " durationMs=" + player.getDuration()
                            + " positionMs=" + player.getCurrentPosition());
                }
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException playbackError) {
                String detail;
                // For a bad HTTP status, the cause chain is walked to the first
                // InvalidResponseCodeException. The status stays -1 if none is found, which
                // selects the generic wording; a 403 response yields "The source returned HTTP
                // 403."
                if (playbackError.errorCode
                        == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                    int status = -1;
                    Throwable cause = playbackError;
                    while (cause != null) {
                        if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                            status =
                                ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                            break;
                        }
                        cause = cause.getCause();
                    }
                    detail = status > 0
                        ? "The source returned HTTP " + status + "."
                        : "The source returned an HTTP error.";
                } else {
                    detail = "The source may be unavailable or use a format this TV cannot decode.";
                }
                // The text joins the detail, Media3's error code name and a hint on separate
                // lines; the player is not released here and stays until onStop.
                error.setText(detail + "\n" + playbackError.getErrorCodeName()
                    + "\nPress Back to choose another channel.");
                view.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
        // The path is lower-cased so extensions match in any case: "/live/Ch1.M3U8" becomes
        // "/live/ch1.m3u8" and is played as HLS, ".mpd" selects DASH, and any other path leaves
        // the MIME type unset for the media source factory to infer.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (path.endsWith(".m3u8") || path.contains("/hls/") || path.endsWith(".m3u")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (path.endsWith(".mpd")) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        player.setMediaItem(item.build());
        player.prepare();
        player.play();
        view.requestFocus();
    }

    private void releasePlayer() {
        // Nulling the field lets the next startPlayer build a fresh player when the activity is
        // started again.
        if (player != null) {
            player.release();
            player = null;
        }
        // The null check covers an onCreate that returned before creating the view.
        if (view != null) view.setPlayer(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startPlayer();
    }

    @Override
    protected void onStop() {
        // Releasing here rather than in onDestroy frees the player as soon as the activity stops;
        // onStart rebuilds it from the stored uri.
        releasePlayer();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }
}
