/*
 * Tests the persisted per-source health that StreamHealthManager keeps for each channel. It covers
 * which results change a channel's state, when repeated provider failures hide it, and when a
 * channel is due again. ShadowSystemClock.advanceBy moves the clock the manager reads, so the
 * 30-minute and one-day waits pass at once. The last test writes a check time straight into the
 * manager's SharedPreferences under the key it expects: the hex SHA-256 of source, newline and
 * URL, plus a _checked suffix.
 */
package live.wazabanga.tv;

import static live.wazabanga.tv.StreamPlaybackProbe.Result.PLAYABLE;
import static live.wazabanga.tv.StreamPlaybackProbe.Result.PROVIDER_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StreamHealthManagerTest {
    private static final String URL = "http://streams.test/a.m3u8";
    private final StreamHealthManager health =
            new StreamHealthManager(RuntimeEnvironment.getApplication());

    private static void advanceMinutes(long minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
    }

    @Test
    public void thirdCountedProviderFailureHidesTheChannelUnderItsSourceOnly() {
        health.recordScanResult("a", URL, PROVIDER_ERROR);
        advanceMinutes(5);
        health.recordScanResult("a", URL, PROVIDER_ERROR); // same outage: not counted
        advanceMinutes(7);
        health.recordScanResult("a", URL, PROVIDER_ERROR);
        // Only the failures at minutes 0 and 12 were counted, so the state stays UNKNOWN and the
        // channel stays shown.
        assertEquals(StreamHealthManager.UNKNOWN, health.getState("a", URL));
        assertTrue(health.shouldDisplay("a", URL));
        advanceMinutes(11);
        // The third counted failure, at minute 23, hides the channel under source a only; source b
        // with the same URL is untouched.
        health.recordScanResult("a", URL, PROVIDER_ERROR);
        assertEquals(StreamHealthManager.UNAVAILABLE, health.getState("a", URL));
        assertFalse(health.shouldDisplay("a", URL));
        assertTrue(health.shouldDisplay("b", URL));

        // A success starts the count over: two more failures do not hide it again.
        health.markPlayable("a", URL);
        assertEquals(StreamHealthManager.PLAYABLE, health.getState("a", URL));
        // After markPlayable, one failure drops the state to UNKNOWN, and two failures 11 minutes
        // apart are not enough to hide the channel.
        health.markFailed("a", URL);
        advanceMinutes(11);
        health.markFailed("a", URL);
        assertEquals(StreamHealthManager.UNKNOWN, health.getState("a", URL));
    }

    @Test
    public void onlyProviderErrorsChangeTheStateOthersMoveTheCheckTime() {
        health.recordScanResult("a", URL, PLAYABLE);
        // No result other than PROVIDER_ERROR moves a PLAYABLE channel off PLAYABLE.
        for (StreamPlaybackProbe.Result result : StreamPlaybackProbe.Result.values()) {
            if (result == PLAYABLE || result == PROVIDER_ERROR) continue;
            health.recordScanResult("a", URL, result);
            assertEquals(StreamHealthManager.PLAYABLE, health.getState("a", URL));
        }
        // A TIMEOUT leaves a new channel UNKNOWN but still stores a check time, so the channel is
        // not due right away.
        health.recordScanResult("b", URL, StreamPlaybackProbe.Result.TIMEOUT);
        assertEquals(StreamHealthManager.UNKNOWN, health.getState("b", URL));
        assertFalse(health.shouldRetry("b", URL));
    }

    @Test
    public void playableChannelsAreDueAfterADayOthersAfterThirtyMinutes() throws Exception {
        // A channel never checked is due.
        assertTrue(health.shouldRetry("a", URL));
        health.recordScanResult("a", URL, PLAYABLE);
        health.recordScanResult("b", URL, PROVIDER_ERROR);
        advanceMinutes(29);
        assertFalse(health.shouldRetry("b", URL));
        advanceMinutes(1);
        // The provider-error channel becomes due at exactly 30 minutes, not at 29.
        assertTrue(health.shouldRetry("b", URL));
        assertFalse(health.shouldRetry("a", URL));
        // 1440 - 30 = 1410 more minutes puts the playable channel exactly one day past its check,
        // which makes it due.
        advanceMinutes(24 * 60 - 30);
        assertTrue(health.shouldRetry("a", URL));

        // A check time in the future, as after the clock moved back, is not due.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(("c\n" + URL).getBytes(StandardCharsets.UTF_8));
        // commit() writes synchronously, so the manager reads this value on its next call.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("wazabanga_stream_health", Context.MODE_PRIVATE).edit()
                .putLong(String.format("%064x_checked", new BigInteger(1, hash)),
                        System.currentTimeMillis() + 60_000)
                .commit();
        // A check time 60 seconds in the future does not count as due.
        assertFalse(health.shouldRetry("c", URL));
    }
}
