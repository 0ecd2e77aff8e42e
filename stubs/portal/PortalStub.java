/*
 * Stand-in for the portal, the Teacher console's back end at https://portal.example, which can't be
 * had here. It runs HTTPS on 127.0.0.1:443 with the certificate that the build makes; the JVM
 * settings in pom.xml point portal.example at it. It registers clients, takes their heartbeats,
 * hands out the commands a teacher queued for them and serves published files from a folder.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an HTTPS server on loopback port 443 with a PKCS12 keystore named by the portal.keystore
 * and portal.password system properties, and sends every request to one handler. Authenticate
 * POSTs reuse any client id starting with AND_ or number a new one, and give each new client a
 * random six-digit unlock code. Heartbeats update that client's fields, return its queued commands
 * and empty the queue, or get 404 for an unknown id. Console POSTs and queueCommand add to the
 * queue, other requests serve files under the given folder, and any failure gets 400. Client
 * changes are synchronized on the instance, so heartbeats and queueing don't interleave.
 */
public final class PortalStub {
    /** What the portal knows of one client. */
    public static final class Client {
        public final String id;
        public String unlockCode;
        public int authentications;
        public int heartbeats;
        /** The last heartbeat's "status": online or offline. */
        public String status = "";
        public String role = "";
        public boolean alsoStream;
        public boolean streaming;
        final List<JSONObject> queue = new ArrayList<>();

        Client(String id, String unlockCode) {
            this.id = id;
            this.unlockCode = unlockCode;
        }
    }

    public final Map<String, Client> clients = new ConcurrentHashMap<>();
    /** The auth answer's "config"; a test may take heartbeat_interval out. */
    public final JSONObject config = new JSONObject();
    private final File files;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private final HttpsServer server;

    /** Serves the files under {@code files} at their paths; starts on 127.0.0.1:443. */
    public PortalStub(File files) throws Exception {
        this.files = files;
        config.put("heartbeat_interval", 15);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("portal.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a command for a client, as a teacher does from the console. */
    public synchronized void queueCommand(String clientId, String command, JSONObject parameters) throws Exception {
        Client c = clients.get(clientId);
        if (c == null) throw new IllegalArgumentException("unknown client " + clientId);
        c.queue.add(new JSONObject().put("command", command).put("parameters", parameters != null ? parameters : new JSONObject()));
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                switch (path) {
                    case "/api/clients/authenticate":
                        reply(ex, 200, authenticate(body));
                        return;
                    case "/api/clients/heartbeat":
                        JSONObject answer = heartbeat(body);
                        reply(ex, answer != null ? 200 : 404, answer != null ? answer : error("unknown client"));
                        return;
                    case "/api/console/commands":
                        queueCommand(body.optString("client_id"), body.optString("command"), body.optJSONObject("parameters"));
                        reply(ex, 200, new JSONObject().put("success", true));
                        return;
                    default:
                        reply(ex, 404, error("no such endpoint"));
                        return;
                }
            }
            File f = new File(files, path);
            if (!f.isFile()) {
                reply(ex, 404, error("not found"));
                return;
            }
            ex.sendResponseHeaders(200, f.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        } catch (Exception e) {
            try {
                reply(ex, 400, error(String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject authenticate(JSONObject body) throws Exception {
        String id = body.optString("client_id", "");
        if (!id.startsWith("AND_")) {
            id = "AND_" + nextId++;
        }
        Client c = clients.computeIfAbsent(id, k -> new Client(k, String.format("%06d", random.nextInt(1000000))));
        c.authentications++;
        c.role = body.optString("role");
        c.alsoStream = body.optBoolean("also_stream");
        return new JSONObject()
                .put("success", true)
                .put("client_id", id)
                .put("unlock_code", c.unlockCode)
                .put("config", new JSONObject(config.toString()))
                .put("websocket", new JSONObject()
                        .put("commands", "wss://portal.example/ws/clients/" + id)
                        .put("stream", "wss://portal.example/ws/stream/" + id));
    }

    /** Null for a client that never authenticated. */
    private synchronized JSONObject heartbeat(JSONObject body) throws Exception {
        Client c = clients.get(body.optString("client_id"));
        if (c == null) return null;
        c.heartbeats++;
        c.status = body.optString("status");
        c.role = body.optString("role");
        c.alsoStream = body.optBoolean("also_stream");
        c.streaming = body.optBoolean("streaming");
        JSONObject answer = new JSONObject().put("success", true).put("unlock_code", c.unlockCode)
                .put("commands", new JSONArray(c.queue));
        c.queue.clear();
        return answer;
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("success", false).put("error", message);
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
