// Stand-in for AndroidX Media3, which no registry here serves. It decodes and renders nothing: it
// requests the item's URI for real and reports what the server answered as Media3's events.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches the item's URI on a daemon thread after prepare, checks the status and start of the
 * body, then posts onPlayerError or STATE_READY (and onIsPlayingChanged after play) to the
 * builder's looper; unlike Media3 it decodes nothing and never reaches STATE_ENDED.
 */
public final class ExoPlayer implements Player {
    /** Only the start of a body is read: enough for a playlist, and an endless stream ends. */
    private static final int MAX_BODY_BYTES = 64 * 1024;

    private final Handler handler;
    private final String userAgent;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem item;
    private Thread loader;
    private volatile HttpURLConnection connection;
    private volatile boolean released;
    private boolean ready;
    private boolean playWhenReady;
    private boolean playing;
    private long playingSince;
    private boolean live;

    private ExoPlayer(Looper looper, String userAgent) {
        handler = new Handler(looper);
        this.userAgent = userAgent;
    }

    public static final class Builder {
        private String userAgent;

        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) {
            userAgent = factory.dataSourceFactory.getUserAgent();
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(Looper.myLooper(), userAgent);
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem;
    }

    /** No sound is played. */
    public void setVolume(float volume) {
    }

    public void prepare() {
        if (item == null || loader != null || released) return;
        MediaItem requested = item;
        loader = new Thread(() -> load(requested), "ExoPlayer-loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void play() {
        playWhenReady = true;
        if (ready) setPlaying(true);
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isCurrentMediaItemLive() {
        return ready && live;
    }

    public boolean isCurrentMediaItemDynamic() {
        return ready && live;
    }

    public boolean isCurrentMediaItemSeekable() {
        return ready && !live;
    }

    /** C.TIME_UNSET: no media is measured. */
    public long getDuration() {
        // Always C.TIME_UNSET here, where Media3 reports the duration once known.
        return Long.MIN_VALUE + 1;
    }

    public long getCurrentPosition() {
        // Wall-clock time since playing began, not a media position as in Media3.
        return playing ? SystemClock.elapsedRealtime() - playingSince : 0;
    }

    public void release() {
        released = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
        if (loader != null) loader.interrupt();
    }

    private void load(MediaItem requested) {
        PlaybackException error = null;
        String body = "";
        try {
            HttpURLConnection http =
                    (HttpURLConnection) new URL(requested.uri.toString()).openConnection();
            connection = http;
            if (userAgent != null) http.setRequestProperty("User-Agent", userAgent);
            int status = http.getResponseCode();
            if (status < 200 || status > 299) {
                error = new PlaybackException("Bad HTTP status",
                        new HttpDataSource.InvalidResponseCodeException(status),
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            } else {
                try (InputStream in = http.getInputStream()) {
                    body = new String(in.readNBytes(MAX_BODY_BYTES), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException connectionError) {
            error = new PlaybackException("Connection failed", connectionError,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        if (error == null) error = checkBody(requested.mimeType, body);
        PlaybackException result = error;
        // Only HLS without #EXT-X-ENDLIST counts as live; DASH is never live here, while Media3
        // reads the manifest's dynamic type.
        boolean isLive = MimeTypes.APPLICATION_M3U8.equals(requested.mimeType)
                && !body.contains("#EXT-X-ENDLIST");
        handler.post(() -> {
            if (released) return;
            if (result != null) {
                for (Player.Listener listener : listeners) listener.onPlayerError(result);
                return;
            }
            live = isLive;
            ready = true;
            for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(STATE_READY);
            if (playWhenReady) setPlaying(true);
        });
    }

    /** Whether the body fits the item's format: an HLS or DASH manifest, or any media at all. */
    private static PlaybackException checkBody(String mimeType, String body) {
        boolean fits;
        int code = PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        if (MimeTypes.APPLICATION_M3U8.equals(mimeType)) {
            fits = body.startsWith("#EXTM3U");
        } else if (MimeTypes.APPLICATION_MPD.equals(mimeType)) {
            fits = body.contains("<MPD");
        } else {
            fits = !body.isEmpty();
            code = PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
        }
        return fits ? null : new PlaybackException("Unreadable media", null, code);
    }

    private void setPlaying(boolean isPlaying) {
        if (playing == isPlaying) return;
        playing = isPlaying;
        playingSince = SystemClock.elapsedRealtime();
        for (Player.Listener listener : listeners) listener.onIsPlayingChanged(isPlaying);
    }
}
