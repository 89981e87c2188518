/*
 * Lets the tests use the module as React Native would: it builds the module from GtaSetupPackage
 * on a context whose current activity is set, and supplies a Promise that records the outcome and
 * can be waited on. It also writes zero-filled game files with a matching manifest, sets the
 * display's refresh modes, hashes and hex-encodes bytes, and unwraps the bridge maps and arrays
 * the module returns.
 */
package com.renrolin.mobile.dark.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

/** Plays React Native's part for the tests: module from GtaSetupPackage, promises read back. */
public final class Host {
    /**
     * Each pair is a path under root() and a byte count in decimal, and gameData writes that many
     * zero bytes.
     */
    static final String[][] GAME_DATA = {
            {"SAMP/main.scm", "65536"}, {"SAMP/script.img", "100000"}, {"SAMP/peds.ide", "512"},
            {"SAMP/vehicles.ide", "512"}, {"SAMP/gta.dat", "128"}, {"SAMP/handling.cfg", "8192"},
            {"SAMP/weapon.dat", "1024"},
            {"texdb/gta3/gta3.txt", "17"}, {"texdb/gta3/gta3.dat", "262144"}, {"texdb/gta3/gta3.tmb", "129"},
            {"texdb/gta_int/gta_int.txt", "17"}, {"texdb/gta_int/gta_int.dat", "131072"},
            {"texdb/gta_int/gta_int.tmb", "129"},
            {"texdb/player/player.txt", "17"}, {"texdb/player/player.dat", "131072"},
            {"texdb/player/player.tmb", "129"},
            {"texdb/samp/samp.txt", "17"}, {"texdb/samp/samp.dat", "16384"}, {"texdb/samp/samp.tmb", "129"},
    };

    private Host() {
    }

    static GtaSetupModule module(Activity activity) {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        // The module is the first one the package creates, and onHostResume beforehand makes the
        // activity the context's current one.
        return (GtaSetupModule) new GtaSetupPackage().createNativeModules(context).get(0);
    }

    /** The default display's modes: the given rates at its size, plus 90 Hz at another size. */
    public static void displayModes(float... rates) {
        Display display = ShadowDisplay.getDefaultDisplay();
        Display.Mode current = display.getMode();
        // With rates 60 and 120 and a current mode id n, ids n and n+1 get the display's size and
        // n+2 is the 640x360 one.
        Display.Mode[] modes = new Display.Mode[rates.length + 1];
        for (int i = 0; i < rates.length; i++) {
            modes[i] = new Display.Mode(current.getModeId() + i, current.getPhysicalWidth(),
                    current.getPhysicalHeight(), rates[i]);
        }
        modes[rates.length] = new Display.Mode(current.getModeId() + rates.length, 640, 360, 90f);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
    }

    public static File root() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    public static void write(File file, byte[] data) throws IOException {
        // Parent folders are made first so that nested paths like texdb/gta3 work, and an existing
        // file is truncated and overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
    }

    /** Writes the placeholder game data (minimum sizes) and returns its manifest. */
    static JSONObject gameData(String revision) throws Exception {
        JSONArray files = new JSONArray();
        for (String[] entry : GAME_DATA) {
            byte[] data = new byte[Integer.parseInt(entry[1])];
            write(new File(root(), entry[0]), data);
            // Each manifest entry gives the path, length and SHA-256 of the zeros written;
            // stream.ini is written outside that list, and the publication holds only revision and
            // version.
            files.put(new JSONObject().put("path", entry[0]).put("bytes", data.length).put("sha256", sha256(data)));
        }
        write(new File(root(), "stream.ini"), "memory 1\n".getBytes("UTF-8"));
        return new JSONObject().put("files", files)
                .put("publication", new JSONObject().put("revision", revision).put("version", "1.0"));
    }

    static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte value : data) {
            // Masking stops sign extension: byte 0xAB is -85, and -85 & 0xff is 171, printed as
            // ab.
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }

    static List<Object> list(Object array) {
        // A null array becomes an empty list, so an absent key compares as having no entries.
        return array == null ? new ArrayList<>() : ((WritableArray) array).toArrayList();
    }

    /** Records what the module settles; may block the worker inside resolve while held. */
    static final class Result implements Promise {
        /**
         * entered falls when settle begins, before any hold; done falls only after the hold is
         * released or its 30 seconds run out, so await returns only then.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch hold;
        /**
         * These fields are written before done counts down, so a thread whose await has returned
         * sees them.
         */
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settle();
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(code, throwable.getMessage(), throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            this.code = code;
            this.message = message;
            settle();
        }

        private void settle() {
            entered.countDown();
            try {
                // An interrupted wait is dropped, and done still counts down.
                if (hold != null) hold.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            done.countDown();
        }

        /** Waits for the promise, running the main looper meanwhile. */
        Result await() throws InterruptedException {
            // It waits up to 6000 times for 10 ms, about 60 seconds, idling the main looper
            // between waits so that work posted to the main thread can settle the promise.
            for (int i = 0; i < 6000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getCount() != 0) throw new AssertionError("promise not settled");
            return this;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map() {
            // A rejection fails the test with its code and message rather than a cast error.
            if (code != null) throw new AssertionError(code + ": " + message);
            return ((WritableMap) value).toHashMap();
        }
    }
}
