/*
 * Persists per-stream health in SharedPreferences under a SHA-256 hex digest of the source key and
 * URL. Each stream has entries for state, failure count, last counted failure and last check time.
 * A success sets the state to PLAYABLE and clears failures, while failures spaced at least ten
 * minutes apart are counted and the third marks the stream UNAVAILABLE, which shouldDisplay hides.
 * shouldRetry uses the check time to decide when a stream is due again, and every public method is
 * synchronized on the instance.
 */
package live.wazabanga.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Stores user playback outcomes so failed channels can be retried later. */
public final class StreamHealthManager {
    public static final int UNKNOWN = 0;
    public static final int PLAYABLE = 1;
    public static final int UNAVAILABLE = 2;
    private static final int FAILURE_THRESHOLD = 3;
    /**
     * Ten minutes; a failure reported sooner than this after the last counted one is ignored.
     */
    private static final long MIN_FAILURE_GAP_MS = 10L * 60L * 1000L;
    /**
     * Thirty minutes between rechecks for any stream not in the PLAYABLE state.
     */
    private static final long RETRY_INTERVAL_MS = 30L * 60L * 1000L;

    private final SharedPreferences prefs;

    public StreamHealthManager(Context context) {
        this(context.getApplicationContext()
                .getSharedPreferences("wazabanga_stream_health", Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences directly and rejects null here rather than on the first read.
     */
    StreamHealthManager(SharedPreferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException("preferences must not be null");
        }
        prefs = preferences;
    }

    private String key(String sourceKey, String url) {
        // The newline separates the two parts before hashing, and the digest gives a fixed
        // 64-character lowercase hex prefix for every key.
        String value = sourceKey + "\n" + url;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff turns each signed byte into 0 to 255, so every byte prints as
            // exactly two hex digits.
            for (byte b : hash) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public synchronized void markPlayable(String sourceKey, String url) {
        String storageKey = key(sourceKey, url);
        prefs.edit()
                .putInt(storageKey + "_state", PLAYABLE)
                .putInt(storageKey + "_failures", 0)
                .remove(storageKey + "_last_failure")
                .putLong(storageKey + "_checked", System.currentTimeMillis())
                .apply();
    }

    public synchronized void markFailed(String sourceKey, String url) {
        String storageKey = key(sourceKey, url);
        long now = System.currentTimeMillis();
        long lastFailure = prefs.getLong(storageKey + "_last_failure", 0);
        // With a counted failure at minute 0, a report at minute 5 returns here unchanged, while
        // one at minute 12 is counted as the second.
        if (lastFailure > 0 && now - lastFailure < MIN_FAILURE_GAP_MS) return;

        // The count sets the state: failures 1 and 2 store UNKNOWN, even over a previous PLAYABLE,
        // and the third and later store UNAVAILABLE.
        int failures = prefs.getInt(storageKey + "_failures", 0) + 1;
        prefs.edit()
                .putLong(storageKey + "_last_failure", now)
                .putInt(storageKey + "_failures", failures)
                .putInt(storageKey + "_state",
                        failures >= FAILURE_THRESHOLD ? UNAVAILABLE : UNKNOWN)
                .putLong(storageKey + "_checked", System.currentTimeMillis())
                .apply();
    }

    /** Changes the stored state only for results attributable to the stream itself. */
    public synchronized void recordScanResult(String sourceKey, String url,
            StreamPlaybackProbe.Result result) {
        if (sourceKey == null || sourceKey.isEmpty() || url == null || url.isEmpty()
                || result == null) {
            return;
        }
        // Only PROVIDER_ERROR adds a failure; the other four error results touch only the check
        // time, so they neither hide nor restore a stream.
        switch (result) {
            case PLAYABLE:
                markPlayable(sourceKey, url);
                break;
            case PROVIDER_ERROR:
                markFailed(sourceKey, url);
                break;
            case TIMEOUT:
            case NETWORK_ERROR:
            case UNSUPPORTED:
            case OTHER_ERROR:
                recordInconclusiveScan(sourceKey, url);
                break;
        }
    }

    public synchronized int getState(String sourceKey, String url) {
        return prefs.getInt(key(sourceKey, url) + "_state", UNKNOWN);
    }

    public synchronized boolean shouldDisplay(String sourceKey, String url) {
        return getState(sourceKey, url) != UNAVAILABLE;
    }

    /** Returns true when a channel has not been scanned inside the retry window. */
    public synchronized boolean shouldRetry(String sourceKey, String url) {
        if (sourceKey == null || sourceKey.isEmpty() || url == null || url.isEmpty()) {
            return false;
        }
        String storageKey = key(sourceKey, url);
        long now = System.currentTimeMillis();
        long checked = prefs.getLong(storageKey + "_checked", 0);
        if (checked <= 0) return true;
        long elapsed = now - checked;
        // A check time in the future, as after the clock is set back, blocks retries until the
        // clock passes it.
        if (elapsed < 0) return false;

        // Playable streams are rechecked daily, all others after the retry interval.
        long interval = getState(sourceKey, url) == PLAYABLE
                ? 24L * 60L * 60L * 1000L
                : RETRY_INTERVAL_MS;
        // Checked two hours ago, a PLAYABLE stream is not due since 7,200,000 ms is under
        // 86,400,000, while an UNKNOWN or UNAVAILABLE one is due because that exceeds 1,800,000.
        return elapsed >= interval;
    }

    /** Records the check time without changing the stored playback outcome. */
    public synchronized void recordInconclusiveScan(String sourceKey, String url) {
        if (sourceKey == null || sourceKey.isEmpty() || url == null || url.isEmpty()) {
            return;
        }
        String storageKey = key(sourceKey, url);
        prefs.edit().putLong(storageKey + "_checked", System.currentTimeMillis()).apply();
    }
}
