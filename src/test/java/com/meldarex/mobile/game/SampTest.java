/*
 * Runs the SAMP activity under Robolectric and checks what it hands to the engine: graphics and
 * performance settings at start, frame-rate changes on thermal events and resume, the loading
 * screen's progress and fade, and the custom model download's length and path rules. Each test
 * reads the engine's printed lines through the Engine rule.
 */
package com.meldarex.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.meldarex.mobile.R;
import com.renrolin.mobile.dark.modules.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LauncherServer;

@RunWith(RobolectricTestRunner.class)
public class SampTest {
    @Rule
    public final Engine engine = new Engine();

    @Test
    public void startHandsSettingsDisplayAndThermalToTheEngine() throws Exception {
        // Quality 1 and fpsmode 120 in settings.ini, with displays offering 60, 90 and 120, lead
        // to one configureGraphics quality=1 line and a target and max of 120.
        Host.write(new File(Host.root(), "SAMP/settings.ini"),
                "[client]\n[gui]\ngraphicsquality=1\nfpsmode=120\n".getBytes(StandardCharsets.UTF_8));
        Host.displayModes(60f, 90f, 120f);
        SAMP samp = Engine.start();
        assertEquals(Arrays.asList("engine configureGraphics quality=1"), engine.lines("engine configureGraphics"));
        assertEquals(Arrays.asList("engine configurePerformance target=120 max=120"),
                engine.lines("engine configurePerformance"));
        // The window's preferred display mode must be the one whose refresh rate is 120.
        int preferred = samp.getWindow().getAttributes().preferredDisplayModeId;
        for (Display.Mode mode : samp.getWindowManager().getDefaultDisplay().getSupportedModes()) {
            if (mode.getModeId() == preferred) assertEquals(120f, mode.getRefreshRate(), 0.01f);
        }

        PowerManager power = (PowerManager) samp.getSystemService(Context.POWER_SERVICE);
        // A severe thermal status drops the target to 60 while max stays 120, as the second
        // configurePerformance line.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("engine configurePerformance target=60 max=120",
                engine.lines("engine configurePerformance").get(1));

        samp.onPause();
        // Pausing unregisters the thermal listener, so the change to NONE below reaches no
        // listener before resume.
        assertTrue(shadowOf(power).getThermalStatusListeners().isEmpty());
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        samp.onResume();
        // 41 s after resume the target is still 60, with two lines in all; by 61 s a third line
        // restores 120, so the raise lands in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(2, engine.lines("engine configurePerformance").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("engine configurePerformance target=120 max=120",
                engine.lines("engine configurePerformance").get(2));
    }

    @Test
    public void loadingScreenFollowsTheEngine() throws Exception {
        SAMP samp = Engine.start();
        TextView percent = samp.findViewById(R.id.loading_percent);
        View screen = (View) percent.getParent();
        assertEquals(View.VISIBLE, screen.getVisibility());
        // The screen starts visible at 4%; updates from the engine thread show once fromEngine has
        // idled the looper.
        assertEquals("4%", percent.getText().toString());
        Engine.fromEngine(() -> samp.updateLoading(57));
        assertEquals("57%", percent.getText().toString());
        Engine.fromEngine(samp::hideLoading);
        // hideLoading shows 100% at once, but the screen only turns invisible after 200 ms of
        // looper time.
        assertEquals("100%", percent.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, screen.getVisibility());
    }

    @Test
    public void customModelDownloadsExactLengthIntoCache() throws Exception {
        Path hosted = Files.createTempDirectory("hosted");
        Files.write(hosted.resolve("model.dff"), new byte[1000]);
        try (LauncherServer server = new LauncherServer(hosted, "strict")) {
            SAMP samp = Engine.start();
            String url = "https://launcher.example/model.dff";
            File part = new File(Host.root(), "SAMP/cache/shared/0a1b2c3d.dff.part");
            // A download of exactly the expected 1 000 bytes into a .part file under cache/shared
            // succeeds; expecting 1 001 fails and deletes the partial file.
            assertTrue(samp.downloadCustomModel(url, part.getPath(), 1000));
            assertEquals(1000, part.length());
            assertFalse(samp.downloadCustomModel(url, part.getPath(), 1001));
            assertFalse(part.exists());
            File outside = new File(Host.root(), "SAMP/model.dff.part");
            File whole = new File(part.getParentFile(), "0a1b2c3d.dff");
            Files.write(outside.toPath(), new byte[5]);
            // A target outside cache/shared is refused and its 5 existing bytes are left as they
            // were; a target without the .part suffix is refused and never created.
            assertFalse(samp.downloadCustomModel(url, outside.getPath(), 1000));
            assertEquals(5, outside.length());
            assertFalse(samp.downloadCustomModel(url, whole.getPath(), 1000));
            assertFalse(whole.exists());
        }
    }
}
