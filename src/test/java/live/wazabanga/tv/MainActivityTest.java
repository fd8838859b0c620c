/*
 * Drives the TV home through Robolectric as a user would. It launches the home from the launcher
 * intent, types URLs into the field, presses Check, and reads back the status text and channel
 * buttons by their position in the root layout. Checks run against the local TestStreams server.
 * Time moves only when a test idles the paused main looper, which lets the 30-minute retry wait
 * pass in a test run. A second StreamHealthManager reads the state that the activity's checks
 * recorded.
 */
package live.wazabanga.tv;

import static live.wazabanga.tv.TestStreams.awaitMain;
import static live.wazabanga.tv.TestStreams.awaitPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestStreams streams = new TestStreams();
    private final StreamHealthManager health = new StreamHealthManager(context);
    private MainActivity home;

    /**
     * Declared to throw because building TestStreams binds an HTTP server, which can fail with an
     * IOException.
     */
    public MainActivityTest() throws Exception {
    }

    @After
    public void stopStreams() {
        streams.close();
    }

    /** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER intent. */
    private void launch() {
        // Resolving the MAIN/LAUNCHER intent checks that the manifest makes MainActivity the
        // launcher entry; another resolved activity fails the assertion.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);
        // setup() runs create, start and resume, so the view tree built in onCreate exists before
        // any helper reads it.
        home = Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(context, resolved.activityInfo.name)).setup().get();
    }

    /** The home's views, top to bottom: header, URL field, Check button, status, channel list. */
    private View view(int index) {
        ViewGroup content = home.findViewById(android.R.id.content);
        // Child 0 of the content frame is the root LinearLayout, and index counts its children in
        // the order onCreate added them.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private String status() {
        return ((TextView) view(3)).getText().toString();
    }

    private void check(List<String> urls) {
        ((TextView) view(1)).setText(String.join("\n", urls));
        view(2).performClick();
    }

    private List<String> channelLabels() {
        // view(4) is the ScrollView, and its only child is the channel list, whose buttons read
        // url or url · result.
        ViewGroup list = (ViewGroup) ((ViewGroup) view(4)).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private void advance(Duration time) {
        // Moves the paused looper's clock and runs every message due within that time, which is
        // also what ages the stored check times.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void launcherOpensTheTvHome() throws Exception {
        launch();
        assertNotNull(((ImageView) view(0)).getDrawable());
        // The application must declare both an icon and a TV banner, and the banner must resolve
        // to a drawable.
        ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        assertEquals(R.drawable.tv_icon, app.icon);
        assertEquals(R.drawable.tv_banner, app.banner);
        assertNotNull(context.getDrawable(app.banner));
    }

    @Test
    public void checksTypedChannelsHidesTheDeadOneAndPlaysTheOther() {
        String live = streams.url("/live/news.m3u8");
        String gone = streams.url("/gone/sports");
        launch();
        // An empty field yields no URLs, so scanDueChannels returns false and the status shows the
        // no-channel message.
        check(List.of());
        assertEquals("No channel is due for a check.", status());

        check(List.of(live, gone));
        awaitPost();
        // A probe reports PLAYABLE only after five seconds of playing, so the clock must move for
        // the live channel's check to finish.
        advance(Duration.ofSeconds(5));
        awaitMain(() -> status().equals("Checked 2 of 2"));
        // Labels keep typed order, and a single counted 404 still leaves that channel shown.
        assertEquals(List.of(live + " · PLAYABLE", gone + " · PROVIDER_ERROR"), channelLabels());
        assertEquals(StreamHealthManager.PLAYABLE, health.getState(MainActivity.SOURCE_KEY, live));
        // At 29 minutes neither channel is due yet, so the status falls back to the no-channel
        // message.
        advance(Duration.ofMinutes(29));
        check(List.of(live, gone));
        assertEquals("No channel is due for a check.", status());

        // Two more checks 30 minutes apart count the 404 again: the third hides it.
        for (int i = 0; i < 2; i++) {
            // Each pass first waits 30 minutes, which makes the 404 channel due again while the
            // live one is still not due.
            advance(Duration.ofMinutes(30));
            check(List.of(live, gone));
            // shouldRetry turns false once this pass's result is stored with a fresh check time,
            // so the loop knows the scan ended.
            awaitMain(() -> !health.shouldRetry(MainActivity.SOURCE_KEY, gone));
        }
        // After three counted 404s the dead channel is hidden. The live one keeps its first label
        // because lastResults changes only when a channel is checked again.
        assertEquals(List.of(live + " · PLAYABLE"), channelLabels());

        ((ViewGroup) ((ViewGroup) view(4)).getChildAt(0)).getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(live, started.getStringExtra(PlayerActivity.EXTRA_URL));
        assertEquals(PlayerActivity.MODE_LIVE, started.getStringExtra(PlayerActivity.EXTRA_MODE));
    }

    @Test
    public void checksMoreThanTwentyChannelsInBatches() {
        List<String> urls = new ArrayList<>();
        // 25 URLs exceed the 20 the scanner queues at once, so onScanFinished must start a second
        // batch for the rest: 25 - 20 = 5, hence "Checked 5 of 5".
        for (int i = 0; i < 25; i++) urls.add(streams.url("/gone/" + i));
        launch();
        check(urls);
        awaitMain(() -> status().equals("Checked 5 of 5"));
        for (String url : urls) assertFalse(health.shouldRetry(MainActivity.SOURCE_KEY, url));
    }
}
