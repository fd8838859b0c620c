/*
 * Tests StreamPlaybackProbe, which plays a URL and reports a single Result through a callback. A
 * served stream counts as PLAYABLE only after five seconds of looper time. Failures come from what
 * the server did: a 404, a refused connection or no answer at all. A cancelled check never
 * reports.
 */
package live.wazabanga.tv;

import static android.os.Looper.getMainLooper;
import static java.util.Collections.singletonList;
import static live.wazabanga.tv.TestStreams.awaitMain;
import static live.wazabanga.tv.TestStreams.awaitPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamPlaybackProbeTest {
    private final TestStreams streams = new TestStreams();
    private final StreamPlaybackProbe probe =
            new StreamPlaybackProbe(RuntimeEnvironment.getApplication());
    private final List<StreamPlaybackProbe.Result> results = new ArrayList<>();

    public StreamPlaybackProbeTest() throws Exception {
    }

    @After
    public void stopStreams() {
        streams.close();
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void servedPlaylistIsPlayableAfterFiveSecondsOfPlaying() {
        probe.check(streams.url("/live/channel.m3u8"), results::add);
        // Lets the player's background loader post its first message to the main looper before the
        // clock starts to move.
        awaitPost();
        idleFor(4999);
        assertTrue(results.isEmpty());
        // 4999 ms gives no result and one more millisecond gives PLAYABLE, so the threshold is
        // exactly 5000 ms.
        idleFor(1);
        assertEquals(singletonList(StreamPlaybackProbe.Result.PLAYABLE), results);
    }

    @Test
    public void progressiveStreamIsNotReadAsPlaylist() {
        // Transport stream bytes under a .ts path play as well, not only an HLS playlist.
        probe.check(streams.url("/media/channel.ts"), results::add);
        awaitPost();
        idleFor(5000);
        assertEquals(singletonList(StreamPlaybackProbe.Result.PLAYABLE), results);
    }

    @Test
    public void failuresAreClassifiedFromWhatTheServerAnswered() throws Exception {
        probe.check(streams.url("/gone/channel"), results::add);
        awaitMain(() -> results.size() == 1);
        int closedPort;
        // Binding port 0 and closing the socket yields a local port with most likely nothing
        // listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        probe.check("http://127.0.0.1:" + closedPort + "/live.m3u8", results::add);
        awaitMain(() -> results.size() == 2);
        probe.check(streams.url("/stall/channel.m3u8"), results::add);
        // The stall path never answers, and 15 seconds of looper time is enough for the probe to
        // report TIMEOUT.
        idleFor(15_000);
        // The ftp result is reported during check() itself, since the assertion follows with no
        // looper step.
        probe.check("ftp://127.0.0.1/channel.m3u8", results::add);
        assertEquals(List.of(StreamPlaybackProbe.Result.PROVIDER_ERROR,
                StreamPlaybackProbe.Result.NETWORK_ERROR, StreamPlaybackProbe.Result.TIMEOUT,
                StreamPlaybackProbe.Result.OTHER_ERROR), results);
    }

    @Test
    public void cancelledCheckNeverReports() {
        probe.check(streams.url("/gone/channel"), results::add);
        // Cancelling right after check() silences even the quick 404 over 15 seconds of looper
        // time.
        probe.cancel();
        awaitPost();
        idleFor(15_000);
        assertTrue(results.isEmpty());
    }
}
