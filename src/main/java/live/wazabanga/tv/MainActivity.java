package live.wazabanga.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The TV home: stream URLs typed one per line, a check of the channels that are due, and one
 * button per channel still shown, which opens it in PlayerActivity.
 */
public final class MainActivity extends Activity {
    /** The health store keeps typed channels under this one source. */
    static final String SOURCE_KEY = "typed";

    private final Map<String, StreamPlaybackProbe.Result> lastResults = new HashMap<>();
    private StreamHealthManager healthManager;
    private StreamHealthScanner scanner;
    private EditText urlField;
    private TextView status;
    private LinearLayout channels;

    private final StreamHealthScanner.Listener scanListener = new StreamHealthScanner.Listener() {
        @Override
        public void onScanProgress(int completed, int total) {
            status.setText("Checked " + completed + " of " + total);
        }

        @Override
        public void onStreamChecked(String url, StreamPlaybackProbe.Result result) {
            healthManager.recordScanResult(SOURCE_KEY, url, result);
            lastResults.put(url, result);
            refreshList();
        }

        @Override
        public void onScanFinished() {
            // The scanner is still inside its own callback here, and it queues at most 20
            // channels, so the next batch is prepared from a fresh main-thread task.
            mainExecutor().execute(() -> scanDueChannels());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        healthManager = new StreamHealthManager(this);
        scanner = new StreamHealthScanner(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 24, 48, 24);
        ImageView header = new ImageView(this);
        header.setImageResource(R.drawable.wazabanga_logo_header);
        root.addView(header);
        urlField = new EditText(this);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setHint("Stream URLs, one per line");
        urlField.setMinLines(3);
        root.addView(urlField);
        Button check = new Button(this);
        check.setText("Check channels");
        check.setOnClickListener(v -> checkChannels());
        root.addView(check);
        status = new TextView(this);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        channels = new LinearLayout(this);
        channels.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(channels);
        root.addView(scroll,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private List<String> typedUrls() {
        List<String> urls = new ArrayList<>();
        for (String line : urlField.getText().toString().split("\n")) {
            if (!line.trim().isEmpty()) urls.add(line.trim());
        }
        return urls;
    }

    /** One button per typed channel that the health store still shows. */
    private void refreshList() {
        channels.removeAllViews();
        for (String url : typedUrls()) {
            if (!healthManager.shouldDisplay(SOURCE_KEY, url)) continue;
            StreamPlaybackProbe.Result result = lastResults.get(url);
            Button channel = new Button(this);
            channel.setText(result == null ? url : url + " · " + result);
            channel.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class)
                    .putExtra(PlayerActivity.EXTRA_URL, url)
                    .putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.MODE_LIVE)));
            channels.addView(channel);
        }
    }

    private void checkChannels() {
        refreshList();
        if (!scanDueChannels()) status.setText("No channel is due for a check.");
    }

    /** Starts a batch of the channels that are due; false when none is. */
    private boolean scanDueChannels() {
        scanner.prepareEligible(SOURCE_KEY, typedUrls(), healthManager);
        if (!scanner.hasPendingChecks()) return false;
        scanner.start(scanListener);
        return true;
    }

    private Executor mainExecutor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return MainActivityExecutors.mainExecutor(this);
        }
        // Activity.getMainExecutor is missing below API 28.
        return new Handler(Looper.getMainLooper())::post;
    }

    @Override
    protected void onStop() {
        // A scan runs only while the home is visible.
        scanner.cancel();
        super.onStop();
    }
}
