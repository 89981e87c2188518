/*
 * Drives GtaSetupModule's admission path against a LauncherServer that serves a fresh temporary
 * directory and records each request it gets and each answer it gives. Each test builds a resumed
 * activity and a module bound to it through Host, so started activities can be read back from the
 * activity's shadow. The tests check three things: the launcher identity is stable; an accepted
 * publication lets startGame write the launch file, record a claim, start the game activity and
 * sign a ticket; and signed distribution downloads are refused for disallowed URLs or for an
 * envelope signed with a key the module does not ship.
 */
package com.renrolin.mobile.dark.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meldarex.mobile.game.AdmissionSession;
import com.renrolin.mobile.dark.BuildConfig;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;
import standin.LauncherServer;

@RunWith(RobolectricTestRunner.class)
public class AdmissionTest {
    private Path files;
    private LauncherServer server;
    private Activity activity;
    private GtaSetupModule module;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        files = Files.createTempDirectory("hosted");
        server = new LauncherServer(files, "strict");
        // setup() takes the activity through create, start and resume, and Host.module then makes
        // it the context's current activity, which is where the launch intent is read back from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = Host.module(activity);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void identityIsStableHex() throws Exception {
        Host.Result first = new Host.Result();
        module.getLauncherIdentity(first);
        Host.Result second = new Host.Result();
        module.getLauncherIdentity(second);
        // Java evaluates the message argument first, so first.await() settles the promise before
        // the condition reads value, and a failing match prints the identity itself; the pattern
        // asks for exactly 64 lowercase hex digits.
        assertTrue((String) first.await().value, ((String) first.value).matches("[0-9a-f]{64}"));
        // A second, separate call must return the identical string.
        assertEquals(first.value, second.await().value);
    }

    private Host.Result start(String nickname, String server, String password, String manifest) throws Exception {
        Host.Result result = new Host.Result();
        module.startGame(nickname, server, password, manifest, result);
        return result.await();
    }

    @Test
    public void startGameAdmitsWritesLaunchFileAndStartsSamp() throws Exception {
        String manifest = Host.gameData("r1").toString();
        // The integrity inspection is started with a result nobody waits on; only the acceptance
        // after it is checked, and its ready flag must be true before any start.
        module.inspectIntegrity(manifest, new Host.Result());
        Host.Result accepted = new Host.Result();
        module.acceptPublication(manifest, accepted);
        assertEquals(true, accepted.await().map().get("ready"));

        // The nickname is trimmed, the address is split at the colon into host and port 7777, and
        // the password keeps its inner space, as the launch file below shows.
        assertEquals(true, start(" Player_One ", "launcher.example:7777", "pa ss", manifest).value);
        assertEquals("[launch]\nname=Player_One\nhost=launcher.example\nport=7777\npassword=pa ss\n",
                new String(Files.readAllBytes(new File(Host.root(), "SAMP/launch.ini").toPath()),
                        StandardCharsets.UTF_8));
        // After a successful start a claim is recorded, and the game activity is the next one
        // started from the test activity, with the port as an int extra.
        assertTrue(AdmissionSession.hasClaim());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.meldarex.mobile.game.SAMP", intent.getComponent().getClassName());
        assertEquals("Player_One", intent.getStringExtra("samp.nickname"));
        assertEquals("launcher.example", intent.getStringExtra("samp.host"));
        assertEquals(7777, intent.getIntExtra("samp.port", 0));

        // The ticket's r||s signature verifies against the key the launcher sent.
        JSONObject challenge = server.lastAnswer("challenge");
        // The signed text is ASCII and pipe-joined, built from the challenge id and nonce the
        // server answered with, the trimmed nickname, the app build version and the platform word;
        // one differing byte would fail verification.
        String message = "RBAT1|ticket|" + challenge.getString("id") + "|" + challenge.getString("nonce")
                + "|Player_One|" + BuildConfig.APP_BUILD_VERSION + "|mobile";
        String key = server.lastRequest("challenge").getString("key");
        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
        curve.init(new ECGenParameterSpec("secp256r1"));
        // The key is hex: its first two digits are skipped, the next 64 give the X coordinate and
        // the rest give Y, on the secp256r1 parameters fetched just above.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(key.substring(2, 66), 16), new BigInteger(key.substring(66), 16)),
                curve.getParameterSpec(ECParameterSpec.class)));
        // The P1363 form expects the raw 64 bytes of r followed by s rather than DER.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(publicKey);
        verifier.update(message.getBytes(StandardCharsets.US_ASCII));
        String signature = server.lastRequest("ticket").getString("signature");
        // Prefixing 1 keeps leading zero digits: 128 hex digits become a 129-digit number whose
        // toByteArray is 65 bytes starting with 0x01, so bytes 1 to 64 are the signature even when
        // r begins with 00.
        assertTrue(verifier.verify(new BigInteger("1" + signature, 16).toByteArray(), 1, 64));

        assertEquals("INVALID_NICKNAME", start("ab", "launcher.example", "", manifest).code);
        assertEquals("INVALID_SERVER_PASSWORD", start("Player_One", "launcher.example", "a\nb", manifest).code);
        // A trailing colon with no port is refused, while a bare host with no colon passes on to
        // the later checks in the calls below.
        assertEquals("Địa chỉ máy chủ đang thiếu cổng kết nối",
                start("Player_One", "launcher.example:", "", manifest).message);
        // Once the server holds this nickname, the start is refused with the message for a machine
        // waiting on admin approval, followed by its machine code.
        server.hold("Held_Player");
        assertTrue(start("Held_Player", "launcher.example", "", manifest).message
                .startsWith("Máy này đang chờ quản trị duyệt trên Discord. Mã máy: "));
        assertTrue(new File(Host.root(), "SAMP/main.scm").delete());
        assertEquals("GAME_DATA_INCOMPLETE", start("Player_One", "launcher.example", "", manifest).code);
        // getNextStartedActivity already consumed the game launch above, so null here shows that
        // none of the refused starts launched anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signedDistributionKeepsTheShippedKey() throws Exception {
        byte[] manifest = ContentSignatureTest.manifest();
        Files.write(files.resolve("manifest.json"), manifest);
        Files.write(files.resolve("manifest.json.sig"), ContentSignatureTest.envelope(manifest, 3)
                .toString().getBytes(StandardCharsets.UTF_8));
        // A plain http URL and an https URL with a query are both refused before any request, so
        // the server never sees the manifest fetched.
        for (String url : new String[] {"http://launcher.example/manifest.json",
                "https://launcher.example/manifest.json?v=1"}) {
            Host.Result refused = new Host.Result();
            module.fetchSignedDistribution(url, refused);
            assertEquals("CONTENT_SIGNATURE", refused.await().code);
            assertNull(server.lastRequest("/manifest.json"));
        }
        Host.Result result = new Host.Result();
        module.fetchSignedDistribution("https://launcher.example/manifest.json", result);
        assertEquals("CONTENT_SIGNATURE", result.await().code);
        assertEquals(ContentSignature.REJECTED, result.message);
        assertTrue(server.lastRequest("/manifest.json.sig") != null);
        // The stored sequence stays 0, so a refused envelope's sequence is not recorded.
        assertEquals(0, activity.getSharedPreferences("content-signature", 0).getLong("sequence", 0));
    }
}
