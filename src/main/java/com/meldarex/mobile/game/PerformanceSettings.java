/*
 * Picks a frame-rate target for the game from the fpsmode in settings.ini, the refresh rates the
 * display offers at its current resolution, and the device thermal status. It then hands that
 * target to a callback and asks the window and surface to run at it. The constructor reads the
 * rates and mode and applies a target with no thermal pressure. start adds a 20-second re-check
 * and, from API 29, a thermal listener; stop removes both. Each evaluation passes through a
 * TargetController with the elapsed realtime, and only a changed target reaches the callback and
 * display.
 */
package com.meldarex.mobile.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PerformanceSettings {
	private static final String TAG = "RebornPerformance";

	private final Activity activity;
	private final IntConsumer onTarget;
	private final float[] rates;
	private final int requested;
	private PowerManager.OnThermalStatusChangedListener thermalListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PowerManager manager;
	private Surface surface;
	/**
	 * Last thermal status seen, so the periodic poll can re-evaluate with the current status even
	 * when no new thermal event arrives.
	 */
	private int thermalStatus;
	/**
	 * Last target sent to onTarget; -1 before the first apply.
	 */
	private int applied = -1;
	private boolean monitoring;
	private final PerformancePolicy.TargetController controller = new PerformancePolicy.TargetController();

	/**
	 * Re-runs apply every 20 seconds so the controller can revise its decision over time, and
	 * stops rescheduling itself once monitoring is off.
	 */
	private final Runnable thermalPoll = new Runnable() {
		@Override public void run() {
			if (!monitoring) return;
			apply(thermalStatus);
			handler.postDelayed(this, 20_000L);
		}
	};

	public PerformanceSettings(Activity activity, IntConsumer onTarget) {
		this.activity = activity;
		this.onTarget = onTarget;
		rates = displayRates(activity);
		requested = readMode(activity);
		apply(PowerManager.THERMAL_STATUS_NONE);
	}

	/**
	 * Keeps only modes matching the current physical resolution, e.g. modes 1080x2400@60,
	 * 1080x2400@120 and 720x1600@60 give {60, 120}. Falls back to {60} without a display.
	 */
	public static float[] displayRates(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
		if (display == null) return new float[]{60f};
		Display.Mode current = display.getMode();
		Display.Mode[] modes = display.getSupportedModes();
		float[] rates = new float[modes.length];
		int count = 0;
		for (Display.Mode mode : modes) {
			if (mode.getPhysicalWidth() == current.getPhysicalWidth()
					&& mode.getPhysicalHeight() == current.getPhysicalHeight()) {
				rates[count++] = mode.getRefreshRate();
			}
		}
		return Arrays.copyOf(rates, count);
	}

	/**
	 * Never below 60, and each rate is rounded first, so 89.9 counts as 90.
	 */
	public static int maxRefreshHz(Context context) {
		float[] rates = displayRates(context);
		int maximum = 60;
		for (float rate : rates) maximum = Math.max(maximum, Math.round(rate));
		return maximum;
	}

	/**
	 * supportedFps lists, in that order, only those of the three policy levels
	 * PerformancePolicy.supports accepts for this display's rates.
	 */
	public static JSONObject readCapabilities(Context context) throws Exception {
		float[] rates = displayRates(context);
		JSONArray supported = new JSONArray();
		for (int fps : new int[]{PerformancePolicy.LOW, PerformancePolicy.HIGH, PerformancePolicy.PERFORMANCE}) {
			if (PerformancePolicy.supports(rates, fps)) {
				supported.put(fps);
			}
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return new JSONObject()
				.put("maxRefreshHz", maxRefreshHz(context))
				.put("supportedFps", supported)
				.put("lowRam", manager != null && manager.isLowRamDevice());
	}

	// Reads fpsmode from the [gui] section of settings.ini; the last entry wins, an unparsable one resets to 0.
	private static int readMode(Context context) {
		File directory = context.getExternalFilesDir(null);
		// Without external storage the mode stays 0, as it does when the file cannot be opened.
		if (directory == null) return 0;
		int mode = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(directory, "SAMP/settings.ini")), "UTF-8"))) {
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Keys before any header are ignored because the section is still empty, and other
				// sections are skipped.
				if (line.startsWith("[") && line.endsWith("]")) section = line;
				else if (section.equalsIgnoreCase("[gui]")) {
					int equals = line.indexOf('=');
					// equals > 0 rejects lines with an empty key such as "=2".
					if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase("fpsmode")) {
						try {
							mode = PerformancePolicy.normalizeMode(Integer.parseInt(line.substring(equals + 1).trim()));
						} catch (NumberFormatException ignored) {
							mode = 0;
						}
					}
				}
			}
		} catch (IOException ignored) {
		}
		return mode;
	}

	public void attachSurface(Surface surface) {
		this.surface = surface;
		// Re-sends the current target so the new surface also gets the frame-rate hint.
		requestDisplay(applied);
	}

	public void start() {
		if (monitoring) return;
		monitoring = true;
		handler.postDelayed(thermalPoll, 20_000L);
		// The poll runs on every version; only the thermal listener needs API 29.
		if (Build.VERSION.SDK_INT < 29) return;
		manager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		if (manager == null) return;
		// The callback may arrive off the main thread, so it hops to the UI thread and re-checks
		// monitoring in case stop ran in between.
		thermalListener = status -> activity.runOnUiThread(() -> {
			if (monitoring) apply(status);
		});
		try {
			manager.addThermalStatusListener(thermalListener);
			apply(manager.getCurrentThermalStatus());
		} catch (RuntimeException exception) {
			thermalListener = null;
			Log.w(TAG, "Thermal monitoring unavailable", exception);
		}
	}

	public void stop() {
		monitoring = false;
		handler.removeCallbacks(thermalPoll);
		if (Build.VERSION.SDK_INT >= 29 && manager != null && thermalListener != null) {
			try {
				manager.removeThermalStatusListener(thermalListener);
			} catch (RuntimeException ignored) {
			}
		}
		thermalListener = null;
	}

	private void apply(int status) {
		thermalStatus = status;
		int desired = controller.update(
				PerformancePolicy.choose(requested, rates, status),
				SystemClock.elapsedRealtime());
		// An unchanged target triggers no callback, display request or log.
		if (desired == applied) return;
		applied = desired;
		onTarget.accept(desired);
		requestDisplay(desired);
		Log.i(TAG, "requested=" + requested + " target=" + desired + " thermal=" + status);
	}

	private void requestDisplay(int fps) {
		// Targets below 60 leave the current display mode as it is.
		if (fps < 60) return;
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Display.Mode current = display.getMode();
			for (Display.Mode mode : display.getSupportedModes()) {
				if (mode.getPhysicalWidth() == current.getPhysicalWidth()
						&& mode.getPhysicalHeight() == current.getPhysicalHeight()
						&& Math.abs(mode.getRefreshRate() - fps) < 1.1f) {
					WindowManager.LayoutParams parameters = activity.getWindow().getAttributes();
					parameters.preferredDisplayModeId = mode.getModeId();
					activity.getWindow().setAttributes(parameters);
					break;
				}
			}
			// setFrameRate needs API 30 and a valid surface; otherwise only the window's preferred
			// mode is set.
			if (Build.VERSION.SDK_INT >= 30 && surface != null && surface.isValid()) {
				surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
			}
		} catch (RuntimeException exception) {
			Log.w(TAG, "Display request unavailable", exception);
		}
	}
}
