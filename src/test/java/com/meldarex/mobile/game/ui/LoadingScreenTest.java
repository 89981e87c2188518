/*
 * Checks LoadingScreen's own timing on a plain activity: progress creeps up by itself, engine
 * updates override it, and hide finishes with a delayed fade.
 */
package com.meldarex.mobile.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
    @Test
    public void ticksToNinetyFourThenUpdateAndHide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingScreen screen = new LoadingScreen(activity);
        TextView percent = activity.findViewById(R.id.loading_percent);
        ProgressBar bar = activity.findViewById(R.id.progressBar2);
        TextView footer = activity.findViewById(R.id.loading_footer);
        TextView info = activity.findViewById(R.id.loading_build_info);
        assertEquals("4%", percent.getText().toString());
        assertTrue(footer.getText().toString().contains("v0.0.164"));
        assertTrue(info.getText().toString().contains("2026-08-01"));

        // With no updates, 30 s of looper time leaves the bar at 94.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(94, bar.getProgress());

        // 120 shows as 100%, and a later 30 moves the bar back down to 30, so updates need not
        // only rise.
        screen.Update(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", percent.getText().toString());
        screen.Update(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, bar.getProgress());

        // hide sets 100% at once, and the root stays visible until 200 ms of looper time have
        // passed.
        screen.hide();
        View root = (View) bar.getParent();
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals("100%", percent.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, root.getVisibility());
    }
}
