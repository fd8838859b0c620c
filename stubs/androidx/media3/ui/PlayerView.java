// Stand-in for AndroidX Media3, which no registry here serves. It shows no picture: it holds the
// player and a small controller with a position text, a progress bar and a duration text.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final LinearLayout controller;

    public PlayerView(Context context) {
        super(context);
        controller = new LinearLayout(context);
        controller.setGravity(Gravity.CENTER_VERTICAL);
        controller.addView(label(context, R.id.exo_position));
        ProgressBar progress =
                new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setId(R.id.exo_progress);
        controller.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        controller.addView(label(context, R.id.exo_duration));
        addView(controller, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView label(Context context, int id) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setTextColor(Color.WHITE);
        text.setText("00:00");
        return text;
    }

    public void setUseController(boolean useController) {
        controller.setVisibility(useController ? View.VISIBLE : View.GONE);
    }

    /** Nothing is drawn, so the player and the buttons below are not kept. */
    public void setPlayer(Player player) {
    }

    public void setShowMultiWindowTimeBar(boolean show) {
    }

    public void setShowPreviousButton(boolean show) {
    }

    public void setShowNextButton(boolean show) {
    }

    public void setShowRewindButton(boolean show) {
    }

    public void setShowFastForwardButton(boolean show) {
    }
}
