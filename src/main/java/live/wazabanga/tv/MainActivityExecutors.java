/*
 * Exposes the activity's main-thread executor through a static helper that is only valid on API 28
 * (P) and above.
 */
package live.wazabanga.tv;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.concurrent.Executor;

public final class MainActivityExecutors {
    private MainActivityExecutors() {
    }

    @RequiresApi(Build.VERSION_CODES.P)
    public static Executor mainExecutor(MainActivity activity) {
        return activity.getMainExecutor();
    }
}
