/*
 * Starts PlayerActivity directly with URL and mode extras and checks what it shows. A served
 * playlist gets the player view, a 404 gets the error text, and a URL with no host or a non-http
 * scheme finishes at once. Live mode also hides the time controls. Each player that gets going
 * writes a line under the WAZA_PLAYER log tag, so the tests wait on ShadowLog for it.
 */
package live.wazabanga.tv;

import static live.wazabanga.tv.TestStreams.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final TestStreams streams = new TestStreams();

    public PlayerActivityTest() throws Exception {
    }

    @After
    public void stopStreams() {
        streams.close();
    }

    /**
     * Returns the controller before any lifecycle step, so each test picks setup() or create() for
     * itself.
     */
    private static ActivityController<PlayerActivity> player(String url, String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_URL, url).putExtra(PlayerActivity.EXTRA_MODE, mode);
        return Robolectric.buildActivity(PlayerActivity.class, intent);
    }

    /** The root's children: the player view, then the error text. */
    private static View child(PlayerActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void servedPlaylistPlaysAndARestartBuildsANewPlayer() {
        ActivityController<PlayerActivity> controller =
                player(streams.url("/live/channel.m3u8"), PlayerActivity.MODE_LIVE).setup();
        // Polls the main looper until the first log line appears.
        awaitMain(() -> !ShadowLog.getLogsForTag("WAZA_PLAYER").isEmpty());
        PlayerActivity activity = controller.get();
        assertEquals(View.VISIBLE, child(activity, 0).getVisibility());
        assertEquals(View.GONE, child(activity, 1).getVisibility());
        // The log line describes the live playlist as live, dynamic and not seekable.
        assertTrue(ShadowLog.getLogsForTag("WAZA_PLAYER").get(0).msg
                .startsWith("mode=live live=true dynamic=true seekable=false"));

        // A player still held after onStop would keep onStart from building and starting another.
        controller.stop().restart();
        // A second log line proves onStart built and started a new player after the restart.
        awaitMain(() -> ShadowLog.getLogsForTag("WAZA_PLAYER").size() == 2);
    }

    @Test
    public void missingStreamShowsTheHttpStatus() {
        // The mode extra is null here; only the error path is under test.
        PlayerActivity activity = player(streams.url("/gone/channel.m3u8"), null).setup().get();
        awaitMain(() -> child(activity, 1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, child(activity, 0).getVisibility());
        // The text joins the HTTP status message, the error code name and a hint, one per line.
        assertEquals("The source returned HTTP 404.\nERROR_CODE_IO_BAD_HTTP_STATUS\n"
                + "Press Back to choose another channel.",
                ((TextView) child(activity, 1)).getText().toString());
    }

    @Test
    public void urlWithoutHostOrHttpSchemeFinishesBeforeAnyView() {
        // The first URL has the http scheme but no host; the second has a host but is not http.
        for (String url : new String[] {"http:/channel.m3u8", "rtsp://127.0.0.1/channel"}) {
            // Only create() runs, so the URL is rejected in onCreate, before setContentView.
            PlayerActivity activity = player(url, null).create().get();
            assertTrue(activity.isFinishing());
            assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void liveModeHidesThePositionProgressAndDurationViews() {
        int[] ids = {androidx.media3.ui.R.id.exo_position, androidx.media3.ui.R.id.exo_progress,
                androidx.media3.ui.R.id.exo_duration};
        PlayerActivity live = player(streams.url("/live/a.m3u8"), PlayerActivity.MODE_LIVE)
                .setup().get();
        // The same playlist in VOD mode keeps the controls visible, so the mode extra alone
        // decides their visibility.
        PlayerActivity vod = player(streams.url("/live/a.m3u8"), PlayerActivity.MODE_VOD)
                .setup().get();
        for (int id : ids) {
            assertEquals(View.GONE, live.findViewById(id).getVisibility());
            assertEquals(View.VISIBLE, vod.findViewById(id).getVisibility());
        }
    }
}
