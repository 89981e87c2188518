/*
 * Exercises GtaSetupModule's methods, one behaviour per test, calling each through a Host.Result
 * promise and waiting with await, which also runs the main looper. The tests cover the
 * unknown-sources install permission, checks on a downloaded launcher APK, display and host
 * capabilities, game-data and integrity inspection with repair and publication acceptance,
 * manifest path rules, cache file naming, settings.ini repair, and the worker's queue limit and
 * cancellation. Game files are written by Host into the app's external files directory, and the
 * integrity tests compare them with the manifest Host.gameData returns.
 */
package com.renrolin.mobile.dark.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GtaSetupModuleTest {
    private GtaSetupModule module;

    @Before
    public void setUp() {
        // Each test gets a new resumed activity and a new module bound to it.
        module = Host.module(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void installPermissionAllowedOrOpensSettings() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.Result allowed = new Host.Result();
        module.ensureLauncherInstallPermission(allowed);
        assertEquals(true, allowed.await().value);
        assertNull(shadowOf(application).getNextStartedActivity());

        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        Host.Result refused = new Host.Result();
        module.ensureLauncherInstallPermission(refused);
        assertEquals(false, refused.await().value);
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + application.getPackageName(), settings.getDataString());
    }

    @Test
    public void launcherApkChecks() throws Exception {
        // The same bytes are written inside launcher-updates and directly in the cache directory,
        // so location is the only difference between the first case and the last.
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "launcher-updates");
        byte[] apk = "not an apk".getBytes(StandardCharsets.US_ASCII);
        File inside = new File(updates, "update.apk");
        Host.write(inside, apk);
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
        Host.write(outside, apk);
        String sha = Host.sha256(apk);

        // The file outside launcher-updates gets the invalid-package message despite a correct
        // digest and size, and one byte too many gives the same message.
        assertEquals("Bản cài chưa hợp lệ. Hãy tải lại bản cập nhật.",
                prepare(outside, sha, apk.length).message);
        assertEquals("Bản cài chưa hợp lệ. Hãy tải lại bản cập nhật.",
                prepare(inside, sha, apk.length + 1).message);
        // The right size with a wrong digest gives the incomplete-download message instead.
        assertEquals("Bản tải về chưa đầy đủ. Hãy tải lại.",
                prepare(inside, Host.sha256(new byte[1]), apk.length).message);
        // Size and digest pass; the package check is as far as Robolectric's parser goes.
        Host.Result copied = prepare(inside, sha, apk.length);
        assertEquals("LAUNCHER_UPDATE_INVALID", copied.code);
        assertEquals("Bản cài không phải GTA Reborn Mobile.", copied.message);
        // After the refused package, no file whose name starts with install- is left in
        // launcher-updates.
        for (String name : updates.list()) {
            assertFalse(name, name.startsWith("install-"));
        }
    }

    private Host.Result prepare(File source, String sha, long bytes) throws Exception {
        Host.Result result = new Host.Result();
        module.prepareLauncherApk(source.getPath(), sha, bytes, 4000, result);
        return result.await();
    }

    @Test
    public void capabilitiesHostAndAbi() throws Exception {
        // The extra 90 Hz mode Host adds is 640x360, not the display's size, and appears in
        // neither value, so with 60 and 120 the maximum is 120 and supportedFps is [60, 120].
        Host.displayModes(60f, 120f);
        Host.Result capabilities = new Host.Result();
        module.getPerformanceCapabilities(capabilities);
        Map<String, Object> value = capabilities.await().map();
        assertEquals(120, value.get("maxRefreshHz"));
        assertEquals(Arrays.asList(60, 120), Host.list(value.get("supportedFps")));
        assertEquals(false, value.get("lowRam"));

        Host.Result local = new Host.Result();
        module.resolveHost(" localhost ", local);
        assertEquals("127.0.0.1", local.await().value);
        Host.Result invalid = new Host.Result();
        module.resolveHost("bad host!", invalid);
        assertEquals("INVALID_SERVER_HOST", invalid.await().code);

        // The expected ABI follows the bitness of the test process.
        assertEquals(android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a", module.getRuntimeAbi());
    }

    @Test
    public void inspectGameDataListsMissingThenReady() throws Exception {
        Host.Result empty = new Host.Result();
        module.inspectGameData(empty);
        Map<String, Object> before = empty.await().map();
        assertEquals(false, before.get("ready"));
        List<Object> missing = Host.list(before.get("missing"));
        // Missing entries can name folders such as texdb/gta3 as well as files, and containsAll
        // lets other missing entries appear too.
        assertTrue(missing.containsAll(Arrays.asList("SAMP/main.scm", "stream.ini", "texdb/gta3")));

        Host.gameData("r1");
        Host.Result full = new Host.Result();
        module.inspectGameData(full);
        assertEquals(true, full.await().map().get("ready"));
        // Host.list turns an absent key into an empty list, so this passes whether missing is
        // empty or left out.
        assertTrue(Host.list(full.map().get("missing")).isEmpty());
    }

    @Test
    public void integrityRepairAndAcceptance() throws Exception {
        String manifest = Host.gameData("r1").toString();
        File root = Host.root();
        Map<String, Object> first = inspect(manifest).map();
        // Files that match the manifest are still not ready while no publication has been
        // accepted, which is flagged as publicationRepairRequired.
        assertEquals(true, first.get("publicationRepairRequired"));
        assertEquals(false, first.get("ready"));
        assertTrue(Host.list(first.get("modified")).isEmpty());

        // peds.ide grows to 513 bytes and is reported modified; stray.txt is the only unexpected
        // file, so the 5-byte TEXT/AMERICAN.GXT, absent from the manifest, is not counted as
        // unexpected.
        Host.write(new File(root, "SAMP/peds.ide"), new byte[512 + 1]);
        Host.write(new File(root, "SAMP/stray.txt"), new byte[3]);
        Host.write(new File(root, "TEXT/AMERICAN.GXT"), new byte[5]);
        Map<String, Object> damaged = inspect(manifest).map();
        assertTrue(Host.list(damaged.get("modified")).contains("SAMP/peds.ide"));
        assertEquals(Arrays.asList("SAMP/stray.txt"), Host.list(damaged.get("unexpected")));

        Host.Result refused = new Host.Result();
        module.acceptPublication(manifest, refused);
        // Acceptance is refused while the damage remains.
        assertEquals("GAME_DATA_REPAIR_ERROR", refused.await().code);

        // The text file is reset to 5 bytes right before repair, so the 1024 bytes checked
        // afterwards were written by repairUnexpectedFiles itself.
        Host.write(new File(root, "TEXT/AMERICAN.GXT"), new byte[5]);
        Host.Result repair = new Host.Result();
        module.repairUnexpectedFiles(manifest, repair);
        assertNull(repair.await().code);
        assertFalse(new File(root, "SAMP/stray.txt").exists());
        assertEquals(1024, new File(root, "TEXT/AMERICAN.GXT").length());

        // Writing 512 zero bytes makes peds.ide match its manifest digest again before acceptance
        // is retried.
        Host.write(new File(root, "SAMP/peds.ide"), new byte[512]);
        Host.Result accepted = new Host.Result();
        module.acceptPublication(manifest, accepted);
        assertEquals(true, accepted.await().map().get("ready"));
        // Acceptance stores the publication revision, r1 here, under reborn-publication, and a
        // later manifest with r2 no longer matches it, so repair is asked for again.
        assertEquals("r1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("reborn-publication", 0).getString("revision", ""));
        Map<String, Object> later = inspect(manifest).map();
        assertEquals(true, later.get("ready"));
        assertEquals(false, later.get("publicationRepairRequired"));
        assertEquals(true, inspect(Host.gameData("r2").toString()).map().get("publicationRepairRequired"));
    }

    private Host.Result inspect(String manifest) throws Exception {
        Host.Result result = new Host.Result();
        module.inspectIntegrity(manifest, result);
        return result.await();
    }

    @Test
    public void manifestParserRules() throws Exception {
        JSONObject manifest = Host.gameData("r1");
        JSONObject entry = manifest.getJSONArray("files").getJSONObject(0);
        manifest.getJSONArray("files").put(new JSONObject(entry.toString()));
        // A second copy of the first entry makes inspection fail with the duplicate-file message.
        assertTrue(inspect(manifest.toString()).message.startsWith("Tệp bị lặp"));

        // Parent steps, empty segments, absolute paths, backslashes, dot segments and drive-like
        // colons each give the unsafe-path message, and the path is the assertion message so a
        // failure names its case.
        for (String path : new String[] {"../x", "a//b", "/abs", "a\\b", "SAMP/./x", "c:x"}) {
            JSONObject unsafe = Host.gameData("r1");
            unsafe.getJSONArray("files").getJSONObject(0).put("path", path);
            assertEquals(path, "Đường dẫn dữ liệu không an toàn", inspect(unsafe.toString()).message);
        }

        // A relaxed window needs no publication; a fractional one turns enforcement back on.
        JSONObject relaxed = Host.gameData("r1");
        relaxed.remove("publication");
        relaxed.put("enforced", false).put("expiresAt", 1_900_000_000L).put("remainingSeconds", 60);
        assertEquals(true, inspect(relaxed.toString()).map().get("ready"));
        // With 60 whole seconds the relaxed manifest is ready without a publication; 1.5 instead
        // fails the inspection with a code rather than giving a not-ready result.
        relaxed.put("remainingSeconds", 1.5);
        Host.Result enforced = inspect(relaxed.toString());
        assertEquals("GAME_DATA_INSPECTION_ERROR", enforced.code);
    }

    @Test
    public void customCacheFilesNeedTheirCrcName() throws Exception {
        String manifest = Host.gameData("r1").toString();
        byte[] model = "model".getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(model);
        // %08x pads the CRC32 to eight lowercase hex digits, so 0x1a2b3c becomes 001a2b3c.
        String good = String.format("SAMP/cache/server_7777/%08x.dff", crc.getValue());
        Host.write(new File(Host.root(), good), model);
        Host.write(new File(Host.root(), "SAMP/cache/server_7777/00000000.dff"), model);
        Host.write(new File(Host.root(), "SAMP/cache/shared/00000000.dff.verified"), new byte[4]);
        // Only the file whose name does not match its content's CRC is unexpected, and the
        // .verified file under shared is not listed.
        assertEquals(Arrays.asList("SAMP/cache/server_7777/00000000.dff"),
                Host.list(inspect(manifest).map().get("unexpected")));
    }

    @Test
    public void settingsFileRepairedOnlyWhenBroken() throws Exception {
        File settings = new File(Host.root(), "SAMP/settings.ini");
        // A file with name=x and many trailing blank lines is rewritten whole: the name line goes,
        // and a gui section with graphicsquality and fpsmode set to 0 is added.
        Host.write(settings, "[client]\nname=x\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n".getBytes(StandardCharsets.UTF_8));
        Host.Result result = new Host.Result();
        module.inspectGameData(result);
        result.await();
        assertEquals("[client]\n\n[gui]\ngraphicsquality=0\nfpsmode=0\n",
                new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));

        // A file that already has a gui section is left byte for byte as written.
        String kept = "[client]\nname=Player\n[gui]\nfpsmode=90\n";
        Host.write(settings, kept.getBytes(StandardCharsets.UTF_8));
        Host.Result again = new Host.Result();
        module.inspectGameData(again);
        again.await();
        assertEquals(kept, new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void busyQueueAndShutdown() throws Exception {
        Host.Result running = new Host.Result();
        // The hold latch makes the first job block inside settle after setting its value, so
        // entered shows that the worker is occupied.
        running.hold = new CountDownLatch(1);
        module.inspectGameData(running);
        assertTrue(running.entered.await(30, TimeUnit.SECONDS));
        // Eight more calls are accepted into the queue, and the ninth is rejected with
        // CACHE_IO_BUSY.
        Host.Result[] queued = new Host.Result[8];
        for (int i = 0; i < queued.length; i++) {
            queued[i] = new Host.Result();
            module.inspectGameData(queued[i]);
        }
        Host.Result busy = new Host.Result();
        module.inspectGameData(busy);
        assertEquals("CACHE_IO_BUSY", busy.await().code);

        // invalidate rejects every queued call with CACHE_IO_CANCELLED while the running one is
        // still held.
        module.invalidate();
        for (Host.Result result : queued) {
            assertEquals("CACHE_IO_CANCELLED", result.await().code);
        }
        // Releasing the latch lets the running job finish with the value it resolved before
        // blocking.
        running.hold.countDown();
        assertNotNull(running.await().value);
    }
}
