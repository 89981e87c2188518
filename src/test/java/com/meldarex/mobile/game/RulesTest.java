/*
 * Checks the pure decision rules: the frame rate PerformancePolicy picks from a request, the
 * offered display rates and the graphics tier; how TargetController delays raises; how
 * GraphicsSettings derives a tier from settings.ini or memory; and which charset ServerText uses.
 */
package com.meldarex.mobile.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final float[] RATES = {59.94f, 90f, 120f};

    @Test
    public void chooseCapsByTierAndFallsBackToSixty() {
        assertEquals(60, PerformancePolicy.choose(0, RATES, 0));
        assertEquals(120, PerformancePolicy.choose(120, RATES, 0));
        // A request of 75 gives 60, not the nearby offered 90.
        assertEquals(60, PerformancePolicy.choose(75, RATES, 0));
        // Medium quality holds a 120 request to 90 and high quality to 60; with rates {60, 120}
        // the medium cap of 90 is not offered and the result is 60.
        assertEquals(90, PerformancePolicy.choose(120, RATES, GraphicsSettings.QUALITY_MEDIUM));
        assertEquals(60, PerformancePolicy.choose(120, RATES, GraphicsSettings.QUALITY_HIGH));
        assertEquals(60, PerformancePolicy.choose(120, new float[] {60f, 120f}, GraphicsSettings.QUALITY_MEDIUM));
        assertEquals(60, PerformancePolicy.choose(90, new float[0], 0));
    }

    @Test
    public void controllerHoldsRaisesAndRestartsTheWait() {
        PerformancePolicy.TargetController controller = new PerformancePolicy.TargetController();
        // The first update is taken as is and the drop to 60 at 1 000 applies at once, while
        // raises wait: the 90 asked for at 30 000 is granted at 90 000 but not at 89 999.
        assertEquals(120, controller.update(120, 0));
        assertEquals(60, controller.update(60, 1_000));
        assertEquals(60, controller.update(120, 2_000));
        assertEquals(60, controller.update(90, 30_000));
        assertEquals(60, controller.update(90, 89_999));
        assertEquals(90, controller.update(90, 90_000));
        assertEquals(90, controller.update(120, 100_000));
        // The clock moving back to 50 000 still returns 90; the 120 is then granted at 110 000 but
        // not at 109 999, exactly 60 000 ms after this call, as the 90 was 60 000 ms after 30 000.
        assertEquals(90, controller.update(120, 50_000));
        assertEquals(90, controller.update(120, 109_999));
        assertEquals(120, controller.update(120, 110_000));
    }

    @Test
    public void graphicsQualityFromSettingsOrMemory() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 8L << 30 is 8 GiB with no settings file written yet, which resolves to MEDIUM.
        info.totalMem = 8L << 30;
        shadowOf(manager).setMemoryInfo(info);
        assertEquals(GraphicsSettings.QUALITY_MEDIUM, GraphicsSettings.resolve(application));

        settings("[gui]\ngraphicsquality=3\n");
        assertEquals(GraphicsSettings.QUALITY_HIGH, GraphicsSettings.resolve(application));
        // The result is MEDIUM, not the HIGH that 3 gave above, so the 3 under the spaced [ gui ]
        // header does not win.
        settings("[GUI]\ngraphicsquality=1\ngraphicsquality=x\n[ gui ]\ngraphicsquality=3\n");
        assertEquals(GraphicsSettings.QUALITY_MEDIUM, GraphicsSettings.resolve(application));

        // The low-RAM flag yields LOW even with the settings file still present.
        shadowOf(manager).setIsLowRamDevice(true);
        assertEquals(GraphicsSettings.QUALITY_LOW, GraphicsSettings.resolve(application));
        shadowOf(manager).setIsLowRamDevice(false);
        // 3L << 30 bytes gives MEDIUM and one byte less gives LOW, the boundary under these
        // inputs.
        info.totalMem = 3L << 30;
        shadowOf(manager).setMemoryInfo(info);
        assertEquals(GraphicsSettings.QUALITY_MEDIUM, GraphicsSettings.resolve(application));
        info.totalMem--;
        shadowOf(manager).setMemoryInfo(info);
        assertEquals(GraphicsSettings.QUALITY_LOW, GraphicsSettings.resolve(application));
    }

    private static void settings(String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SAMP/settings.ini");
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void serverTextPrefersWindows1251() {
        // Six Cyrillic letters become six windows-1251 bytes; text that charset cannot hold, like
        // the Vietnamese line, comes out as UTF-8, and null gives an empty array.
        assertArrayEquals("Привет".getBytes(Charset.forName("windows-1251")), ServerText.encode("Привет"));
        assertEquals(6, ServerText.encode("Привет").length);
        assertArrayEquals("Xin chào Việt".getBytes(StandardCharsets.UTF_8), ServerText.encode("Xin chào Việt"));
        assertEquals(0, ServerText.encode(null).length);
    }
}
