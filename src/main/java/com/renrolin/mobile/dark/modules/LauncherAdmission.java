/*
 * Obtains a connection ticket from an admission server by proving possession of a P-256 key held
 * in AndroidKeyStore, and stores the ticket in AdmissionSession. prepare clears any renewal
 * provider and runs refresh once. It installs refresh as the provider again only when
 * AdmissionSession reports a claim. refresh fetches config, signs a challenge to enroll, then
 * signs a second challenge to request the ticket. call handles every HTTPS exchange, and refusal
 * turns error responses into user messages. The methods share the one key alias and are
 * synchronized on the class.
 */
package com.renrolin.mobile.dark.modules;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.meldarex.mobile.game.AdmissionSession;
import com.renrolin.mobile.dark.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LauncherAdmission {
  /**
   * The single key pair used for identity, enrollment and ticket signatures; a different alias
   * would produce a new key and so a new identity.
   */
  private static final String ALIAS = "GTA-Reborn-Admission-v1";
  private static final String BASE = "https://launcher.example/admission/index.php?route=";

  /**
   * Generates the key only when the alias is absent, so later calls reuse the same pair.
   */
  private static KeyStore store() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyPairGenerator generator =
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      generator.initialize(
          new KeyGenParameterSpec.Builder(
                  ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
              .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
              .setDigests(KeyProperties.DIGEST_SHA256)
              .build());
      generator.generateKeyPair();
    }
    return store;
  }

  /**
   * "%02x" zero-pads, so 0x05 becomes "05".
   */
  private static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (byte item : data) {
      out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return out.toString();
  }

  /**
   * toByteArray may prepend a sign byte (33 bytes) or be shorter than 32; the low bytes are
   * right-aligned. A 33-byte array drops its leading byte, and a 31-byte array lands in out[1..31]
   * with out[0] = 0.
   */
  private static byte[] scalar(BigInteger value) {
    byte[] raw = value.toByteArray();
    byte[] out = new byte[32];
    int copy = Math.min(raw.length, out.length);
    System.arraycopy(raw, raw.length - copy, out, out.length - copy, copy);
    return out;
  }

  /**
   * Uncompressed point: "04" plus 64 hex of x plus 64 hex of y, 130 characters.
   */
  private static String publicKey(KeyStore store) throws Exception {
    ECPublicKey key = (ECPublicKey) store.getCertificate(ALIAS).getPublicKey();
    return "04" + hex(scalar(key.getW().getAffineX())) + hex(scalar(key.getW().getAffineY()));
  }

  /**
   * Parses the 130-character key back into 65 bytes and hashes them, giving 64 lowercase hex
   * characters.
   */
  static synchronized String identity() throws Exception {
    String publicKey = publicKey(store());
    byte[] bytes = new byte[65];
    for (int i = 0; i < bytes.length; i++) {
      int offset = i * 2;
      bytes[i] = (byte) Integer.parseInt(publicKey.substring(offset, offset + 2), 16);
    }
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  // Signs the message and converts the DER-encoded ECDSA signature to raw r || s hex.
  private static String sign(KeyStore store, String message) throws Exception {
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign((PrivateKey) store.getKey(ALIAS, null));
    signer.update(message.getBytes(StandardCharsets.US_ASCII));
    byte[] der = signer.sign();
    // Only single-byte DER lengths are handled: SEQUENCE tag at 0, its length at 1, first INTEGER
    // tag at 2 with r's length at 3.
    if (der.length < 8 || der[0] != 0x30 || der[2] != 0x02) {
      throw new IOException("Chữ ký không hợp lệ");
    }
    int r = der[3] & 0xff;
    int sMark = 4 + r;
    if (sMark + 2 > der.length || der[sMark] != 0x02) {
      throw new IOException("Chữ ký không hợp lệ");
    }
    int s = der[sMark + 1] & 0xff;
    int end = sMark + 2 + s;
    // end must equal the array length, so trailing bytes are refused; 33 allows a leading sign
    // byte.
    if (end != der.length || r < 1 || r > 33 || s < 1 || s > 33) {
      throw new IOException("Chữ ký không hợp lệ");
    }
    byte[] raw = new byte[64];
    // Keeps the low 32 bytes of each integer, right-aligned. A 33-byte r drops its leading zero,
    // and a 31-byte r fills raw[1..31].
    int copyR = Math.min(r, 32);
    int copyS = Math.min(s, 32);
    System.arraycopy(der, 4 + r - copyR, raw, 32 - copyR, copyR);
    System.arraycopy(der, sMark + 2 + s - copyS, raw, 64 - copyS, copyS);
    return hex(raw);
  }

  /**
   * missingOptional turns a 404 into null instead of an error; a null body sends no POST body.
   */
  private static JSONObject call(String route, JSONObject body, boolean missingOptional)
      throws Exception {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(BASE + route).openConnection();
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(6000);
    // Redirects are not followed, so a 3xx status falls outside 2xx and goes to refusal.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    try {
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      if (missingOptional && status == HttpsURLConnection.HTTP_NOT_FOUND) {
        return null;
      }
      if (status < 200 || status >= 300) {
        throw refusal(route, status, connection.getErrorStream());
      }
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[2048];
        for (int read; (read = input.read(buffer)) != -1; ) {
          // The response is capped at 16384 bytes and refused before a chunk that would exceed the
          // cap is appended.
          if (raw.size() + read > 16384) {
            throw new IOException("Thông tin xác nhận không hợp lệ");
          }
          raw.write(buffer, 0, read);
        }
      }
      return new JSONObject(raw.toString("UTF-8"));
    } finally {
      // Runs on every path, including the early null return and thrown errors.
      connection.disconnect();
    }
  }

  private static IOException refusal(String route, int status, InputStream error) {
    String code = "";
    if (error != null) {
      // Reads at most 512 bytes of the error body; any read or JSON failure leaves code empty.
      try (InputStream input = error) {
        byte[] buffer = new byte[512];
        int read = 0;
        while (read < buffer.length) {
          int count = input.read(buffer, read, buffer.length - read);
          if (count == -1) break;
          read += count;
        }
        code = new JSONObject(new String(buffer, 0, read, StandardCharsets.UTF_8))
            .optString("error");
      } catch (Exception ignored) {
      }
    }
    // Anything not 1–32 uppercase letters or underscores becomes HTTP_<status>; an empty code on
    // 503 gives "HTTP_503", which takes the default message.
    if (!code.matches("[A-Z_]{1,32}")) {
      code = "HTTP_" + status;
    }
    Log.w("LauncherAdmission", route + " refused: " + status + " " + code);
    String reason;
    switch (code) {
      case "DEVICE_PENDING":
        reason = "Máy này đang chờ quản trị duyệt trên Discord.";
        break;
      case "UPDATE_REQUIRED":
        reason = "Máy chủ chưa chấp nhận phiên bản "
            + BuildConfig.APP_BUILD_VERSION
            + ". Hãy cập nhật bản mới nhất; nếu đã là bản mới nhất, báo quản trị trên Discord.";
        break;
      case "REVOKED":
      case "DENIED":
        reason = "Máy này chưa được phép kết nối. Hãy báo quản trị trên Discord.";
        break;
      case "BUSY":
      case "SLOW_DOWN":
      case "UNAVAILABLE":
        reason = "Máy chủ xác nhận đang bận. Đợi một phút rồi thử lại.";
        break;
      default:
        reason = "Chưa xác nhận được quyền kết nối. Bạn thử lại sau nhé.";
        break;
    }
    return new IOException(reason + " (Mã lỗi: " + code + ")");
  }

  static synchronized void prepare(Context context, String nickname) throws Exception {
    // Cleared first so that, if refresh throws, no provider from an earlier call remains.
    AdmissionSession.provider(null);
    refresh(nickname);
    if (AdmissionSession.hasClaim()) {
      // The lambda captures nickname, so each renewal repeats the full flow under the same name.
      AdmissionSession.provider(() -> refresh(nickname));
    }
  }

  private static synchronized void refresh(String nickname) throws Exception {
    // Reset first, so any throw or early return leaves the session holding these null values.
    AdmissionSession.set(null, null, 0L);
    JSONObject config = call("config", null, true);
    // A 404 on config ends here without a ticket and without an error.
    if (config == null) {
      return;
    }
    // Missing fields throw JSONException; a wrong protocol or server, or a mode other than strict
    // or observe, is refused.
    if (config.getInt("protocol") != 1
        || !"launcher.example:7777".equals(config.getString("server"))
        || (!"strict".equals(config.getString("mode"))
            && !"observe".equals(config.getString("mode")))) {
      throw new IOException("Thông tin xác nhận không hợp lệ");
    }
    boolean observe = "observe".equals(config.getString("mode"));
    KeyStore store = store();
    String key = publicKey(store);
    JSONObject challenge =
        call("challenge", new JSONObject().put("key", key).put("platform", "mobile"), false);
    String challengeId = challenge.getString("id");
    String nonce = challenge.getString("nonce");
    JSONObject enroll =
        call(
            "enroll",
            new JSONObject()
                .put("challenge", challengeId)
                .put("nickname", nickname)
                .put("signature", sign(store, "RBAT1|enroll|" + challengeId + "|" + nonce + "|mobile")),
            false);
    // Without approval, strict mode throws with the device id, while observe mode returns with no
    // ticket.
    if (!"approved".equals(enroll.getString("status"))) {
      if (!observe) {
        throw new IOException(
            "Máy này đang chờ quản trị duyệt trên Discord. Mã máy: "
                + enroll.getString("device"));
      }
      return;
    }
    // A fresh challenge is requested for the ticket instead of reusing the enrollment one.
    challenge =
        call("challenge", new JSONObject().put("key", key).put("platform", "mobile"), false);
    challengeId = challenge.getString("id");
    nonce = challenge.getString("nonce");
    JSONObject ticket =
        call(
            "ticket",
            new JSONObject()
                .put("challenge", challengeId)
                .put("nickname", nickname)
                .put("build", BuildConfig.APP_BUILD_VERSION)
                .put("edition", "mobile")
                .put(
                    "signature",
                    sign(
                        store,
                        "RBAT1|ticket|"
                            + challengeId
                            + "|"
                            + nonce
                            + "|"
                            + nickname
                            + "|"
                            + BuildConfig.APP_BUILD_VERSION
                            + "|mobile")),
            false);
    String id = ticket.getString("id");
    String secret = ticket.getString("secret");
    // The id must be 32 and the secret 64 lowercase hex characters; uppercase is refused.
    if (!id.matches("[0-9a-f]{32}") || !secret.matches("[0-9a-f]{64}")) {
      throw new IOException("Vé kết nối không hợp lệ");
    }
    AdmissionSession.set(id, secret, ticket.getLong("expires"));
  }
}
