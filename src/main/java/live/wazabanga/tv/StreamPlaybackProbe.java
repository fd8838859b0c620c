/*
 * Tests one URL by playing it muted in a new ExoPlayer and reports at most one Result. That result
 * is PLAYABLE after 5 s of uninterrupted playback, the classified error if the player fails, or
 * TIMEOUT 15 s after the check starts. The finished flag guards finish, so whichever outcome comes
 * first wins and the player and both timers are released. Calling check again, or cancel, discards
 * the previous check without a callback.
 */
package live.wazabanga.tv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Locale;

/**
 * Validates one media stream by briefly starting playback. The stream only
 * counts as playable once the player has kept playing for a few seconds.
 */
public final class StreamPlaybackProbe {
    public interface Callback {
        void onResult(Result result);
    }

    public enum Result {
        PLAYABLE,
        TIMEOUT,
        NETWORK_ERROR,
        PROVIDER_ERROR,
        UNSUPPORTED,
        OTHER_ERROR
    }

    private static final long CONFIRM_MS = 5000;
    private static final long TIMEOUT_MS = 15000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private Callback callback;
    /**
     * Starts true so the runnables and the error listener do nothing before the first check.
     */
    private boolean finished = true;

    private final Runnable confirm = () -> {
        if (!finished && player != null && player.isPlaying()) finish(Result.PLAYABLE);
    };

    private final Runnable timeout = () -> finish(Result.TIMEOUT);

    public StreamPlaybackProbe(Context context) {
        this.context = context.getApplicationContext();
    }

    public void check(String rawUrl, Callback onResult) {
        cancel();
        // A null URL or callback returns after the cancel with no result reported.
        if (rawUrl == null || onResult == null) return;
        Uri uri = Uri.parse(rawUrl);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("http")
                && !scheme.equalsIgnoreCase("https"))) {
            // Reported synchronously, before any player is created.
            onResult.onResult(Result.OTHER_ERROR);
            return;
        }

        callback = onResult;
        finished = false;
        player = new ExoPlayer.Builder(context).build();
        player.setVolume(0);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Every change restarts the 5 s window: a stream that plays 3 s, buffers, then
                // plays again is confirmed only after 5 s of the second stretch, provided the 15 s
                // timeout has not fired.
                handler.removeCallbacks(confirm);
                if (isPlaying && !finished) handler.postDelayed(confirm, CONFIRM_MS);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                finish(StreamErrorClassifier.classify(error));
            }
        });

        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (path.endsWith(".m3u8") || path.contains("/hls/") || path.endsWith(".m3u")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (path.endsWith(".mpd")) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        player.setMediaItem(item.build());
        // The timeout is posted before prepare, so loading time counts toward the 15 s.
        handler.postDelayed(timeout, TIMEOUT_MS);
        player.prepare();
        player.play();
    }

    private void finish(Result result) {
        if (finished) return;
        finished = true;
        // The callback is taken and cleared before release, so a callback that starts another
        // check on this probe is neither overwritten nor repeated.
        Callback listener = callback;
        callback = null;
        release();
        if (listener != null) listener.onResult(result);
    }

    public void cancel() {
        finished = true;
        callback = null;
        release();
    }

    private void release() {
        handler.removeCallbacks(confirm);
        handler.removeCallbacks(timeout);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
