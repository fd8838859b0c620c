/*
 * Tests StreamHealthScanner, which probes queued URLs one at a time and reports each result, the
 * progress and the end of a batch to a Listener. The recorder turns every callback into one string
 * in events, keeping only the URL's last path segment. That way a whole run of callbacks is
 * compared in a single assertion.
 */
package live.wazabanga.tv;

import static live.wazabanga.tv.TestStreams.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamHealthScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestStreams streams = new TestStreams();
    private final StreamHealthScanner scanner = new StreamHealthScanner(context);
    private final List<String> events = new ArrayList<>();
    private final StreamHealthScanner.Listener recorder = new StreamHealthScanner.Listener() {
        @Override
        public void onScanProgress(int completed, int total) {
            events.add(completed + "/" + total);
        }

        @Override
        public void onStreamChecked(String url, StreamPlaybackProbe.Result result) {
            events.add(url.substring(url.lastIndexOf('/') + 1) + " " + result);
        }

        @Override
        public void onScanFinished() {
            events.add("finished");
        }
    };

    public StreamHealthScannerTest() throws Exception {
    }

    @After
    public void stopStreams() {
        streams.close();
    }

    @Test
    public void queuesAtMostTwentyHttpUrlsAndDropsResultsAfterCancel() {
        // The ftp URL is dropped and the repeated /gone/0 is queued once, so /gone/0 plus the
        // first 19 stall URLs fill the 20 places.
        List<String> urls = new ArrayList<>(List.of("ftp://127.0.0.1/x", streams.url("/gone/0"),
                streams.url("/gone/0")));
        for (int i = 0; i < 25; i++) urls.add(streams.url("/stall/" + i));
        scanner.prepare(urls);
        scanner.start(recorder);
        // Waits for the /gone/0 result and its progress; the next probe hits a stall URL that
        // never answers.
        awaitMain(() -> events.size() == 2);
        scanner.cancel();
        // 15 seconds of looper time is enough for the stalled probe to time out, yet after cancel
        // nothing more reaches events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(List.of("0 PROVIDER_ERROR", "1/20"), events);
    }

    @Test
    public void checksDueChannelsOneAtATimeUnavailableFirst() {
        StreamHealthManager health = new StreamHealthManager(context);
        String unavailable = streams.url("/gone/unavailable");
        String playable = streams.url("/live/playable.m3u8");
        // Three failures counted 11 minutes apart make this channel unavailable.
        for (int i = 0; i < 3; i++) {
            health.markFailed("src", unavailable);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        }
        health.markPlayable("src", playable);
        // After 30 minutes the unavailable channel is due again, while the playable one is not due
        // for a day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        String unknown = streams.url("/gone/unknown");
        // Only unknown (queued once) and unavailable are eligible: the ftp URL is dropped and
        // playable is not due.
        scanner.prepareEligible("src", List.of(unknown, playable, "ftp://127.0.0.1/x",
                unavailable, unknown), health);
        scanner.start(recorder);
        awaitMain(() -> events.contains("finished"));
        // A second start with nothing queued adds no event.
        scanner.start(recorder);
        // The unavailable channel is checked ahead of the unknown one, despite the input order.
        assertEquals(List.of("unavailable PROVIDER_ERROR", "1/2", "unknown PROVIDER_ERROR", "2/2",
                "finished"), events);
    }
}
