/*
 * Android activity built on WarMedia that loads the game's native libraries when the class is
 * first used and passes graphics and refresh-rate settings into native code. onCreate resolves a
 * quality tier with GraphicsSettings and hands it to configureGraphics. It then builds a
 * PerformanceSettings whose callback forwards each chosen target rate, with the display maximum,
 * to configurePerformance, all before super.onCreate runs. That object gets the game surface
 * through onGameSurfaceReady, is started in onResume and stopped in onPause and onDestroy.
 * downloadCustomModel streams an http or https resource into a ".part" file under SAMP/cache and
 * reports whether exactly the expected byte count arrived.
 */
package com.meldarex.mobile.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;

import com.bytedance.shadowhook.ShadowHook;
import com.wardrumstudios.utils.WarMedia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GTASA extends WarMedia {
	private boolean once = false;
	private PerformanceSettings performance;
	private int graphicsQuality = GraphicsSettings.QUALITY_MEDIUM;
	
	private static native void configureGraphics(int quality);
	private static native void configurePerformance(int targetHz, int maxHz);

	static {
		// Static initializers run in textual order, so ShadowHook is initialized in UNIQUE mode
		// before the block below loads any native library.
		ShadowHook.init(new ShadowHook.ConfigBuilder()
						.setMode(ShadowHook.Mode.UNIQUE)
						.build()
				);
	}

	static String vmVersion = null;

	// Load the native libraries on application startup.
	static {
		System.out.println("**** Loading SO's");

		// Only the ImmEmulatorJ load is optional, and its failure is swallowed. A failure in any
		// of the three unguarded loads below aborts class initialization.
		try {
			vmVersion = System.getProperty("java.vm.version");
			System.out.println("vmVersion " + vmVersion);
			System.loadLibrary("ImmEmulatorJ");
		} catch (ExceptionInInitializerError | UnsatisfiedLinkError e) {
		}

		System.loadLibrary("GTASA");
		System.loadLibrary("bass");
		System.loadLibrary("samp");
	}

	public native void main();

    public native void setCurrentScreenSize(int width, int height);

	/**
	 * 128 * 1024 * 1024 = 134,217,728 bytes, the upper bound for expectedBytes.
	 */
	private static final long MAX_CUSTOM_MODEL_FILE_SIZE = 128L * 1024 * 1024;

	/**
	 * Returns true only when exactly expectedBytes were written. expectedBytes must be 1 to 128
	 * MiB, and the destination must be a ".part" file inside SAMP/cache under the external files
	 * dir. Any other result leaves no file of the wrong length behind in that cache.
	 */
	public boolean downloadCustomModel(String urlString, String destinationPath, long expectedBytes) {
		if (urlString == null || destinationPath == null || expectedBytes <= 0 ||
				expectedBytes > MAX_CUSTOM_MODEL_FILE_SIZE) {
			Log.e("CustomModels", "Rejected artwork file size: " + expectedBytes);
			return false;
		}
		// inCache stays false until the path check passes, so an early return or exception before
		// that point leaves the finally block deleting nothing.
		File destination = new File(destinationPath);
		HttpURLConnection connection = null;
		long bytes = 0;
		boolean inCache = false;
		try {
			URL url = new URL(urlString);
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return false;
			File externalFiles = getExternalFilesDir(null);
			if (externalFiles == null) return false;
			// Canonical paths resolve ".." and symlinks before the prefix test. Appending the
			// separator stops a sibling such as ".../SAMP/cache2/x.part" from matching
			// ".../SAMP/cache".
			File cacheRoot = new File(externalFiles, "SAMP/cache").getCanonicalFile();
			destination = destination.getCanonicalFile();
			String rootPath = cacheRoot.getPath() + File.separator;
			if (!destination.getPath().startsWith(rootPath) || !destination.getName().endsWith(".part")) {
				Log.e("CustomModels", "Rejected artwork destination outside app cache");
				return false;
			}
			inCache = true;
			File parent = destination.getParentFile();
			// Missing parent directories are created. A parent that is neither a directory nor
			// creatable ends the call with false.
			if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) return false;
			connection = (HttpURLConnection) url.openConnection();
			// Waits up to 15 s to connect and up to 30 s for each read, and redirects are
			// followed.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", "SAMP/0.3");
			// The Content-Length must describe the exact file consumed by GTA, not an
			// intermediate gzip/deflate representation.
			connection.setRequestProperty("Accept-Encoding", "identity");
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.e("CustomModels", "Artwork server returned HTTP " + status + " for " + url.getHost() + url.getPath());
				return false;
			}
			// getContentLengthLong returns -1 when the header is absent, so the stream is then
			// checked only by the byte count below.
			long declaredBytes = connection.getContentLengthLong();
			if (declaredBytes > 0 && declaredBytes != expectedBytes) {
				Log.e("CustomModels", "Artwork length mismatch for " + url.getPath() + ": expected=" + expectedBytes + " declared=" + declaredBytes);
				return false;
			}
			byte[] buffer = new byte[64 * 1024];
			// The file is truncated on open. Reading stops with an IOException as soon as the
			// running total passes expectedBytes; for example, expected 100,000 with a first
			// 65,536 chunk and then 40,000 gives 105,536 and throws. sync flushes the data to
			// storage before the stream closes.
			try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				 FileOutputStream out = new FileOutputStream(destination, false)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes += n;
					if (bytes > expectedBytes) throw new IOException("Artwork response exceeds declared size");
					out.write(buffer, 0, n);
				}
				out.getFD().sync();
			}
			// A connection closed before the declared length must not look like a usable model.
			boolean complete = bytes == expectedBytes;
			if (!complete) {
				Log.e("CustomModels", "Artwork ended early for " + url.getPath() + ": expected=" + expectedBytes + " received=" + bytes);
			}
			return complete;
		} catch (IOException | SecurityException e) {
			Log.e("CustomModels", "Artwork download failed", e);
			return false;
		} finally {
			if (connection != null) connection.disconnect();
			// This runs on every exit path once the destination has passed the cache check. Any file
			// there whose size is not exactly expectedBytes is removed, including one that existed
			// before this call.
			if (inCache && destination.isFile() && destination.length() != expectedBytes) {
				// Delete any incomplete or mismatched file.
				destination.delete();
			}
		}
	}
	
	@Override
	protected void onGameSurfaceReady(Surface surface) {
		// The surface is ignored if it arrives before onCreate has built performance.
		if (performance != null) performance.attachSurface(surface);
	}

	@Override
	protected int requestedSamples() {
		return 0;
	}

	public static void staticEnterSocialClub() {
	}

	public static void staticExitSocialClub() {
	}

	public void ExitSocialClub() {
	}

	public void EnterSocialClub() {
	}

	public void AfterDownloadFunction() {
	}

	@Override
	public boolean ServiceAppCommand(String command, String app) {
		return false;
	}	
	
	@Override
	public int ServiceAppCommandValue(String command, String app) {
		return 0;
	}	

	/**
	 * App lifecycle
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		if (!once) {
			once = true;
			
		}
		System.out.println("GTASA onCreate");
		// Quality is resolved and pushed to native code before super.onCreate, so it is already in
		// place when the base activity starts up.
		graphicsQuality = GraphicsSettings.resolve(this);
		configureGraphics(graphicsQuality);
		// maxRefreshHz is queried again on each callback rather than captured once here.
		performance = new PerformanceSettings(
				this,
				targetHz -> configurePerformance(
						targetHz,
						PerformanceSettings.maxRefreshHz(this)
				)
		);
		super.onCreate(icicle);
	}
	
	@Override
	public void onDestroy() {
		// Stopping here and in onPause matches the start in onResume, so settings run only while
		// the activity is in the foreground.
		if (performance != null) performance.stop();
		System.out.println("GTASA onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (performance != null) performance.stop();
		System.out.println("GTASA onPause");
		super.onPause();
	}
	
	@Override
	public void onRestart() {
		System.out.println("GTASA onRestart");
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		System.out.println("GTASA onResume");
		super.onResume();
		// Started after super.onResume, so the base activity has resumed before rate selection
		// begins.
		if (performance != null) performance.start();
	}
	
	@Override
	public void onStart() {
		System.out.println("GTASA onStart");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		System.out.println("GTASA onStop");
		super.onStop();
	}
}
