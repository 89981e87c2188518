/*
 * Shows a full-screen loading overlay on top of the activity's content and animates a progress
 * percentage until the caller takes over. Progress advances on a tick chain on the main looper and
 * stops at 94 on its own. show() cancels any pending work and restarts the chain at 4. hide()
 * jumps to 100 and makes the overlay invisible a little later. Update() sets a clamped value on
 * the UI thread. Every path that changes progress renders through applyProgress, which updates the
 * bar, the percent text and a status line chosen by range.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;

import java.util.Locale;

public class LoadingScreen {
    private static final long TICK_MS = 150L;
    /**
     * Automatic ticks stop once progress reaches this value, so only hide() or Update() can take
     * the bar further.
     */
    private static final int MAX_AUTOMATIC_PROGRESS = 94;

    private final Activity activity;
    /**
     * This handler is bound to the main looper, so the tick and hide runnables touch views on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConstraintLayout mainLayout;
    private final TextView percentText;
    private final TextView statusText;
    private final ProgressBar progressBar;
    private final String appVersion;
    private final String buildDate;

    /**
     * Current shown percentage, shared by show, hide, Update and the tick runnable, which
     * increments it in place.
     */
    private int progress;

    public LoadingScreen(Activity activity) {
        this.activity = activity;
        String version = "?";
        String date = "?";

        // If the package or meta-data lookup fails, the "?" placeholders set above are kept.
        try {
            PackageManager pm = activity.getPackageManager();
            version = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
            Bundle metaData = pm.getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                date = metaData.getString("reborn.buildDate", "?");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // versionName may be null, so it is replaced with the same placeholder.
        appVersion = version == null ? "?" : version;
        buildDate = date;

        mainLayout = (ConstraintLayout) activity.getLayoutInflater()
                .inflate(R.layout.loadingscreen, null);
        percentText = mainLayout.findViewById(R.id.loading_percent);
        statusText = mainLayout.findViewById(R.id.loading_status);
        progressBar = mainLayout.findViewById(R.id.progressBar2);

        TextView buildInfo = mainLayout.findViewById(R.id.loading_build_info);
        buildInfo.setText(makeBuildInfo());
        TextView footer = mainLayout.findViewById(R.id.loading_footer);
        footer.setText("GTA Reborn Mobile  |  v" + appVersion
                + "  |  SA 2.10  |  Universal");

        // The overlay is layered over the existing content and fills the window, and the
        // constructor's final show() call starts ticking immediately.
        activity.addContentView(mainLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));
        show();
    }

    private String makeBuildInfo() {
        // On API 21 and above the first supported ABI is the preferred one; older devices only
        // offer CPU_ABI.
        String abi = Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        return "B\u1ea2N D\u1ef0NG  " + buildDate + "  \u2022  v" + appVersion
                + "\nGIAO TH\u1ee8C 0.3.DL\nTHI\u1ebeT B\u1eca    " + Build.MODEL
                + "  \u2022  Android " + Build.VERSION.RELEASE
                + "\nKI\u1ebeN TR\u00daC   " + abi + "\n\u0110\u1ed2 H\u1eccA      OpenGL ES";
    }

    public void show() {
        // show() may run while a tick chain or a pending hide is already posted; removing both
        // first keeps exactly one chain, restarting from 4.
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(progressTick);
        progress = 4;
        mainLayout.setVisibility(View.VISIBLE);
        applyProgress(progress);
        handler.postDelayed(progressTick, TICK_MS);
    }

    public void hide() {
        handler.removeCallbacks(progressTick);
        progress = 100;
        applyProgress(progress);
        // The 180 ms delay keeps the full bar visible briefly before the view hides; a show() in
        // between cancels this pending hide.
        handler.postDelayed(hideTask, 180L);
    }

    /**
     * Values are clamped, e.g. 120 becomes 100 and -5 becomes 0. This does not stop the tick
     * chain, so if the chain is still running, ticks continue from the new value.
     */
    public void Update(int newProgress) {
        activity.runOnUiThread(() -> {
            progress = Math.max(0, Math.min(100, newProgress));
            applyProgress(progress);
        });
    }

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            mainLayout.setVisibility(View.INVISIBLE);
        }
    };

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The chain ends once the overlay is no longer visible.
            if (mainLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            // Starting from 4, 17 ticks of +2 reach 38, then 56 ticks of +1 reach 94. That is 73
            // ticks of 150 ms, about 11 seconds, after which the runnable is not posted again.
            if (progress < MAX_AUTOMATIC_PROGRESS) {
                progress += progress < 38 ? 2 : 1;
                applyProgress(progress);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private void applyProgress(int value) {
        progressBar.setProgress(value);
        percentText.setText(String.format(Locale.US, "%d%%", value));
        // Status thresholds are 24, 52, 78 and 100; e.g. 50 picks the second message, and only
        // exactly 100 reaches the last branch.
        if (value < 24) {
            statusText.setText("\u0110ang ki\u1ec3m tra d\u1eef li\u1ec7u tr\u00f2 ch\u01a1i...");
        } else if (value < 52) {
            statusText.setText("\u0110ang n\u1ea1p b\u1ea3n \u0111\u1ed3 v\u00e0 texture...");
        } else if (value < 78) {
            statusText.setText("\u0110ang chu\u1ea9n b\u1ecb n\u1ed9i dung 0.3.DL...");
        } else if (value < 100) {
            statusText.setText("\u0110ang kh\u1edfi t\u1ea1o k\u1ebft n\u1ed1i m\u00e1y ch\u1ee7...");
        } else {
            statusText.setText("Ho\u00e0n t\u1ea5t. \u0110ang v\u00e0o tr\u00f2 ch\u01a1i...");
        }
    }
}
