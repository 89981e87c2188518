/*
 * Picks a graphics quality tier from 1 to 3 for the game. It reads a graphicsquality key from the
 * [gui] section of SAMP/settings.ini in the app's external files dir. A value from 1 to 3 there is
 * used as given. Otherwise the tier falls back to low on a low-RAM device or one with under 3 GiB
 * total memory, and to medium on other devices. High is returned only when the file asks for it.
 */
package com.meldarex.mobile.game;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/** Resolves the client-side graphics policy from SAMP/settings.ini. */
public final class GraphicsSettings {
    public static final int QUALITY_LOW = 1;
    public static final int QUALITY_MEDIUM = 2;
    public static final int QUALITY_HIGH = 3;

    private GraphicsSettings() {}
    public static int resolve(Context context) {
        // 0 means no valid request. Any value outside 1..3, including a number that fails to
        // parse, ends in the memory-based fallback.
        int requested = 0;
        File root = context.getExternalFilesDir(null);
        if (root != null) {
            File file = new File(root, "SAMP/settings.ini");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"))) {
                String line;
                String section = "";
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A bracketed line starts a new section, matched case-insensitively against
                    // "[gui]". Keys outside it are ignored, and a later graphicsquality line
                    // overwrites an earlier one.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line;
                    } else if (section.equalsIgnoreCase("[gui]")) {
                        int separator = line.indexOf('=');
                        if (separator > 0 && line.substring(0, separator).trim()
                                .equalsIgnoreCase("graphicsquality")) {
                            try {
                                requested = Integer.parseInt(line.substring(separator + 1).trim());
                            } catch (NumberFormatException ignored) {
                                requested = 0;
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(info);
        int recommended = QUALITY_MEDIUM;
        if (requested >= QUALITY_LOW && requested <= QUALITY_HIGH) {
            recommended = requested;
        } else if (manager != null && (
                manager.isLowRamDevice() || info.totalMem < 3L * 1024 * 1024 * 1024)) {
            recommended = QUALITY_LOW;
        }
        Log.i("RebornGraphics", "requested=" + requested +
                " selected=" + recommended);
        return recommended;
    }
}
