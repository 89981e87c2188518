/*
 * Exposes to React Native JavaScript a native module that prepares the app-private external data
 * folder for the native game, checks that folder against a server-supplied manifest, repairs it,
 * and then starts the game activity. Most file work goes through a single-thread executor, which
 * keeps jobs in order and lets invalidate cancel them. An integrity pass runs in a fixed order:
 * parse the manifest, restore assets bundled in the APK, compare sizes and hashes, apply
 * minimum-size checks, and scan for unexpected files. A maintenance relaxation can switch off
 * hashing until a static elapsed-time deadline passes. The same module also checks signed manifest
 * downloads and launcher update APKs on their own threads.
 */
package com.renrolin.mobile.dark.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.meldarex.mobile.game.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GtaSetupModule extends ReactContextBaseJavaModule {

	/**
	 * Log tag shared by writeDiagnostic and the geometry fallback warning.
	 */
	private static final String TAG = "GtaSetup";
	/**
	 * startGame loads this class by reflection through resolveGameActivity, so a missing class
	 * shows up as ClassNotFoundException and START_GAME_ERROR rather than as a link error.
	 */
	private static final String NATIVE_GAME_ACTIVITY =
			"com.meldarex.mobile.game.SAMP";
	/**
	 * Every failure in fetchSignedDistribution uses this one message, whether the URL, the
	 * download, the signature or the sequence check failed. The real cause travels only as the
	 * rejection's throwable.
	 */
	private static final String SIGNATURE_ERROR = ContentSignature.REJECTED;

	private final ReactApplicationContext context;
	/**
	 * Core and maximum size are both 1, so cache jobs never overlap on the data folder. The queue
	 * holds 8 waiting jobs, so with one job running, a tenth concurrent request is refused with
	 * CACHE_IO_BUSY. The 30 s keep-alive does not retire the core thread, because core timeout is
	 * not enabled.
	 */
	private final ThreadPoolExecutor cacheIo = new ThreadPoolExecutor(
			1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
			r -> new Thread(r, "GTA-cache-IO"));

	/**
	 * Pairs a bridge promise with its task, so that queued jobs can be rejected with
	 * CACHE_IO_CANCELLED at teardown. The task settles the promise on its normal paths. Only an
	 * uncaught RuntimeException becomes CACHE_IO_ERROR here.
	 */
	private static final class CacheIoJob implements Runnable {
		private final Promise promise;
		private final Runnable task;
		CacheIoJob(Promise promise, Runnable task) {
			this.promise = promise;
			this.task = task;
		}
		@Override public void run() {
			// A job that is dequeued after shutdownNow has interrupted the worker is cancelled
			// instead of being started.
			if (Thread.currentThread().isInterrupted()) {
				cancel();
				return;
			}
			try {
				task.run();
			} catch (RuntimeException exception) {
				promise.reject("CACHE_IO_ERROR", exception);
			}
		}
		void cancel() {
			promise.reject("CACHE_IO_CANCELLED",
					"Launcher đã đóng. Hãy mở lại để tiếp tục.");
		}
	}

	/**
	 * Entry point for every file-heavy bridge method. After this call, the job or the busy
	 * rejection owns the promise, so the caller must not settle it again.
	 */
	private void runCacheIo(Promise promise, Runnable task) {
		CacheIoJob job = new CacheIoJob(promise, task);
		try {
			cacheIo.execute(job);
		} catch (RejectedExecutionException exception) {
			promise.reject("CACHE_IO_BUSY",
					"Launcher đang kiểm tra dữ liệu. Hãy chờ tác vụ hiện tại hoàn tất.");
		}
	}

	@Override
	public void invalidate() {
		// shutdownNow interrupts the running job and returns the queued ones, which will never
		// run. Each queued job is rejected here, or its JavaScript caller would wait forever. The
		// running job sees the interrupt through requireCacheIoActive and rejects through its own
		// catch block.
		for (Runnable pending : cacheIo.shutdownNow()) {
			if (pending instanceof CacheIoJob) {
				((CacheIoJob) pending).cancel();
			}
		}
		super.invalidate();
	}

	/**
	 * Called per file and per read chunk, so a cancelled job stops between chunks. isInterrupted
	 * does not clear the flag, so every later check in the same job fails as well.
	 */
	private static void requireCacheIoActive() throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new IOException("Tác vụ dữ liệu đã bị hủy");
		}
	}
	/**
	 * Caps both the number of manifest entries and the number of entries visited by
	 * scanUnexpectedFiles. The scan counter is shared across the whole recursion.
	 */
	private static final int MAX_INTEGRITY_FILES = 100_000;
	/**
	 * Nesting limit for scanUnexpectedFiles, where the data root is depth 0.
	 */
	private static final int MAX_INTEGRITY_DEPTH = 32;
	/**
	 * 4 × 60 × 60 = 14,400 s. A manifest asking to relax checks for longer than this is treated as
	 * enforced.
	 */
	private static final long MAX_MAINTENANCE_BYPASS_SECONDS = 4L * 60L * 60L;
	/**
	 * Guards the two static fields below. Being static, they are shared by every module instance,
	 * so a module reload does not reset the deadline.
	 */
	private static final Object MAINTENANCE_POLICY_LOCK = new Object();
	/**
	 * The relaxation expiry seen last. A different expiry starts a fresh deadline.
	 */
	private static long maintenancePolicyExpiry;
	/**
	 * Deadline on the SystemClock.elapsedRealtime scale, so changing the wall clock does not move
	 * it.
	 */
	private static long maintenanceDeadlineElapsedRealtime;
	/**
	 * Accepts exactly 64 hex digits in either case. Manifest hashes are lowercased after they pass
	 * this check.
	 */
	private static final java.util.regex.Pattern SHA256_PATTERN =
			java.util.regex.Pattern.compile("[a-fA-F0-9]{64}");
	/**
	 * Cache file names: 8 lowercase hex digits, then dff or txd, then an optional .verified
	 * suffix, for example 0a1b2c3d.txd.
	 */
	private static final java.util.regex.Pattern CUSTOM_CACHE_FILE_PATTERN =
			java.util.regex.Pattern.compile("[a-f0-9]{8}\\.(dff|txd)(\\.verified)?");
	/**
	 * Per-server cache folder names: 1 to 70 word characters or hyphens, an underscore, then 1 to
	 * 5 digits, for example myserver_7777.
	 */
	private static final java.util.regex.Pattern CUSTOM_CACHE_SERVER_PATTERN =
			java.util.regex.Pattern.compile("[A-Za-z0-9_-]{1,70}_[0-9]{1,5}");
	/**
	 * 3 to 24 characters drawn from letters, digits and _.$@=[](). Anything else, including spaces
	 * and line breaks, is refused by startGame before it reaches launch.ini.
	 */
	private static final java.util.regex.Pattern NICKNAME_PATTERN =
			java.util.regex.Pattern.compile("[A-Za-z0-9_.$@=\\[\\]\\(\\)]{3,24}");
	/**
	 * Allows only letters, digits, dots and hyphens, so no colon, slash or line break can reach
	 * launch.ini. ServerEndpoint also rejects leading, trailing and doubled dots.
	 */
	private static final java.util.regex.Pattern HOST_PATTERN =
			java.util.regex.Pattern.compile("[A-Za-z0-9.-]{1,253}");
	/**
	 * Files the game rewrites at runtime. The integrity pass only requires them to exist and be
	 * non-empty, instead of matching the manifest hash, and the unexpected-file scan never reports
	 * them.
	 */
	private static final Set<String> MUTABLE_GAME_FILES =
			new HashSet<>(Arrays.asList(
					"SAMP/settings.ini",
					"SAMP/gta_sa.set",
					"SAMP/svconfig.ini",
					"gta_sa.set"
			));
	/** Files generated by the game and the launcher at runtime. */
	private static final Set<String> GENERATED_FILES =
			new HashSet<>(Arrays.asList(
					"SAMP/launch.ini",
					"SAMP/launcher_startup.log",
					"SAMP/javalog.txt",
					"SAMP/svlog.txt",
					"samp_log.txt",
					"chat_log.txt",
					"NickName.ini",
					"imgui.ini",
					"imgui_log.txt",
					"crash_log.log",
					"gtasatelem.set",
					"CINFO.BIN"
			));
	/**
	 * Checked exception for data that is present but unusable. startGame reports it as
	 * GAME_DATA_INCOMPLETE with the message alone, while other exceptions become START_GAME_ERROR
	 * and go to CrashReporter.
	 */
	private static final class GameDataException extends Exception {
		GameDataException(String message) { super(message); }
	}

	/**
	 * Parsed server address. The host is kept as text and is not resolved here.
	 */
	private static final class ServerEndpoint {
		final String host;
		final int port;

		ServerEndpoint(String host, int port) {
			this.host = host;
			this.port = port;
		}

		static ServerEndpoint parse(String rawText) {
			String text = rawText != null ? rawText.trim() : "";
			if (text.isEmpty() || text.contains("://") ||
				text.indexOf(':') != text.lastIndexOf(':')) {
				throw new IllegalArgumentException(
						"Địa chỉ máy chủ phải có dạng host[:port]");
			}
			int port = 7777;
			int separator = text.lastIndexOf(':');
			String host = text;
			if (separator >= 0) {
				host = text.substring(0, separator);
				String portText = text.substring(separator + 1);
				if (portText.isEmpty()) {
					throw new IllegalArgumentException(
							"Địa chỉ máy chủ đang thiếu cổng kết nối");
				}
				try {
					// parseInt accepts a sign, so "-5" parses and is then stopped by the range
					// check below.
					port = Integer.parseInt(portText);
				} catch (NumberFormatException error) {
					throw new IllegalArgumentException(
							"Cổng máy chủ không hợp lệ", error);
				}
			}
			if (!HOST_PATTERN.matcher(host).matches() ||
				host.startsWith(".") || host.endsWith(".") ||
				host.contains("..")) {
				throw new IllegalArgumentException(
						"Tên miền hoặc IP máy chủ không hợp lệ");
			}
			if (port < 1 || port > 65535) {
				throw new IllegalArgumentException(
						"Cổng máy chủ phải nằm trong khoảng 1-65535");
			}
			return new ServerEndpoint(host, port);
		}
	}

	/**
	 * Package-private, so the code that registers this module must be in the same Java package.
	 */
	GtaSetupModule(ReactApplicationContext context) {
		super(context);
		this.context = context;
	}

	/**
	 * Resolves whether this app may install packages. Below Android 8.0 there is no per-app
	 * install permission, so it resolves true. Otherwise it opens the system screen for this
	 * package and resolves false at once, so JavaScript must check again after the user returns.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the screen starts from an application context, not
	 * an activity.
	 */
	@ReactMethod
	public void ensureLauncherInstallPermission(Promise promise) {
		try {
			boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
					context.getPackageManager().canRequestPackageInstalls();
			if (!allowed) {
				Intent settings = new Intent(
						android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + context.getPackageName()));
				settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(settings);
			}
			promise.resolve(allowed);
		} catch (Exception error) {
			promise.reject("LAUNCHER_INSTALL_PERMISSION", error);
		}
	}

	/** Downloads a signed manifest and rejects a sequence older than the stored one. */
	@ReactMethod
	public void fetchSignedDistribution(String url, Promise promise) {
		// With no content keys, the call resolves null instead of a map, so callers must treat
		// null as a normal outcome rather than an error.
		if (ContentSignature.CONTENT_KEYS.length == 0) {
			promise.resolve(null);
			return;
		}
		new Thread(() -> {
			try {
				// The marker appended below begins with '?'. A URL that already carries a query is
				// therefore refused rather than combined with it.
				if (url == null || !url.startsWith("https://") ||
						url.indexOf('?') >= 0) {
					throw new IOException(SIGNATURE_ERROR);
				}
				// The millisecond stamp makes every request URL unique, so caches along the way
				// return fresh copies. The same stamp follows the manifest path and the ".sig"
				// path.
				String marker = "?_manifestRefresh=" +
						System.currentTimeMillis();
				long[] serverDate = new long[1];
				// The body is capped at 8 MiB, and the Date header of this response is kept for
				// JavaScript.
				byte[] data = downloadSmall(
						url + marker, 8 * 1024 * 1024, serverDate);
				byte[] signature = downloadSmall(
						url + ".sig" + marker, ContentSignature.MAX_SIGNATURE_BYTES,
						new long[1]);
				// verify returns the manifest's sequence number or throws. Either failure reaches
				// the catch block and becomes CONTENT_SIGNATURE.
				long sequence = ContentSignature.verify(
						data, signature, ContentSignature.CONTENT_KEYS);
				SharedPreferences prefs =
						context.getSharedPreferences(
								"content-signature", Context.MODE_PRIVATE);
				// The class lock serialises compare-and-store between concurrent fetches in this
				// process. For example, with 41 stored: 40 is rejected as older, 41 passes without
				// a write, and 42 is committed and passes. A failed commit also rejects.
				synchronized (ContentSignature.class) {
					long stored = prefs.getLong("sequence", 0);
					if (sequence < stored || (sequence > stored &&
							!prefs.edit().putLong("sequence", sequence).commit())) {
						throw new IOException(SIGNATURE_ERROR);
					}
				}
				WritableMap result = Arguments.createMap();
				result.putString("text", new String(
						data, StandardCharsets.UTF_8));
				// Milliseconds since the epoch from the Date header, or 0 when it is absent. It is
				// stored as a double because the bridge map has no long type.
				result.putDouble("serverDate", serverDate[0]);
				promise.resolve(result);
			} catch (Exception error) {
				promise.reject("CONTENT_SIGNATURE", SIGNATURE_ERROR, error);
			}
		}, "content-signature").start();
	}

	/**
	 * Reads one HTTPS resource into memory. Redirects are not followed and only status 200 is
	 * accepted, so a 3xx response fails instead of being chased. serverDate is an out-parameter:
	 * element 0 receives the Date header.
	 */
	private static byte[] downloadSmall(String location, int maxBytes,
			long[] serverDate) throws IOException {
		HttpsURLConnection connection =
				(HttpsURLConnection) new java.net.URL(location)
						.openConnection();
		try {
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Cache-Control",
					"no-cache, no-store, max-age=0");
			int status = connection.getResponseCode();
			if (status != 200) throw new IOException("HTTP " + status);
			serverDate[0] = connection.getHeaderFieldDate("Date", 0);
			java.io.ByteArrayOutputStream output =
					new java.io.ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int read; (read = input.read(buffer)) != -1;) {
					// The size is checked before each write, so the buffer never passes maxBytes.
					// For example, with a limit of 8,388,608 bytes, holding 8,384,512 and reading
					// 8,192 more would reach 8,392,704, so it throws.
					if (output.size() + read > maxBytes) {
						throw new IOException("Response is too large");
					}
					output.write(buffer, 0, read);
				}
			}
			return output.toByteArray();
		} finally {
			// Runs on every path, including the status and size failures above.
			connection.disconnect();
		}
	}

	/**
	 * Checks a downloaded launcher update and resolves the path of a private copy ready to
	 * install. The source must sit directly in launcher-updates with the expected size, above 0
	 * and at most 256 MiB. The copy is hashed and inspected, not the source, so the checked bytes
	 * are the installed ones. The copy must be the same package, carry exactly expectedVersion, be
	 * newer than the running app and have the same signer set. On failure, the copy is deleted.
	 */
	@ReactMethod
	public void prepareLauncherApk(String sourcePath, String expectedSha256,
			double expectedBytes, double expectedVersion, Promise promise) {
		new Thread(() -> {
			File installer = null;
			try {
				File updateRoot = new File(
						context.getCacheDir(), "launcher-updates")
						.getCanonicalFile();
				// Canonical paths resolve symlinks and "..", so a path that only appears to be
				// inside launcher-updates fails the parent comparison.
				File source = new File(sourcePath).getCanonicalFile();
				if (!source.getParentFile().equals(updateRoot) ||
					!source.isFile() ||
					!SHA256_PATTERN.matcher(expectedSha256).matches() ||
					source.length() != (long) expectedBytes ||
					expectedBytes <= 0 || expectedBytes > 256 * 1048576.0) {
					throw new IOException("Bản cài chưa hợp lệ. Hãy tải lại bản cập nhật.");
				}
				// The copy is created in the same folder with the install- prefix and .apk suffix,
				// so the cleanup loop below can find it on the next update.
				installer = File.createTempFile(
						"install-", ".apk", updateRoot);
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				try (FileInputStream input =
							 new FileInputStream(source);
						 FileOutputStream output =
								 new FileOutputStream(installer)) {
					byte[] buffer = new byte[65536];
					for (int read; (read =
									input.read(buffer)) != -1; ) {
						output.write(buffer, 0, read);
						digest.update(buffer, 0, read);
					}
					// Forces the copy to storage before it is measured and parsed.
					output.getFD().sync();
				}
				// Two lowercase hex digits per byte, 64 characters in total. The comparison
				// ignores case because SHA256_PATTERN accepts either case.
				StringBuilder hex = new StringBuilder();
				for (byte value : digest.digest()) {
					hex.append(String.format(
							Locale.US, "%02x",
							value & 0xff));
				}
				if (installer.length() != (long) expectedBytes ||
					!hex.toString().equalsIgnoreCase(expectedSha256)) {
					throw new IOException("Bản tải về chưa đầy đủ. Hãy tải lại.");
				}
				PackageManager packages =
						context.getPackageManager();
				// API 28 and later use signing-certificate info and long version codes. Older
				// releases fall back to the signatures field and the int versionCode.
				int flags = Build.VERSION.SDK_INT >=
						Build.VERSION_CODES.P
						? PackageManager.GET_SIGNING_CERTIFICATES
						: PackageManager.GET_SIGNATURES;
				android.content.pm.PackageInfo newPackage =
						packages.getPackageArchiveInfo(
								installer.getPath(), flags);
				android.content.pm.PackageInfo current =
						packages.getPackageInfo(
								context.getPackageName(), flags);
				if (newPackage == null ||
					!context.getPackageName().equals(
							newPackage.packageName)) {
					throw new IOException("Bản cài không phải GTA Reborn Mobile.");
				}
				long versionCode = Build.VERSION.SDK_INT >=
						Build.VERSION_CODES.P
						? newPackage.getLongVersionCode()
						: newPackage.versionCode;
				long currentVersion = Build.VERSION.SDK_INT >=
						Build.VERSION_CODES.P
						? current.getLongVersionCode()
						: current.versionCode;
				// The version must equal the advertised one and be strictly greater than the
				// installed one, so reinstalling the same build or downgrading is refused.
				if (versionCode != (long) expectedVersion ||
					versionCode <= currentVersion) {
					throw new IOException("Bản cài này không mới hơn ứng dụng đang dùng.");
				}
				Signature[] incoming =
						Build.VERSION.SDK_INT >=
						Build.VERSION_CODES.P
						? newPackage.signingInfo
						.getApkContentsSigners()
						: newPackage.signatures;
				Signature[] installed =
						Build.VERSION.SDK_INT >=
						Build.VERSION_CODES.P
						? current.signingInfo
						.getApkContentsSigners()
						: current.signatures;
				// Signers are compared as sets, so order does not matter but content does: {A}
				// against {A,B} fails. A null array on either side also fails.
				if (incoming == null || installed == null ||
					!new HashSet<>(Arrays.asList(incoming))
					.equals(new HashSet<>(
						Arrays.asList(installed)))) {
					throw new IOException("Chữ ký bản cài không khớp. Hãy tải lại từ GTA Reborn.");
				}
				// Removes earlier install-*.apk copies and keeps only the one just checked. Failed
				// deletions are ignored.
				for (File old : (updateRoot.listFiles() == null
						? new File[0] : updateRoot.listFiles())) {
					if (!old.equals(installer) &&
						old.getName().startsWith("install-") &&
						old.getName().endsWith(".apk")) {
						old.delete();
					}
				}
				promise.resolve(installer.getPath());
			} catch (Exception error) {
				if (installer != null) {
					installer.delete();
				}
				promise.reject("LAUNCHER_UPDATE_INVALID",
						error.getMessage(), error);
			}
		}, "launcher-update-check").start();
	}

	/**
	 * Checks the inputs and the game data, writes launch.ini, and then starts the game activity.
	 * It runs as a cache job, but success is reported later on the UI thread after startActivity.
	 * Failure paths reject from this job. Steps are ordered so that nothing is written to
	 * launch.ini until every check has passed.
	 */
	@ReactMethod
	public void startGame(String nickname, String server, String password,
			String manifest, Promise promise) {
		runCacheIo(promise, () -> {
		File prepareRoot = null;
		try {
			Activity activity = getCurrentActivity();
			if (activity == null) {
				promise.reject("NO_ACTIVITY",
						"Màn hình launcher hiện không khả dụng");
				return;
			}
			String safeName = nickname != null ?
					nickname.trim() : "";
			if (!NICKNAME_PATTERN.matcher(safeName).matches()) {
				promise.reject("INVALID_NICKNAME",
						"Tên nhân vật phải dài 3-24 ký tự hợp lệ của SA-MP");
				return;
			}
			String safePassword = password != null ?
					password : "";
			// The password becomes one line of launch.ini, so line breaks and NUL are refused. The
			// cap counts UTF-8 bytes, not characters: 50 characters that each take 3 bytes make
			// 150 bytes and fail.
			if (safePassword.indexOf('\n') >= 0 ||
				safePassword.indexOf('\r') >= 0 ||
				safePassword.indexOf('\0') >= 0 ||
				safePassword.getBytes(StandardCharsets.UTF_8)
						.length > 127) {
				promise.reject("INVALID_SERVER_PASSWORD",
						"Mật khẩu máy chủ không hợp lệ hoặc dài quá 127 byte");
				return;
			}
			ServerEndpoint endpoint = ServerEndpoint.parse(server);
			File root = requireExternalRoot();
			// Kept in the outer variable so the catch blocks can log to the data folder. Until
			// this point it is null, and writeDiagnostic only writes to logcat.
			prepareRoot = root;
			writeDiagnostic(root, "BEGIN startGame sdk=" +
					Build.VERSION.SDK_INT + " abi=" +
					getRuntimeAbi() + " supported=" +
					Arrays.toString(Build.SUPPORTED_ABIS));
			File sampDir = requireSampDirectory(root);
			ensureSettingsFile(sampDir);
			IntegrityManifest parsed = parseIntegrityManifest(manifest);
			// requireAccepted is true, so an enforced manifest whose revision differs from the one
			// stored by acceptPublication blocks the launch until the repair flow has run.
			requirePublication(parsed, true);
			if (parsed.isEnforced()) {
				ensureBundledTextAssets(root, parsed);
				ensureBundledRuntimeAssets(root, parsed);
			}
			// Optional vehicle geometry is copied from the APK before the
			// integrity pass. If the copy fails the native client keeps the
			// original geometry.
			ensureBundledGeometryProfiles(root);
			// Runs after every bundled copy, so freshly restored files count as correct and are
			// not reported.
			IntegrityReport report =
					inspectIntegrityInternal(root, parsed);
			if (!report.ready()) {
				throw new GameDataException(
						report.errorMessage());
			}
			// Produces a message that names up to five missing items, which the integrity report
			// does not do because it only gives counts.
			verifyGameData(root);
			// Written only after every check above has passed, so a failed launch leaves the
			// previous launch.ini in place.
			writeLaunchConfig(safeName, endpoint, safePassword);
			writeDiagnostic(root, "PREFLIGHT_OK server=" +
					endpoint.host + ":" + endpoint.port);

			Class<?> gameActivity = resolveGameActivity();
			Intent intent = new Intent(activity,
					gameActivity);
			// The launcher's own extras are copied first, so the samp.* extras set next override
			// any keys with the same name.
			intent.putExtras(activity.getIntent());
			intent.putExtra("samp.nickname", safeName);
			intent.putExtra("samp.host", endpoint.host);
			intent.putExtra("samp.port", endpoint.port);
			// CLEAR_TOP with SINGLE_TOP reuses a game activity already in the task instead of
			// stacking a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// While maintenance relaxes enforcement, inspect once more, and
			// again if the local maintenance deadline passed in between.
			if (!parsed.enforced) {
				// wasEnforced is read before the second pass. If relaxation was still active and
				// the deadline passed during that pass, the pass may have run relaxed, so a third,
				// full pass follows.
				boolean wasEnforced = parsed.isEnforced();
				IntegrityReport finalCheck =
						inspectIntegrityInternal(root, parsed);
				if (!finalCheck.ready()) {
					throw new GameDataException(
							finalCheck.errorMessage());
				}
				if (!wasEnforced && parsed.isEnforced()) {
					IntegrityReport afterLocalDeadline =
							inspectIntegrityInternal(
									root, parsed);
					if (!afterLocalDeadline.ready()) {
						throw new GameDataException(
								afterLocalDeadline
										.errorMessage());
					}
				}
			}
			// The gate is checked right before and right after LauncherAdmission.prepare, which
			// are the last steps before the hand-off to the UI thread.
			requirePublication(parsed, true);

			LauncherAdmission.prepare(
					getReactApplicationContext(), safeName);
			requirePublication(parsed, true);
			// startActivity has to run on the UI thread. By then this job has ended, so the block
			// first repeats the checks whose state may have changed in the meantime.
			activity.runOnUiThread(() -> {
				try {
					// Refuses to launch if the user has left the launcher screen or invalidate has
					// shut the executor down.
					if (getCurrentActivity() != activity ||
							cacheIo.isShutdown()) {
						promise.reject("NO_ACTIVITY",
								"Màn hình launcher đã thay đổi. Hãy kết nối lại.");
						return;
					}
					activity.startActivity(intent);
					writeDiagnostic(root,
							"ACTIVITY_STARTED " +
							NATIVE_GAME_ACTIVITY);
					promise.resolve(true);
				} catch (Exception error) {
					promise.reject("START_GAME_ERROR", error);
				}
			});
		} catch (GameDataException error) {
			// prepareRoot may still be null here, in which case only logcat receives the line.
			writeDiagnostic(prepareRoot, "PREFLIGHT_FAILED " +
					error.getMessage());
			promise.reject("GAME_DATA_INCOMPLETE", error.getMessage());
		} catch (Exception error) {
			writeDiagnostic(prepareRoot, "START_FAILED " +
					error.getClass().getSimpleName() + ": " + error.getMessage());
			CrashReporter.reportError("startGame", error);
			promise.reject("START_GAME_ERROR", error);
		}
		});
	}

	/**
	 * Every failure maps to one fixed message, and the cause is not passed to JavaScript.
	 */
	@ReactMethod
	public void getLauncherIdentity(Promise promise) {
		try {
			promise.resolve(LauncherAdmission.identity());
		} catch (Exception error) {
			promise.reject("IDENTITY_ERROR",
				"Không đọc được mã máy. Bạn thử lại nhé.");
		}
	}

	/**
	 * Copies PerformanceSettings' JSON into a bridge map. A missing or mistyped key throws
	 * JSONException and rejects the call.
	 */
	@ReactMethod
	public void getPerformanceCapabilities(Promise promise) {
		try {
			JSONObject value =
				com.meldarex.mobile.game.PerformanceSettings
					.readCapabilities(context);
			WritableMap result = Arguments.createMap();
			result.putInt("maxRefreshHz",
				value.getInt("maxRefreshHz"));
			result.putBoolean("lowRam",
				value.getBoolean("lowRam"));
			WritableArray fps = Arguments.createArray();
			JSONArray values =
				value.getJSONArray("supportedFps");
			for (int i = 0; i < values.length(); i++) {
				fps.pushInt(values.getInt(i));
			}
			result.putArray("supportedFps", fps);
			promise.resolve(result);
		} catch (Exception error) {
			promise.reject("PERFORMANCE_CAPABILITIES_ERROR", error);
		}
	}

	/**
	 * The host is checked on the calling thread and resolved on a new thread, because the lookup
	 * blocks. The first IPv4 address in resolver order is returned, and a host with only IPv6
	 * addresses is rejected. A numeric IPv4 literal matches the pattern and comes back unchanged
	 * without a lookup.
	 */
	@ReactMethod
	public void resolveHost(String host, Promise promise) {
		String safeHost = host != null ? host.trim() : "";
		if (!HOST_PATTERN.matcher(safeHost).matches()) {
			promise.reject("INVALID_SERVER_HOST",
					"Địa chỉ máy chủ không hợp lệ");
			return;
		}
		new Thread(() -> {
			try {
				for (InetAddress address :
						InetAddress.getAllByName(safeHost)) {
					if (address instanceof Inet4Address) {
						promise.resolve(
								address.getHostAddress());
						return;
					}
				}
				promise.reject("SERVER_DNS_FAILED",
						"Máy chủ không có địa chỉ IPv4");
			} catch (Exception error) {
				promise.reject("SERVER_DNS_FAILED",
						error);
			}
		}, "GTA-server-DNS").start();
	}

	/**
	 * Minimum-file check without a manifest. The imported counts and the migrated flag are always
	 * 0, 0 and false here.
	 */
	@ReactMethod
	public void inspectGameData(Promise promise) {
		runCacheIo(promise, () -> {
		try {
			File root = requireExternalRoot();
			File sampDir = requireSampDirectory(root);
			ensureSettingsFile(sampDir);
			List<String> missing =
					collectMissingGameData(root);
			promise.resolve(createGameDataStatus(
					root, missing, 0, 0, false));
		} catch (Exception error) {
			promise.reject("GAME_DATA_INSPECTION_ERROR", error);
		}
		});
	}

	/** Checks local game data against the given manifest. */
	@ReactMethod
	public void inspectIntegrity(String manifest, Promise promise) {
		runCacheIo(promise, () -> {
		try {
			File root = requireExternalRoot();
			IntegrityManifest parsed = parseIntegrityManifest(manifest);
			File sampDir = requireSampDirectory(root);
			ensureSettingsFile(sampDir);
			// Text and runtime assets not in the manifest come from this APK.
			if (parsed.isEnforced()) {
				ensureBundledTextAssets(root, parsed);
				ensureBundledRuntimeAssets(root, parsed);
			}
			IntegrityReport report =
					inspectIntegrityInternal(root, parsed);
			// When enforced, requireCurrent may throw IOException, which rejects with
			// GAME_DATA_INSPECTION_ERROR. Otherwise a stored revision that differs from this one
			// sets the repair flag, and that makes ready() false.
			if (parsed.isEnforced()) {
				// A publication that was not accepted locally requires repair.
				PublicationGate.requireCurrent(
						parsed.sourceRevision,
						parsed.sourceVersion);
				report.publicationRepairRequired =
						!parsed.sourceRevision.equals(
								acceptedPublication());
			}
			promise.resolve(report.toWritableMap(root));
		} catch (Exception error) {
			promise.reject("GAME_DATA_INSPECTION_ERROR", error);
		}
		});
	}

	/**
	 * Revision stored by acceptPublication. It is an empty string until one has been stored.
	 */
	private String acceptedPublication() {
		return context.getSharedPreferences(
				"reborn-publication", Context.MODE_PRIVATE)
				.getString("revision", "");
	}

	/**
	 * Does nothing while relaxed. When enforced, it rewraps the gate's IOException as
	 * GameDataException, so startGame reports it as incomplete data. requireAccepted also demands
	 * that acceptPublication has stored this revision.
	 */
	private void requirePublication(IntegrityManifest parsed,
			boolean requireAccepted) throws GameDataException {
		if (!parsed.isEnforced()) {
			return;
		}
		try {
			PublicationGate.requireCurrent(
					parsed.sourceRevision, parsed.sourceVersion);
		} catch (IOException error) {
			throw new GameDataException(error.getMessage());
		}
		if (requireAccepted &&
				!parsed.sourceRevision.equals(acceptedPublication())) {
			throw new GameDataException(
					"Bộ nguồn VPS đã cập nhật. Bắt buộc Sửa dữ liệu trước khi vào game.");
		}
	}

	/** Stores the manifest's publication revision once the data verifies. */
	@ReactMethod
	public void acceptPublication(String manifest, Promise promise) {
		runCacheIo(promise, () -> {
		try {
			IntegrityManifest parsed =
					parseIntegrityManifest(manifest);
			// requireAccepted is false because this is the method that records acceptance.
			requirePublication(parsed, false);
			File root = requireExternalRoot();
			IntegrityReport report =
					inspectIntegrityInternal(root, parsed);
			if (!report.ready()) {
				throw new IOException(report.errorMessage());
			}
			// Like the IOException above, its GameDataException rejects the call with
			// GAME_DATA_REPAIR_ERROR.
			verifyGameData(root);
			// Check the publication again after verification.
			requirePublication(parsed, false);
			if (parsed.isEnforced()) {
				SharedPreferences prefs = context
						.getSharedPreferences("reborn-publication",
								Context.MODE_PRIVATE);
				// commit is used instead of apply so a failed write is reported before the promise
				// resolves. Nothing is stored while checks are relaxed.
				if (!prefs.edit().putString("revision",
						parsed.sourceRevision).commit()) {
					throw new IOException("Không lưu được kết quả Sửa dữ liệu");
				}
			}
			// Either the revision was just stored or checks are relaxed, so the returned report
			// shows no pending repair.
			report.publicationRepairRequired = false;
			promise.resolve(report.toWritableMap(root));
		} catch (Exception error) {
			promise.reject("GAME_DATA_REPAIR_ERROR", error);
		}
		});
	}

	/** Deletes files that are neither in the manifest nor known generated or bundled files. */
	@ReactMethod
	public void repairUnexpectedFiles(String manifest, Promise promise) {
		runCacheIo(promise, () -> {
		try {
			File root = requireExternalRoot();
			IntegrityManifest parsed = parseIntegrityManifest(manifest);
			File sampDir = requireSampDirectory(root);
			ensureSettingsFile(sampDir);
			if (parsed.isEnforced()) {
				ensureBundledTextAssets(root, parsed);
				ensureBundledRuntimeAssets(root, parsed);
			}
			requirePublication(parsed, false);
			// A fresh report that only the unexpected-file scan fills. Modified files are left to
			// inspectIntegrity.
			IntegrityReport report = new IntegrityReport();
			String rootPath = root.getCanonicalPath();
			String rootPrefix = rootPath + File.separator;
			scanUnexpectedFiles(root, root, rootPrefix, parsed,
					report, new HashSet<>(), new int[] {0}, 0);
			for (String relativePath : report.unexpected) {
				File file = new File(root, relativePath);
				File parent = file.getParentFile();
				// Before deleting, checks again that the parent resolves inside the data root. An
				// entry that resolves elsewhere aborts the whole call, and deletions made before
				// that point stay done.
				if (parent == null ||
						(!parent.getCanonicalPath().equals(rootPath) &&
						!parent.getCanonicalPath()
								.startsWith(rootPrefix))) {
					throw new IOException(
							"Đường dẫn tệp lạ không an toàn: " +
							relativePath);
				}
				// A failed deletion stops the loop and leaves the remaining entries in place.
				if (!file.delete()) {
					throw new IOException(
							"Không thể xóa tệp lạ: " + relativePath);
				}
			}
			// Restore bundled assets after the deletions.
			if (parsed.isEnforced()) {
				ensureBundledTextAssets(root, parsed);
				ensureBundledRuntimeAssets(root, parsed);
			}
			requirePublication(parsed, false);
			promise.resolve(null);
		} catch (Exception error) {
			promise.reject("GAME_DATA_REPAIR_ERROR", error);
		}
		});
	}

	/**
	 * A blocking synchronous method, so JavaScript receives the string directly on its own thread.
	 * A 64-bit process on Android 6.0 or later reports arm64-v8a. Otherwise the first 32-bit ARM
	 * entry maps to armeabi-v7a. Failing that, the first supported ABI is returned, or "unknown"
	 * if the list is empty.
	 */
	@ReactMethod(isBlockingSynchronousMethod = true)
	public String getRuntimeAbi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				android.os.Process.is64Bit()) {
			return "arm64-v8a";
		}
		for (String abi : Build.SUPPORTED_ABIS) {
			if ("armeabi-v7a".equals(abi) || "armeabi".equals(abi)) {
				return "armeabi-v7a";
			}
		}
		return Build.SUPPORTED_ABIS.length > 0 ?
				Build.SUPPORTED_ABIS[0] : "unknown";
	}

	/**
	 * With initialize set to false, the class is loaded without running its static initialisers.
	 * They run only when the activity is first used.
	 */
	private Class<?> resolveGameActivity()
			throws ClassNotFoundException {
		return Class.forName(NATIVE_GAME_ACTIVITY, false,
				context.getClassLoader());
	}

	/**
	 * SA-MP reads and writes its files beneath this root. App-private
	 * external storage is directly accessible and does not require storage
	 * permission.
	 */
	private File requireExternalRoot() throws IOException {
		// getExternalFilesDir returns null when shared storage is unavailable. That case becomes a
		// readable IOException instead of a NullPointerException later.
		File target = context.getExternalFilesDir(null);
		if (target == null) {
			throw new IOException(
					"Không truy cập được thư mục dữ liệu riêng của ứng dụng");
		}
		if (!target.isDirectory() && !target.mkdirs()) {
			throw new IOException(
					"Không thể tạo thư mục dữ liệu riêng của ứng dụng");
		}
		// An existing folder can still be unreadable or read-only, so access is checked on every
		// call.
		if (!target.canRead() || !target.canWrite()) {
			throw new IOException(
					"Thư mục dữ liệu trò chơi không thể đọc hoặc ghi");
		}
		return target;
	}

	private File requireSampDirectory(File root) throws IOException {
		File sampDir = new File(root, "SAMP");
		if (!sampDir.isDirectory() && !sampDir.mkdirs()) {
			throw new IOException(
					"Không thể tạo thư mục cấu hình SAMP");
		}
		return sampDir;
	}

	/**
	 * Keeps an existing settings.ini only if it is over 32 bytes and contains both [client] and
	 * [gui]. Otherwise it is replaced with the APK's settings.ini asset. A file over 64 KiB makes
	 * readSmallTextFile throw, so the caller fails rather than replacing that file.
	 */
	private void ensureSettingsFile(File sampDir)
			throws IOException {
		File settings = new File(sampDir, "settings.ini");
		// Size is checked first, so empty or tiny files are replaced without being read.
		boolean existing = settings.isFile() && settings.length() > 32;
		if (existing) {
			String text = readSmallTextFile(settings, 64 * 1024);
			existing = text.contains("[client]") &&
					text.contains("[gui]");
		}
		if (existing) return;

		byte[] data;
		try (InputStream input =
					 context.getAssets().open("settings.ini")) {
			data = readAllBytes(input, 64 * 1024);
		}
		if (data.length < 32) {
			throw new IOException(
					"Cấu hình SAMP mặc định trong APK không hợp lệ");
		}
		// Atomic, so an interrupted write leaves either the old content or the new content.
		writeAtomic(settings, data);
		writeDiagnostic(sampDir.getParentFile(), "SETTINGS_REPAIRED");
	}

	/**
	 * Installs the GTA text files bundled in the APK unless the manifest
	 * already covers them.
	 */
	private void ensureBundledTextAssets(File root, IntegrityManifest parsed)
			throws IOException {
		File textDirectory = new File(root, "TEXT");
		if (!textDirectory.isDirectory() && !textDirectory.mkdirs()) {
			throw new IOException(
					"Không thể tạo thư mục ngôn ngữ GTA");
		}
		for (String[] asset : BUNDLED_GTA_TEXT_ASSETS) {
			// A path the manifest lists is checked against the manifest's hash elsewhere and is
			// never overwritten from the APK.
			if (parsed.files.containsKey(asset[1])) continue;
			byte[] data;
			try (InputStream input =
						 context.getAssets().open(asset[0])) {
				data = readAllBytes(input, 4 * 1024 * 1024);
			}
			// Each language asset must be between 1,024 bytes and 4 MiB, the cap passed to
			// readAllBytes.
			if (data.length < 1024) {
				throw new IOException(
						"Tệp ngôn ngữ trong APK không hợp lệ: " + asset[0]);
			}
			File target = new File(root, asset[1]);
			File parent = target.getParentFile();
			if (parent != null && !parent.isDirectory() &&
					!parent.mkdirs()) {
				throw new IOException(
						"Không thể tạo thư mục runtime: " + parent);
			}
			// Rewrites only when the content differs, so an unchanged file is not touched and no
			// diagnostic line is written.
			if (!matchesAssetBytes(target, data)) {
				writeAtomic(target, data);
				writeDiagnostic(root,
						"TEXT_ASSET_REPAIRED " + asset[1] +
						" bytes=" + data.length);
			}
		}
	}

	/**
	 * Pairs of APK asset name and target path relative to the data root. The same table drives
	 * restoring, byte comparison and exemption from the unexpected-file scan.
	 */
	private static final String[][] BUNDLED_GTA_TEXT_ASSETS = {
			{"Text/american.gxt", "TEXT/AMERICAN.GXT"},
			{"Text/french.gxt", "TEXT/FRENCH.GXT"},
			{"Text/german.gxt", "TEXT/GERMAN.GXT"},
			{"Text/italian.gxt", "TEXT/ITALIAN.GXT"},
			{"Text/japanese.gxt", "TEXT/JAPANESE.GXT"},
			{"Text/russian.gxt", "TEXT/RUSSIAN.GXT"},
			{"Text/spanish.gxt", "TEXT/SPANISH.GXT"},
	};

	/**
	 * Same structure for runtime files, capped at 256 KiB each. The font asset is stored under a
	 * different target name than its asset name.
	 */
	private static final String[][] BUNDLED_RUNTIME_ASSETS = {
			{"scache.txt", "scache.txt"},
			{"scache_small.txt", "scache_small.txt"},
			{"scache_small_low.txt", "scache_small_low.txt"},
			{"stream.ini", "stream.ini"},
			{"data/ShopUVs.dat", "data/ShopUVs.dat"},
			{"Fonts/HELVETICANEUELTCOM-MD.TTF", "SAMP/fonts/arial_bold.ttf"},
	};

	/** Vehicle geometry files bundled in the APK with their expected size and SHA-256. */
	private static final BundledGeometryProfile[]
			BUNDLED_GEOMETRY_PROFILES = {
			new BundledGeometryProfile(
					"performance/vehicles/reborn_1069.mobile35.dff",
					13985642L,
					"b8af39d621a0f2aca899366938fdabb1" +
					"bbfa809c794d3f62910d7bdd6ddd4739"),
			new BundledGeometryProfile(
					"performance/vehicles/reborn_1041.mobile35.dff",
					11473977L,
					"d8014bd6a984ea1de60915939f5fc952" +
					"aa67468f58ff96d03a20e49a33248717"),
	};

	/**
	 * path serves both as the APK asset name and as the target path relative to the data root.
	 */
	private static final class BundledGeometryProfile {
		final String path;
		final long bytes;
		final String sha256;
		BundledGeometryProfile(String path, long bytes, String sha256) {
			this.path = path;
			this.bytes = bytes;
			this.sha256 = sha256;
		}
	}

	/**
	 * Same flow as ensureBundledTextAssets, but with a 256 KiB cap, and only an empty asset is
	 * refused.
	 */
	private void ensureBundledRuntimeAssets(
			File root, IntegrityManifest parsed) throws IOException {
		for (String[] asset : BUNDLED_RUNTIME_ASSETS) {
			if (parsed.files.containsKey(asset[1])) continue;
			byte[] data;
			try (InputStream input =
						 context.getAssets().open(asset[0])) {
				data = readAllBytes(input, 256 * 1024);
			}
			if (data.length == 0) {
				throw new IOException(
						"Tệp runtime trong APK không hợp lệ: " + asset[0]);
			}
			File target = new File(root, asset[1]);
			File parent = target.getParentFile();
			if (parent != null && !parent.isDirectory() &&
					!parent.mkdirs()) {
				throw new IOException(
						"Không thể tạo thư mục runtime: " + parent);
			}
			if (!matchesAssetBytes(target, data)) {
				writeAtomic(target, data);
				writeDiagnostic(root,
						"RUNTIME_ASSET_REPAIRED " + asset[1] +
						" bytes=" + data.length);
			}
		}
	}

	// Copies the optional geometry profiles from the APK. A failed copy is
	// logged and skipped; the native client then uses the original geometry.
	private void ensureBundledGeometryProfiles(File root)
			throws IOException {
		// Each profile has its own try block, so a failure on one profile still lets the next one
		// be copied.
		for (BundledGeometryProfile profile : BUNDLED_GEOMETRY_PROFILES) {
			try {
				File target = new File(root, profile.path);
				// Refuses a target that resolves outside the data root, for example through a
				// symlinked folder.
				String rootPath = root.getCanonicalPath() + File.separator;
				if (!target.getCanonicalPath().startsWith(rootPath)) {
					throw new IOException("Geometry profile escaped app storage");
				}
				// A file that already has the right size and hash is kept. The size test comes
				// first, so a wrong size skips hashing.
				if (target.isFile() && target.length() == profile.bytes &&
						sha256Hex(target).equals(profile.sha256)) {
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Cannot create geometry profile directory");
				}
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				long written = 0;
				// finishWrite commits only after the size and hash checks pass. failWrite on any
				// error discards the partial output.
				AtomicFile atomic = new AtomicFile(target);
				FileOutputStream output = null;
				try {
					output = atomic.startWrite();
					try (InputStream input =
							context.getAssets().open(profile.path)) {
						byte[] buffer = new byte[65536];
						for (int read; (read = input.read(buffer)) != -1;) {
							requireCacheIoActive();
							written += read;
							// Stops as soon as the stream passes the expected size, instead of
							// copying the whole asset.
							if (written > profile.bytes) {
								throw new IOException("Oversized geometry profile");
							}
							digest.update(buffer, 0, read);
							output.write(buffer, 0, read);
						}
					}
					StringBuilder hex = new StringBuilder(64);
					for (byte value : digest.digest()) {
						hex.append(Character.forDigit((value >> 4) & 0xF, 16));
						hex.append(Character.forDigit(value & 0xF, 16));
					}
					if (written != profile.bytes ||
							!profile.sha256.equals(hex.toString())) {
						throw new IOException("Geometry profile identity mismatch");
					}
					atomic.finishWrite(output);
				} catch (Exception error) {
					if (output != null) atomic.failWrite(output);
					throw error;
				}
				writeDiagnostic(root, "GEOMETRY_PROFILE_READY " +
						profile.path + " bytes=" + written);
			} catch (Exception error) {
				// A cancellation is rethrown so the job stops. Any other failure is logged and the
				// loop moves on to the next profile.
				if (Thread.currentThread().isInterrupted()) {
					throw new IOException("Geometry profile preparation cancelled", error);
				}
				Log.w(TAG, "Optional geometry unavailable; native uses original: " +
						profile.path, error);
				writeDiagnostic(root, "GEOMETRY_PROFILE_FALLBACK " + profile.path);
			}
		}
	}

	/**
	 * Exempts each profile target, and the .bak and .new names that AtomicFile may leave beside
	 * it, from the unexpected-file scan.
	 */
	private static boolean isBundledGeometryProfilePath(String relative) {
		for (BundledGeometryProfile profile : BUNDLED_GEOMETRY_PROFILES) {
			if (profile.path.equals(relative) ||
					(profile.path + ".bak").equals(relative) ||
					(profile.path + ".new").equals(relative)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws with a summary that names up to five missing items, followed by the data folder path.
	 */
	private void verifyGameData(File root)
			throws GameDataException {
		List<String> missing = collectMissingGameData(root);
		if (missing.isEmpty()) {
			return;
		}
		StringBuilder summary = new StringBuilder();
		// For example, with 7 missing items the first five are joined by commas, followed by a
		// suffix counting the remaining 2.
		int shown = Math.min(missing.size(), 5);
		for (int i = 0; i < shown; i++) {
			if (i > 0) summary.append(", ");
			summary.append(missing.get(i));
		}
		if (missing.size() > shown) {
			summary.append(" và ").append(missing.size() - shown)
					.append(" mục khác");
		}
		throw new GameDataException(
				"Dữ liệu GTA SA/SA-MP chưa đầy đủ hoặc bị hỏng (" +
				summary + "). Hãy chọn Sửa dữ liệu để tải lại tệp chính thức. " +
				"Launcher đã chặn mở game để tránh crash. Thư mục đích: " +
				root.getAbsolutePath());
	}

	/**
	 * A fixed list of required files and minimum sizes. Paths are matched ignoring case, so a
	 * folder named samp satisfies SAMP. Each failing item is added under the path written here.
	 */
	private List<String> collectMissingGameData(File root) {
		List<String> missing = new ArrayList<>();
		requireFile(root, "SAMP/main.scm", 64 * 1024, missing);
		// 100,000 bytes in decimal, unlike the KiB limits around it.
		requireFile(root, "SAMP/script.img", 100 * 1000, missing);
		requireFile(root, "SAMP/peds.ide", 512, missing);
		requireFile(root, "SAMP/vehicles.ide", 512, missing);
		requireFile(root, "SAMP/gta.dat", 128, missing);
		requireFile(root, "SAMP/handling.cfg", 8 * 1024, missing);
		requireFile(root, "SAMP/weapon.dat", 1024, missing);
		requireFile(root, "stream.ini", 1, missing);

		requireTextureDatabase(root, "gta3", 256 * 1024, missing);
		requireTextureDatabase(root, "gta_int", 128 * 1024, missing);
		requireTextureDatabase(root, "player", 128 * 1024, missing);
		requireTextureDatabase(root, "samp", 16 * 1024, missing);
		return missing;
	}

	/**
	 * Status map for inspectGameData. ready is true exactly when the missing list is empty.
	 */
	private WritableMap createGameDataStatus(
			File root, List<String> missing, int linkedFiles,
			long linkedBytes, boolean createdAppData) {
		WritableMap result = Arguments.createMap();
		WritableArray missingFiles = Arguments.createArray();
		for (String value : missing) missingFiles.pushString(value);
		result.putBoolean("ready", missing.isEmpty());
		result.putArray("missing", missingFiles);
		result.putString("dataPath", root.getAbsolutePath());
		result.putInt("importedFiles", linkedFiles);
		result.putDouble("importedBytes", linkedBytes);
		result.putBoolean("migrated", createdAppData);
		return result;
	}

	/**
	 * For the same expiry, the deadline can only move earlier. For example, at elapsed time
	 * 1,000,000 ms with 600 s remaining, the deadline is 1,600,000. A repeat at 1,300,000 with 600
	 * s would give 1,900,000, but the minimum keeps 1,600,000. A new expiry replaces the deadline
	 * outright.
	 */
	private static long updateMaintenanceDeadline(
			long expiresAtEpochMs, long remainingSeconds) {
		long localDeadline = SystemClock.elapsedRealtime() +
				remainingSeconds * 1000L;
		synchronized (MAINTENANCE_POLICY_LOCK) {
			if (maintenancePolicyExpiry != expiresAtEpochMs) {
				maintenancePolicyExpiry = expiresAtEpochMs;
				maintenanceDeadlineElapsedRealtime = localDeadline;
			} else {
				maintenanceDeadlineElapsedRealtime =
						Math.min(maintenanceDeadlineElapsedRealtime,
								localDeadline);
			}
			return maintenanceDeadlineElapsedRealtime;
		}
	}

	/**
	 * Parses a manifest of at most 32 Mi characters. Typed control fields are followed by 1 to
	 * 100,000 file entries and an optional publication revision and version, both defaulting to
	 * "". Any malformed part throws, so callers never act on a partial manifest. Enforcement stays
	 * on when the field is absent.
	 */
	private IntegrityManifest parseIntegrityManifest(String value)
			throws JSONException, IOException {
		if (value == null || value.length() > 32 * 1024 * 1024) {
			throw new IOException(
					"Danh sách dữ liệu chính thức không hợp lệ");
		}
		JSONObject root = new JSONObject(value);
		Object rawEnforced = root.opt("enforced");
		Object rawExpiresAt = root.opt("expiresAt");
		Object rawRemainingSeconds = root.opt("remainingSeconds");
		// opt returns null for absent keys, so absent fields pass. A present field of the wrong
		// type, such as the string "false", throws rather than being converted.
		if (rawEnforced != null && !(rawEnforced instanceof Boolean)) {
			throw new IOException("Trạng thái bảo vệ tệp không hợp lệ");
		}
		if (rawExpiresAt != null && !(rawExpiresAt instanceof Number)) {
			throw new IOException("Thời hạn bảo trì không hợp lệ");
		}
		if (rawRemainingSeconds != null &&
				!(rawRemainingSeconds instanceof Number)) {
			throw new IOException("Thời gian bảo trì còn lại không hợp lệ");
		}
		JSONArray values = root.getJSONArray("files");
		if (values.length() == 0 ||
				values.length() > MAX_INTEGRITY_FILES) {
			throw new IOException(
					"Danh sách dữ liệu chính thức trống hoặc quá lớn");
		}
		IntegrityManifest result = new IntegrityManifest();
		JSONObject publication = root.optJSONObject("publication");
		if (publication != null) {
			result.sourceRevision = publication.optString("revision", "");
			result.sourceVersion = publication.optString("version", "");
		}
		result.enforced = rawEnforced == null || (Boolean) rawEnforced;
		if (!result.enforced) {
			// Maintenance relaxation needs a whole positive expiry and a
			// bounded remaining time; otherwise enforcement stays on. For the
			// same expiry the local deadline can only move earlier.
			if (rawExpiresAt instanceof Number &&
					rawRemainingSeconds instanceof Number) {
				Number rawExpiry = (Number) rawExpiresAt;
				Number rawRemaining = (Number) rawRemainingSeconds;
				long expiry = rawExpiry.longValue();
				long remaining = rawRemaining.longValue();
				// Whole numbers are required: expiresAt 1.5 or remainingSeconds 600.5 fail because
				// doubleValue differs from longValue. Remaining time of 14,401 s exceeds the cap.
				// In each case the manifest silently stays enforced instead of throwing.
				if (expiry <= 0 || rawExpiry.doubleValue() != expiry ||
					remaining <= 0 ||
					remaining > MAX_MAINTENANCE_BYPASS_SECONDS ||
					rawRemaining.doubleValue() != remaining) {
					result.enforced = true;
				} else {
					result.expiresAt = expiry;
					result.maintenanceDeadlineElapsedRealtime =
							updateMaintenanceDeadline(expiry, remaining);
				}
			} else {
				result.enforced = true;
			}
		}
		for (int i = 0; i < values.length(); i++) {
			JSONObject item = values.getJSONObject(i);
			String path = validateRelativePath(item.getString("path"));
			// getLong also converts numeric strings. Sizes from 0 up to 8 GiB are allowed.
			long bytes = item.getLong("bytes");
			String sha256 = item.getString("sha256");
			if (bytes < 0 || bytes > 8L * 1024L * 1024L * 1024L ||
				!SHA256_PATTERN.matcher(sha256).matches()) {
				throw new IOException(
						"Thông tin tệp chính thức không hợp lệ: " + path);
			}
			// put returns any earlier entry, which detects duplicates. The hash is lowercased to
			// match sha256Hex output.
			if (result.files.put(path, new ExpectedFile(
					path, bytes, sha256.toLowerCase(Locale.US))) != null) {
				throw new IOException(
						"Tệp bị lặp trong danh sách chính thức: " + path);
			}
		}
		return result;
	}

	/**
	 * For example, "SAMP/gta.dat" passes, while "/x", "a\\b", "C:x", "a//b", "a/", "./a" and
	 * "a/../b" all fail. Paths over 240 characters or containing control characters or <>"|?* also
	 * fail.
	 */
	private String validateRelativePath(String value)
			throws IOException {
		if (value == null || value.isEmpty() || value.length() > 240 ||
			value.startsWith("/") || value.indexOf('\\') >= 0 ||
			value.indexOf(':') >= 0) {
			throw new IOException("Đường dẫn dữ liệu không an toàn");
		}
		for (int i = 0; i < value.length(); i++) {
			char next = value.charAt(i);
			if (next < 32 || "<>\"|?*".indexOf(next) >= 0) {
				throw new IOException(
						"Đường dẫn dữ liệu không an toàn");
			}
		}
		// The limit of -1 keeps trailing empty parts, so "a/" yields an empty segment and fails.
		for (String part : value.split("/", -1)) {
			if (part.isEmpty() || part.equals(".") ||
					part.equals("..")) {
				throw new IOException(
						"Đường dẫn dữ liệu không an toàn");
			}
		}
		return value;
	}

	/**
	 * Builds a report without throwing for bad data; only I/O errors and cancellation throw. When
	 * enforced, it checks each manifest entry, byte-compares the bundled assets the manifest does
	 * not cover, adds the minimum-file checks, and then scans for extra files.
	 */
	private IntegrityReport inspectIntegrityInternal(
			File root, IntegrityManifest parsed)
			throws IOException {
		IntegrityReport report = new IntegrityReport();
		// While relaxed, only the minimum checks are reported, as modified. Nothing is hashed and
		// the scan is skipped.
		if (!parsed.isEnforced()) {
			report.modified.addAll(collectMissingGameData(root));
			return report;
		}
		String rootPath = root.getCanonicalPath();
		String rootPrefix = rootPath + File.separator;

		for (ExpectedFile expected : parsed.files.values()) {
			requireCacheIoActive();
			File target = new File(root, expected.path);
			// An entry that resolves outside the root goes into both lists, so ready() fails and
			// repairUnexpectedFiles tries to remove it.
			if (!target.getCanonicalPath().startsWith(rootPrefix)) {
				report.modified.add(expected.path);
				report.unexpected.add(expected.path);
				continue;
			}
			try {
				boolean ok = target.isFile();
				// Mutable files only need to be non-empty.
				if (ok && MUTABLE_GAME_FILES.contains(expected.path)) {
					ok = target.length() != 0;
				} else if (ok) {
					// Size is compared first, so hashing happens only when the size matches.
					ok = target.length() == expected.bytes &&
						sha256Hex(target).equals(expected.sha256);
				}
				if (!ok) report.modified.add(expected.path);
			} catch (IOException error) {
				// A read error counts as modified, but a cancellation is rethrown first so it is
				// not mistaken for damage.
				requireCacheIoActive();
				report.modified.add(expected.path);
			}
		}

		// Assets supplied by the launcher APK are compared byte for byte.
		for (String[] asset : BUNDLED_GTA_TEXT_ASSETS) {
			if (parsed.files.containsKey(asset[1])) continue;
			inspectBundledAsset(root, parsed, report, asset,
					4 * 1024 * 1024);
		}
		for (String[] asset : BUNDLED_RUNTIME_ASSETS) {
			if (parsed.files.containsKey(asset[1])) continue;
			inspectBundledAsset(root, parsed, report, asset,
					256 * 1024);
		}
		// Minimum-check failures are added here as well. The set drops paths already listed.
		for (String missing : collectMissingGameData(root)) {
			report.modified.add(missing);
		}
		// Every scan starts with a fresh visited set and counter.
		scanUnexpectedFiles(root, root, rootPrefix, parsed, report,
				new HashSet<>(), new int[] {0}, 0);
		return report;
	}

	private void inspectBundledAsset(
			File root, IntegrityManifest parsed,
			IntegrityReport report, String[] asset, int maxBytes)
			throws IOException {
		String relative = asset[1];
		if (parsed.files.containsKey(relative)) return;
		File target = new File(root, relative);
		byte[] expected;
		try (InputStream input =
					 context.getAssets().open(asset[0])) {
			expected = readAllBytes(input, maxBytes);
		}
		if (!matchesAssetBytes(target, expected)) {
			report.modified.add(relative);
		}
	}

	/**
	 * Walks the tree depth-first and records every entry that no list accounts for. Symlinks are
	 * resolved before the walk descends into them.
	 */
	private void scanUnexpectedFiles(
			File root, File current, String rootPrefix,
			IntegrityManifest parsed, IntegrityReport report,
			Set<String> visited, int[] counter, int depth)
			throws IOException {
		if (depth > MAX_INTEGRITY_DEPTH) {
			throw new IOException(
					"Cấu trúc dữ liệu trò chơi quá sâu");
		}
		String canonical = current.getCanonicalPath();
		// A directory whose canonical path has already been visited is skipped, so a symlink loop
		// ends.
		if (!visited.add(canonical)) return;
		File[] children = current.listFiles();
		if (children == null) {
			throw new IOException(
					"Không đọc được thư mục dữ liệu trò chơi");
		}
		// Sorted by name, so the reported order is the same on every run.
		Arrays.sort(children,
				(left, right) -> left.getName().compareTo(right.getName()));
		for (File child : children) {
			requireCacheIoActive();
			// Built from absolute paths, not canonical ones, so it matches manifest keys as
			// written, with '/' as the separator.
			String relative = child.getAbsolutePath()
					.substring(root.getAbsolutePath().length() + 1)
					.replace(File.separatorChar, '/');
			if (relative.isEmpty() ||
					++counter[0] > MAX_INTEGRITY_FILES) {
				throw new IOException(
						"Dữ liệu trò chơi có quá nhiều tệp");
			}
			// An entry resolving outside the root is reported and never followed.
			if (!child.getCanonicalPath().startsWith(rootPrefix)) {
				report.unexpected.add(relative);
			} else if (child.isDirectory()) {
				scanUnexpectedFiles(root, child, rootPrefix, parsed,
						report, visited, counter, depth + 1);
			} else if (!child.isFile()) {
				report.unexpected.add(relative);
			} else if (!parsed.files.containsKey(relative) &&
					!MUTABLE_GAME_FILES.contains(relative) &&
					!GENERATED_FILES.contains(relative) &&
					!isBundledAssetPath(relative) &&
					!isBundledGeometryProfilePath(relative) &&
					!(relative.indexOf('/') < 0 &&
							relative.toLowerCase(Locale.US)
									.endsWith(".apk")) &&
					!isVerifiedCustomCacheFile(child, relative)) {
				// Any other file is reported as unexpected.
				report.unexpected.add(relative);
			}
		}
	}

	private boolean isBundledAssetPath(String relative) {
		for (String[] asset : BUNDLED_GTA_TEXT_ASSETS) {
			if (asset[1].equals(relative)) return true;
		}
		for (String[] asset : BUNDLED_RUNTIME_ASSETS) {
			if (asset[1].equals(relative)) return true;
		}
		return false;
	}

	/**
	 * Accepts SA-MP model cache files under SAMP/cache whose name holds
	 * their CRC32, and small .verified marker files.
	 */
	private boolean isVerifiedCustomCacheFile(
			File file, String relative) throws IOException {
		String[] parts = relative.split("/");
		if (parts.length != 4 || !parts[0].equals("SAMP") ||
				!parts[1].equals("cache") ||
				(!parts[2].equals("shared") &&
						!CUSTOM_CACHE_SERVER_PATTERN
								.matcher(parts[2]).matches())) {
			return false;
		}
		if (!CUSTOM_CACHE_FILE_PATTERN.matcher(parts[3]).matches()) {
			return false;
		}
		if (parts[3].endsWith(".verified")) {
			return file.length() > 0 && file.length() <= 128;
		}
		String expected = parts[3].substring(0, 8);
		java.util.zip.CRC32 checksum = new java.util.zip.CRC32();
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = input.read(buffer)) != -1;) {
				requireCacheIoActive();
				checksum.update(buffer, 0, read);
			}
		}
		return String.format(Locale.US, "%08x",
				checksum.getValue()).equals(expected);
	}

	/**
	 * Compares the length first and then streams the file. The offset guard covers a file that
	 * grew after the length check.
	 */
	private boolean matchesAssetBytes(File target, byte[] expected)
			throws IOException {
		if (!target.isFile() || target.length() != expected.length) {
			return false;
		}
		try (FileInputStream input = new FileInputStream(target)) {
			byte[] buffer = new byte[65536];
			int offset = 0;
			for (int read; (read = input.read(buffer)) != -1;) {
				for (int i = 0; i < read; i++) {
					if (offset >= expected.length ||
							expected[offset++] != buffer[i]) {
						return false;
					}
				}
			}
			return offset == expected.length;
		}
	}

	/**
	 * Lowercase hex, so the result can be compared directly with lowercased manifest hashes.
	 * Cancellation is checked per 64 KiB chunk.
	 */
	private String sha256Hex(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException error) {
			throw new IOException("Thiết bị không hỗ trợ SHA-256", error);
		}
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = input.read(buffer)) != -1;) {
				requireCacheIoActive();
				digest.update(buffer, 0, read);
			}
		}
		char[] digits = "0123456789abcdef".toCharArray();
		byte[] bytes = digest.digest();
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[i * 2] = digits[(bytes[i] >> 4) & 0xF];
			hex[i * 2 + 1] = digits[bytes[i] & 0xF];
		}
		return new String(hex);
	}

	/**
	 * Adds relativePath when no file matches ignoring case, or when the match is a folder or
	 * smaller than minimumBytes.
	 */
	private void requireFile(File root, String relativePath,
							 long minimumBytes,
							 List<String> missing) {
		File file = resolveCaseInsensitive(root, relativePath);
		if (file == null || !file.isFile() ||
				file.length() < minimumBytes) {
			missing.add(relativePath);
		}
	}

	/**
	 * Needs texdb/<name> to contain <name>.txt over 16 bytes, plus at least one base name that has
	 * both a .dat of at least minimumDatBytes and a .tmb over 128 bytes. For example, gta3.dat
	 * with only other.tmb fails. A missing folder is reported as texdb/<name>, and incomplete
	 * contents add the (dat/tmb/txt) suffix.
	 */
	private void requireTextureDatabase(File root, String name,
										long minimumDatBytes,
										List<String> missing) {
		File texdb = findChildIgnoreCase(root, "texdb");
		File database = texdb == null ? null :
				findChildIgnoreCase(texdb, name);
		if (database == null || !database.isDirectory()) {
			missing.add("texdb/" + name);
			return;
		}
		File[] files = database.listFiles();
		if (files == null) {
			missing.add("texdb/" + name);
			return;
		}
		boolean index = false;
		boolean valid = false;
		List<String> datNames = new ArrayList<>();
		List<String> tmbNames = new ArrayList<>();
		for (File file : files) {
			if (!file.isFile()) continue;
			String fileName = file.getName().toLowerCase(Locale.US);
			if (fileName.equals(name.toLowerCase(Locale.US) + ".txt") &&
					file.length() > 16) {
				index = true;
			} else if (fileName.endsWith(".dat") &&
					file.length() >= minimumDatBytes) {
				datNames.add(fileName.substring(0, fileName.length() - 4));
			} else if (fileName.endsWith(".tmb") &&
					file.length() > 128) {
				tmbNames.add(fileName.substring(0, fileName.length() - 4));
			}
		}
		for (String dat : datNames) {
			if (tmbNames.contains(dat)) {
				valid = true;
				break;
			}
		}
		if (!index || !valid) {
			missing.add("texdb/" + name + " (dat/tmb/txt)");
		}
	}

	/**
	 * Returns null as soon as any segment is not found.
	 */
	private File resolveCaseInsensitive(File root, String relativePath) {
		String[] parts = relativePath.split("/");
		File current = root;
		for (String part : parts) {
			current = findChildIgnoreCase(current, part);
			if (current == null) return null;
		}
		return current;
	}

	/**
	 * The exact name is tried first, which avoids listing the folder. Otherwise the first match
	 * ignoring case in listing order is returned. Returns null for a non-folder or an unreadable
	 * folder.
	 */
	private File findChildIgnoreCase(File directory, String name) {
		if (directory == null || !directory.isDirectory()) {
			return null;
		}
		File exact = new File(directory, name);
		if (exact.exists()) return exact;
		File[] children = directory.listFiles();
		if (children == null) return null;
		for (File child : children) {
			if (child.getName().equalsIgnoreCase(name)) {
				return child;
			}
		}
		return null;
	}

	private String readSmallTextFile(File file, int maximumBytes)
			throws IOException {
		try (FileInputStream input = new FileInputStream(file)) {
			return new String(readAllBytes(input, maximumBytes),
					StandardCharsets.UTF_8);
		}
	}

	/**
	 * The cap is checked before each copy. For example, with a cap of 65,536, holding 63,488 bytes
	 * and reading 4,096 more would reach 67,584, so it throws.
	 */
	private byte[] readAllBytes(InputStream input,
								int maximumBytes)
			throws IOException {
		byte[] buffer = new byte[4096];
		byte[] result = new byte[0];
		for (int read; (read = input.read(buffer)) != -1;) {
			if (result.length + read > maximumBytes) {
				throw new IOException(
						"Tệp cấu hình vượt quá giới hạn an toàn");
			}
			byte[] next = Arrays.copyOf(result,
					result.length + read);
			System.arraycopy(buffer, 0, next, result.length, read);
			result = next;
		}
		return result;
	}

	/**
	 * Writes, syncs and commits through AtomicFile. On an IOException, failWrite discards the
	 * partial write before the error is rethrown.
	 */
	private void writeAtomic(File target, byte[] value)
			throws IOException {
		AtomicFile atomic = new AtomicFile(target);
		FileOutputStream output = null;
		try {
			output = atomic.startWrite();
			output.write(value);
			// Flush to stable storage before the file is committed.
			output.getFD().sync();
			atomic.finishWrite(output);
		} catch (IOException error) {
			if (output != null) atomic.failWrite(output);
			throw error;
		}
	}

	/**
	 * Resolves the folders again and writes one key per line. The caller has already checked every
	 * value for characters that could break a line.
	 */
	private void writeLaunchConfig(String nickname,
								   ServerEndpoint endpoint,
								   String password)
			throws IOException {
		File root = requireExternalRoot();
		File sampDir = requireSampDirectory(root);
		String content = "[launch]\n" +
				"name=" + nickname + "\n" +
				"host=" + endpoint.host + "\n" +
				"port=" + endpoint.port + "\n" +
				"password=" + password + "\n";
		writeAtomic(new File(sampDir, "launch.ini"),
				content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Best-effort, synchronous startup log line appended to
	 * SAMP/launcher_startup.log.
	 */
	private void writeDiagnostic(File root, String message) {
		// Always logs to logcat. The file line is skipped when root is null, and file errors are
		// only logged, so diagnostics never fail a caller.
		Log.i(TAG, message != null ? message : "");
		if (root == null) return;
		try {
			File directory = new File(root, "SAMP");
			if (!directory.isDirectory() && !directory.mkdirs()) return;
			File file = new File(directory, "launcher_startup.log");
			// A new formatter is created on each call, because SimpleDateFormat is not thread-safe
			// and this method is called from both the worker and the UI thread.
			String time = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
					.format(new Date());
			try (FileOutputStream output =
						 new FileOutputStream(file, true)) {
				output.write((time + " " + message + "\n")
						.getBytes(StandardCharsets.UTF_8));
				// Syncs each line, so the log survives a crash that follows immediately.
				output.getFD().sync();
			}
		} catch (Exception error) {
			Log.w(TAG, "Cannot write startup diagnostic", error);
		}
	}

	@Override
	public String getName() {
		// Name under which JavaScript finds this module among the native modules.
		return "GtaSetupModule";
	}

	/**
	 * Parsed manifest. files maps each relative path to its expected size and lowercase hash. The
	 * deadline is 0 unless a valid relaxation was accepted.
	 */
	private static final class IntegrityManifest {
		long expiresAt;
		long maintenanceDeadlineElapsedRealtime;
		String sourceRevision = "";
		String sourceVersion = "";
		final Map<String, ExpectedFile> files = new HashMap<>();
		boolean enforced = true;

		/**
		 * True when the enforced flag is set, when no deadline exists, or once elapsedRealtime
		 * reaches the deadline. A relaxed manifest can therefore become enforced while it is in
		 * use, which is why callers call this again between steps.
		 */
		boolean isEnforced() {
			return enforced || maintenanceDeadlineElapsedRealtime <= 0 ||
					SystemClock.elapsedRealtime() >=
							maintenanceDeadlineElapsedRealtime;
		}
	}

	private static final class ExpectedFile {
		final String path;
		final long bytes;
		final String sha256;
		ExpectedFile(String path, long bytes, String sha256) {
			this.path = path;
			this.bytes = bytes;
			this.sha256 = sha256;
		}
	}

	/**
	 * Accumulates the findings of one pass. Insertion-ordered sets keep the scan order and drop a
	 * path that is reported twice.
	 */
	private static final class IntegrityReport {
		boolean publicationRepairRequired;
		final Set<String> modified = new LinkedHashSet<>();
		final Set<String> unexpected = new LinkedHashSet<>();

		/**
		 * Ready only with no pending publication repair, no modified paths and no unexpected
		 * paths.
		 */
		boolean ready() {
			return !publicationRepairRequired && modified.isEmpty() &&
					unexpected.isEmpty();
		}

		String errorMessage() {
			return "Dữ liệu trò chơi bị thiếu, bị sửa đổi hoặc có tệp lạ (" +
					modified.size() + " tệp cần khôi phục, " +
					unexpected.size() + " tệp lạ). Hãy chọn Sửa dữ liệu trước khi vào máy chủ.";
		}

		WritableMap toWritableMap(File root) {
			WritableMap result = Arguments.createMap();
			WritableArray modifiedFiles = Arguments.createArray();
			WritableArray unexpectedFiles = Arguments.createArray();
			for (String value : modified) modifiedFiles.pushString(value);
			for (String value : unexpected) unexpectedFiles.pushString(value);
			result.putBoolean("ready", ready());
			result.putBoolean("publicationRepairRequired",
					publicationRepairRequired);
			result.putArray("modified", modifiedFiles);
			result.putArray("unexpected", unexpectedFiles);
			result.putString("dataPath", root.getAbsolutePath());
			return result;
		}
	}
}
