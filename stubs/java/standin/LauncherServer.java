// Stand-in for the admission service (sign-in) and the file hosting behind launcher.example, not
// rebuilt here: one small HTTPS server on 127.0.0.1:443. The admission routes answer plainly
// (config, challenge, enroll, ticket); any other path serves a file from the given folder. The
// JVM's hosts file and trust store (made by the build) point launcher.example at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class LauncherServer implements AutoCloseable {
    private static final byte[] NOT_FOUND = "{\"error\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8);
    private final HttpsServer server;
    private final Path files;
    private final String mode;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final Map<String, String> challengeKeys = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();

    /** mode is "strict" or "observe"; the key material is the trust store the build made. */
    public LauncherServer(Path files, String mode) throws Exception {
        this.files = files.toAbsolutePath().normalize();
        this.mode = mode;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Enrolment of this nickname answers pending. */
    public void hold(String nickname) {
        pending.add(nickname);
    }

    /** The last body sent to an admission route, or {} for a file path asked for. */
    public JSONObject lastRequest(String routeOrPath) {
        return requests.get(routeOrPath);
    }

    /** The last answer of an admission route. */
    public JSONObject lastAnswer(String route) {
        return answers.get(route);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/admission/index.php")) {
                requests.put(path, new JSONObject());
                Path file = files.resolve(path.substring(1)).normalize();
                if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                    send(exchange, 404, NOT_FOUND);
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
                return;
            }
            String query = exchange.getRequestURI().getRawQuery() != null
                    ? exchange.getRequestURI().getRawQuery() : "";
            String route = query.startsWith("route=") ? query.substring(6) : "";
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject request = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            requests.put(route, request);
            JSONObject answer;
            switch (route) {
                case "config":
                    answer = new JSONObject().put("protocol", 1).put("server", "launcher.example:7777")
                            .put("mode", mode);
                    break;
                case "challenge":
                    String id = hex(16);
                    challengeKeys.put(id, request.getString("key"));
                    answer = new JSONObject().put("id", id).put("nonce", hex(32));
                    break;
                case "enroll":
                    String key = challengeKeys.getOrDefault(request.getString("challenge"), "");
                    answer = new JSONObject()
                            .put("status", pending.contains(request.getString("nickname")) ? "pending" : "approved")
                            .put("device", device(key));
                    break;
                case "ticket":
                    answer = new JSONObject().put("id", hex(16)).put("secret", hex(32))
                            .put("expires", System.currentTimeMillis() / 1000 + 3600);
                    break;
                default:
                    send(exchange, 404, NOT_FOUND);
                    return;
            }
            answers.put(route, answer);
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            send(exchange, 400, "{\"error\":\"BAD_REQUEST\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value, bytes);
    }

    private static String hex(byte[] value, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(String.format("%02x", value[i] & 0xff));
        }
        return out.toString();
    }

    private static String device(String key) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII)), 8);
    }
}
