package stub.admiral.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Admiral server, which can't be had here. It serves, from a JSON data file of apps that it
 * re-reads on every request: the HTTP API on 127.0.0.1 (/health, /get_server_nodes, /get_config and the
 * /view_client_config trigger), the TCP connection of the clients (see {@link StubTcpServer}) and the developer
 * push endpoint /config/developer/push. Usage: StubAdmiralServer [dataFile] [httpPort] [tcpPort] [pushPort].
 */
public class StubAdmiralServer {

    public static final int DEFAULT_HTTP_PORT = 8527;
    public static final int DEFAULT_TCP_PORT = 8528;
    public static final int DEFAULT_PUSH_PORT = 8151;

    private static final String LOOPBACK = "127.0.0.1";

    private final File dataFile;
    private final HttpServer httpServer;
    private final HttpServer pushServer;
    private final StubTcpServer tcpServer;

    /**
     * @param pushPort 0 or less: no developer push endpoint
     */
    public StubAdmiralServer(File dataFile, int httpPort, int tcpPort, int pushPort) throws IOException {
        this.dataFile = dataFile;
        this.tcpServer = new StubTcpServer(this, tcpPort);
        this.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), httpPort), 50);
        httpServer.createContext("/health", exchange -> respond(exchange, 200, ok(new JSONObject().fluentPut("status", "UP"))));
        httpServer.createContext("/get_server_nodes", exchange -> respond(exchange, 200, ok(new JSONObject().fluentPut("optimalConnectNodes",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("ip", LOOPBACK).fluentPut("port", tcpServer.getPort()))))));
        httpServer.createContext("/get_config", this::getConfig);
        httpServer.createContext("/view_client_config", this::viewClientConfig);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        if (pushPort > 0) {
            pushServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), pushPort), 50);
            pushServer.createContext("/config/developer/push", this::developerPush);
            pushServer.setExecutor(Executors.newCachedThreadPool());
        } else {
            pushServer = null;
        }
    }

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/admiral-data.json");
        StubAdmiralServer server = new StubAdmiralServer(dataFile, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT,
                args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_TCP_PORT, args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_PUSH_PORT);
        server.start();
        System.out.println("Admiral stand-in server: data " + dataFile.getAbsolutePath() + ", HTTP " + LOOPBACK + ":" + server.getHttpPort()
                + ", TCP " + server.tcpServer.getPort() + (server.pushServer != null ? ", push " + server.pushServer.getAddress().getPort() : ""));
    }

    public void start() {
        tcpServer.start();
        httpServer.start();
        if (pushServer != null) {
            pushServer.start();
        }
    }

    public void stop() {
        for (HttpServer server : new HttpServer[] {httpServer, pushServer}) {
            if (server != null) {
                server.stop(0);
                ((ExecutorService) server.getExecutor()).shutdownNow();
            }
        }
        tcpServer.stop();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * Closes every client connection from the server side (the clients are expected to reconnect).
     */
    public void closeConnections() {
        tcpServer.closeConnections();
    }

    /** The app's entry of the data file, or null. */
    JSONObject app(String appName) throws IOException {
        JSONObject apps = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        return appName == null ? null : apps.getJSONObject(appName);
    }

    /** The app's config items of one list, with the fields every item carries. */
    static JSONArray items(String appName, JSONObject app, boolean isStatic) {
        JSONArray items = app.getJSONArray(isStatic ? "staticConfigItems" : "dynamicConfigItems");
        JSONArray result = new JSONArray();
        for (Object o : items == null ? new JSONArray() : items) {
            JSONObject item = (JSONObject) o;
            item.put("appName", appName);
            item.put("static", isStatic);
            item.putIfAbsent("unusable", false);
            result.add(item);
        }
        return result;
    }

    /** Checks the authorization key: the app's secret decrypts it to "appKey:millis". */
    boolean authorized(String appName, String authorizationKey) {
        try {
            JSONObject app = app(appName);
            if (app == null || authorizationKey == null) {
                return false;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(app.getString("secretKey").getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
            String clearText = new String(cipher.doFinal(Base64.getDecoder().decode(authorizationKey)), StandardCharsets.UTF_8);
            return clearText.startsWith(app.getString("appKey") + ":");
        } catch (Exception e) {
            return false;
        }
    }

    private void getConfig(HttpExchange exchange) throws IOException {
        String appName = exchange.getRequestHeaders().getFirst("appName");
        if (!authorized(appName, exchange.getRequestHeaders().getFirst("authorizationKey"))) {
            respond(exchange, 401, new JSONObject().fluentPut("code", 401).fluentPut("body", "authorization failed for app " + appName));
            return;
        }
        JSONObject app = app(appName);
        JSONObject appNode = new JSONObject().fluentPut("dynamicConfigItems", items(appName, app, false))
                .fluentPut("staticConfigItems", items(appName, app, true));
        respond(exchange, 200, ok(new JSONObject().fluentPut(appName, appNode)));
    }

    /** Sends VIEW_CLIENT_CONFIG_DATA to a connection of the app and answers with the client's reply. */
    private void viewClientConfig(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject body = new JSONObject();
        for (String name : new String[] {"appName", "configType", "configRangeKey"}) {
            if (query.get(name) != null && !query.get(name).isEmpty()) {
                body.put(name, query.get(name));
            }
        }
        String keys = query.get("keys");
        body.put("keys", keys == null || keys.isEmpty() ? new JSONArray() : new JSONArray(Arrays.asList((Object[]) keys.split(","))));
        StubTcpServer.Connection connection = tcpServer.connectionOf(query.get("appName"));
        if (connection == null) {
            respond(exchange, 404, new JSONObject().fluentPut("code", 404).fluentPut("body", "no connected client of app " + query.get("appName")));
            return;
        }
        String requestId = UUID.randomUUID().toString();
        CompletableFuture<JSONObject> reply = connection.expectReply(requestId);
        connection.send(StubTcpServer.message("VIEW_CLIENT_CONFIG_DATA", requestId, 200, body.toJSONString()));
        try {
            respond(exchange, 200, reply.get(10, TimeUnit.SECONDS));
        } catch (Exception e) {
            respond(exchange, 504, new JSONObject().fluentPut("code", 504).fluentPut("body", "the client did not answer"));
        }
    }

    /** Developer push: checks appKey/secretKey, then sends the key's current items to the app's connected clients. */
    private void developerPush(HttpExchange exchange) throws IOException {
        String appName = exchange.getRequestHeaders().getFirst("appName");
        JSONObject app = app(appName);
        if (app == null || !app.getString("appKey").equals(exchange.getRequestHeaders().getFirst("appKey"))
                || !app.getString("secretKey").equals(exchange.getRequestHeaders().getFirst("secretKey"))) {
            respond(exchange, 401, new JSONObject().fluentPut("code", 401).fluentPut("body", "appKey or secretKey is wrong"));
            return;
        }
        JSONObject request = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String configKey = request.getString("configKey");
        JSONArray changed = new JSONArray();
        for (Object item : items(appName, app, false)) {
            if (configKey.equals(((JSONObject) item).getString("configKey"))) {
                changed.add(item);
            }
        }
        int clients = 0;
        if (request.getBooleanValue("needPush") && !changed.isEmpty()) {
            clients = tcpServer.sendToApp(appName, StubTcpServer.message("CONFIG_DATA_CHANGE", UUID.randomUUID().toString(), 200,
                    changed.toJSONString()));
        }
        respond(exchange, 200, ok(new JSONObject().fluentPut("configKey", configKey).fluentPut("items", changed.size())
                .fluentPut("pushedClients", clients)));
    }

    private static JSONObject ok(Object body) {
        return new JSONObject().fluentPut("code", 200).fluentPut("body", body);
    }

    private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
