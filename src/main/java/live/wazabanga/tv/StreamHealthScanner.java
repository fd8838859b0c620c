/*
 * Runs a batch of stream checks, one StreamPlaybackProbe at a time. Callers fill the queue with
 * prepare or prepareEligible, both of which cancel any running scan first, and then call start.
 * Each probe result removes its URL from the active set, updates the counters, notifies the
 * listener and starts the next probe. onScanFinished fires once nothing is pending or active, and
 * cancel stops running probes and advances a generation counter so results from an earlier scan
 * are ignored.
 */
package live.wazabanga.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Processes channels one at a time, so at most one probe player runs at once.
 */
public final class StreamHealthScanner {
    public interface Listener {
        void onScanProgress(int completed, int total);

        void onStreamChecked(String url, StreamPlaybackProbe.Result result);

        void onScanFinished();
    }

    private static final int MAX_CONCURRENT_CHECKS = 1;
    private static final int MAX_BATCH_SIZE = 20;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private final Set<String> active = new HashSet<>();
    private final Map<String, StreamPlaybackProbe> probes = new HashMap<>();
    /**
     * Incremented by each cancel; a probe callback whose captured value differs belongs to an
     * earlier scan and is dropped.
     */
    private int generation = 0;
    /**
     * Set by cancel and again when a scan finishes, which makes the finish callback fire once and
     * makes start a no-op until the next prepare.
     */
    private boolean cancelled = false;
    private int completed = 0;
    private int total = 0;

    public StreamHealthScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void prepare(Collection<String> urls) {
        cancel();
        cancelled = false;
        completed = 0;
        pending.clear();
        Set<String> unique = new HashSet<>();
        for (String url : urls) {
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) continue;
            if (!unique.add(url)) continue;
            pending.add(url);
            if (pending.size() >= MAX_BATCH_SIZE) break;
        }
        total = pending.size();
    }

    /**
     * Queues only channels that are due for a recheck. Known-unavailable
     * streams are queued before the others.
     */
    public void prepareEligible(String sourceKey, Collection<String> urls,
            StreamHealthManager healthManager) {
        cancel();
        cancelled = false;
        completed = 0;
        total = 0;
        // With missing arguments cancel has already emptied the queue, so a following start
        // reports onScanFinished immediately.
        if (sourceKey == null || sourceKey.isEmpty() || urls == null
                || healthManager == null) {
            return;
        }
        Set<String> unique = new HashSet<>();
        ArrayList<String> unavailable = new ArrayList<>();
        ArrayList<String> unknown = new ArrayList<>();
        for (String url : urls) {
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                continue;
            }
            // A URL counts as seen even when it is not due, so a later duplicate is not
            // reconsidered.
            if (!unique.add(url) || !healthManager.shouldRetry(sourceKey, url)) continue;
            if (healthManager.getState(sourceKey, url) == StreamHealthManager.UNAVAILABLE) {
                unavailable.add(url);
            } else if (unknown.size() < MAX_BATCH_SIZE) {
                unknown.add(url);
            }
        }
        // Unavailable streams go first: with 5 unavailable and 30 other due URLs the queue holds
        // the 5 and then 15 others, for a total of 20.
        for (String url : unavailable) {
            if (pending.size() >= MAX_BATCH_SIZE) break;
            pending.add(url);
        }
        for (String url : unknown) {
            if (pending.size() >= MAX_BATCH_SIZE) break;
            pending.add(url);
        }
        total = pending.size();
    }

    public boolean hasPendingChecks() {
        return !pending.isEmpty();
    }

    public void start(Listener listener) {
        if (cancelled) return;
        scheduleNext(listener);
    }

    private void scheduleNext(Listener listener) {
        if (cancelled) return;
        // With MAX_CONCURRENT_CHECKS at 1 this starts at most one probe per call; the next one is
        // started from the previous probe's callback.
        while (active.size() < MAX_CONCURRENT_CHECKS && !pending.isEmpty()) {
            String url = pending.poll();
            active.add(url);
            StreamPlaybackProbe probe = new StreamPlaybackProbe(context);
            probes.put(url, probe);
            int checkGeneration = generation;
            probe.check(url, result -> {
                // Results arriving after cancel or a new prepare are discarded, leaving the
                // counters and the listener untouched.
                if (cancelled || checkGeneration != generation) return;
                probes.remove(url);
                active.remove(url);
                completed++;
                if (listener != null) {
                    listener.onStreamChecked(url, result);
                    listener.onScanProgress(completed, total);
                }
                scheduleNext(listener);
            });
        }
        if (pending.isEmpty() && active.isEmpty() && listener != null && !cancelled) {
            cancelled = true;
            listener.onScanFinished();
        }
    }

    public void cancel() {
        cancelled = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        // The values are copied before cancelling; each probe.cancel clears that probe's callback,
        // so a stopped probe reports nothing.
        for (StreamPlaybackProbe probe : new ArrayList<>(probes.values())) {
            probe.cancel();
        }
        probes.clear();
        pending.clear();
        active.clear();
    }
}
