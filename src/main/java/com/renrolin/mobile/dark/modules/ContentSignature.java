/*
 * Checks that a game manifest is endorsed by a detached Ed25519 signature envelope, and returns
 * the envelope's sequence number. verify reads versionHash from the manifest JSON and requires the
 * envelope to hold exactly schema, sequence and signature. It then rebuilds the signed text around
 * the manifest's SHA-256 digest and accepts the first supplied key that verifies it. Every
 * failure, whether bad input, parse error or no matching key, surfaces as an IOException carrying
 * the same REJECTED text.
 */
package com.renrolin.mobile.dark.modules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONException;
import org.json.JSONObject;

final class ContentSignature {
  /**
   * Sequences below this are refused, so 0 and negative values fail even when correctly signed.
   */
  static final long MIN_SEQUENCE = 1;
  /**
   * Checked before any parsing, so an oversized envelope is refused without being decoded.
   */
  static final int MAX_SIGNATURE_BYTES = 1024;
  static final String REJECTED =
      "Bộ game chưa được xác nhận an toàn nên launcher không cài hay chạy. Bạn thử lại sau hoặc báo quản trị viên.";
  private static final String DOMAIN = "reborn-game-inventory-v1";
  private static final String EDITION = "mobile";
  /**
   * matches() needs the whole string to be exactly 64 hex digits in either case; the hash is then
   * signed as given, case preserved.
   */
  private static final Pattern VERSION_HASH = Pattern.compile("[a-fA-F0-9]{64}");

  static final String[] CONTENT_KEYS = {"3b54271f53e98f8f89b5e07ad4cfcfd9534a200417a72c47c995405ee4bc3177"};

  private ContentSignature() {}

  static long verify(byte[] manifestBytes, byte[] envelopeBytes, String[] keys)
      throws IOException {
    if (manifestBytes == null || envelopeBytes == null || envelopeBytes.length > MAX_SIGNATURE_BYTES) {
      throw new IOException(REJECTED);
    }
    try {
      String versionHash =
          new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8)).getString("versionHash");
      JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
      Object schema = envelope.get("schema");
      Object sequenceValue = envelope.get("sequence");
      // Extra keys fail the length check and missing ones throw JSONException; schema must parse
      // as Integer 1 (1.0 would be a Double), and sequence must be integral.
      if (envelope.length() != 3 || !Integer.valueOf(1).equals(schema)
          || !(sequenceValue instanceof Integer || sequenceValue instanceof Long)) {
        throw new IOException(REJECTED);
      }
      long sequence = ((Number) sequenceValue).longValue();
      // 64 bytes means 128 hex characters; a wrong length or a non-hex digit gives null, refused
      // below.
      byte[] signature = unhex(envelope.getString("signature"), 64);
      if (sequence < MIN_SEQUENCE || signature == null || !VERSION_HASH.matcher(versionHash).matches()) {
        throw new IOException(REJECTED);
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // hex() emits lowercase, so the message always carries the digest in lowercase.
      String manifestDigest = hex(digest.digest(manifestBytes));
      // Signed message: domain, edition, version hash, manifest digest and sequence, one per line.
      byte[] message = (DOMAIN + "\n" + EDITION + "\n" + versionHash + "\n"
          + manifestDigest + "\n" + sequence + "\n").getBytes(StandardCharsets.UTF_8);
      // Keys are tried in order and malformed ones are skipped; an empty or all-invalid list falls
      // through to the final rejection.
      for (String key : keys) {
        byte[] publicKey = unhex(key, 32);
        if (publicKey == null) {
          continue;
        }
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        verifier.update(message, 0, message.length);
        if (verifier.verifySignature(signature)) {
          return sequence;
        }
      }
    } catch (JSONException | NoSuchAlgorithmException | IllegalArgumentException error) {
      throw new IOException(REJECTED, error);
    }
    throw new IOException(REJECTED);
  }

  /**
   * Returns null rather than throwing. For example, "0aFF" with length 2 gives {0x0a, 0xff}.
   */
  private static byte[] unhex(String value, int length) {
    if (value == null || value.length() != length * 2) {
      return null;
    }
    byte[] out = new byte[length];
    for (int i = 0; i < length; i++) {
      int high = Character.digit(value.charAt(i * 2), 16);
      int low = Character.digit(value.charAt(i * 2 + 1), 16);
      if (high < 0 || low < 0) {
        return null;
      }
      out[i] = (byte) ((high << 4) | low);
    }
    return out;
  }

  /**
   * Always two lowercase digits per byte: 0x0a gives '0' then 'a', so 32 digest bytes yield 64
   * characters.
   */
  private static String hex(byte[] value) {
    StringBuilder out = new StringBuilder();
    for (byte item : value) {
      int full = item & 0xff;
      out.append(Character.forDigit(full >> 4, 16)).append(Character.forDigit(full & 0x0f, 16));
    }
    return out.toString();
  }
}
