/*
 * Checks ContentSignature.verify on Ed25519 envelopes signed here with a key made on each run. A
 * good envelope is accepted and returns its sequence, and each single change to the manifest, the
 * envelope fields or the key list is refused with the REJECTED message.
 */
package com.renrolin.mobile.dark.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentSignatureTest {
    static final Ed25519PrivateKeyParameters KEY = new Ed25519PrivateKeyParameters(new SecureRandom());
    /**
     * The first entry cannot be parsed as a key, so acceptance shows that a bad entry does not
     * block the valid key after it.
     */
    static final String[] KEYS = {"not-a-key", Host.hex(KEY.generatePublicKey().getEncoded())};

    /** Signs the manifest as the publisher does, with a key made here. */
    static JSONObject envelope(byte[] manifest, long sequence) throws Exception {
        String version = new JSONObject(new String(manifest, StandardCharsets.UTF_8)).getString("versionHash");
        // The signed text is five newline-ended lines: the fixed tag, mobile, the manifest's
        // versionHash, the hex SHA-256 of the exact manifest bytes, and the sequence in decimal.
        byte[] message = ("reborn-game-inventory-v1\nmobile\n" + version + "\n" + Host.sha256(manifest)
                + "\n" + sequence + "\n").getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, KEY);
        signer.update(message, 0, message.length);
        return new JSONObject().put("schema", 1).put("sequence", sequence)
                .put("signature", Host.hex(signer.generateSignature()));
    }

    static byte[] manifest() {
        return ("{\"versionHash\":\"" + "Ab".repeat(32) + "\",\"files\":[]}").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void acceptsTheSignedSequence() throws Exception {
        byte[] manifest = manifest();
        assertEquals(7, ContentSignature.verify(manifest, bytes(envelope(manifest, 7)), KEYS));
    }

    @Test
    public void refusesTamperingSchemaAndQuotedSequence() throws Exception {
        byte[] manifest = manifest();
        JSONObject good = envelope(manifest, 7);
        byte[] tampered = manifest.clone();
        // The byte before the closing brace is the ] of the empty files array, and blanking it
        // changes the digest.
        tampered[tampered.length - 2] = ' ';
        refused(tampered, good, KEYS);
        // Each case edits a copy made from good's text, so good stays intact for the cases after
        // it.
        refused(manifest, new JSONObject(good.toString()).put("schema", 2), KEYS);
        refused(manifest, new JSONObject(good.toString()).put("sequence", "7"), KEYS);
        refused(manifest, new JSONObject(good.toString()).put("extra", 1), KEYS);
        // A correctly signed envelope with sequence 0 is still refused.
        refused(manifest, envelope(manifest, 0), KEYS);
        // The shipped keys do not hold the test key, so the otherwise good envelope fails.
        refused(manifest, good, ContentSignature.CONTENT_KEYS);
    }

    /**
     * Any other exception type propagates and fails the test, as does acceptance.
     */
    private static void refused(byte[] manifest, JSONObject envelope, String[] keys) throws Exception {
        try {
            ContentSignature.verify(manifest, bytes(envelope), keys);
            fail("accepted " + envelope);
        } catch (IOException error) {
            assertEquals(ContentSignature.REJECTED, error.getMessage());
        }
    }

    private static byte[] bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
