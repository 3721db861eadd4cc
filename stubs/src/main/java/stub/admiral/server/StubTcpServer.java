package stub.admiral.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Admiral server's TCP side: frames of a 4-byte big-endian length and the UTF-8 JSON of a message.
 * Answers REGISTER_TO_SERVER (authorization key checked) and CLIENT_HEARTBEAT, keeps the registry's topics in memory
 * (publish, lookup, get children, delete, subscribe, unsubscribe, with notifications to the subscribed connections)
 * and hands the clients' answers to view requests back to the HTTP side.
 */
class StubTcpServer {

    private final StubAdmiralServer server;
    private final ServerSocket serverSocket;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    // topic path -> data
    private final Map<String, String> topics = new TreeMap<>();

    StubTcpServer(StubAdmiralServer server, int port) throws IOException {
        this.server = server;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Connection connection = new Connection(serverSocket.accept());
                    connections.add(connection);
                    Thread reader = new Thread(connection::readLoop, "stub-admiral-connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // server socket closed
                }
            }
        }, "stub-admiral-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignore) {
            // closing
        }
        closeConnections();
    }

    void closeConnections() {
        for (Connection connection : connections) {
            connection.close();
        }
    }

    Connection connectionOf(String appName) {
        for (Connection connection : connections) {
            if (appName != null && appName.equals(connection.appName)) {
                return connection;
            }
        }
        return null;
    }

    int sendToApp(String appName, JSONObject message) {
        int sent = 0;
        for (Connection connection : connections) {
            if (appName.equals(connection.appName)) {
                connection.send(message);
                sent++;
            }
        }
        return sent;
    }

    static JSONObject message(String messageType, String requestId, int code, String body) {
        JSONObject header = new JSONObject().fluentPut("requestId", requestId).fluentPut("sendMessageTime", System.currentTimeMillis())
                .fluentPut("params", new JSONObject());
        return new JSONObject().fluentPut("header", header).fluentPut("body", body).fluentPut("code", code).fluentPut("messageType", messageType);
    }

    private static String parentOf(String topic) {
        int slash = topic.lastIndexOf('/');
        return slash <= 0 ? "/" : topic.substring(0, slash);
    }

    /** Handles one registry request; the reply keeps the request's type and id. */
    private synchronized JSONObject registry(Connection connection, String type, String requestId, JSONObject body) {
        String topic = body.getString("topic");
        String eventType = body.getString("interestedEventType");
        switch (type) {
            case "REG_PUBLISH":
                String data = body.getString("data");
                boolean created = !topics.containsKey(topic);
                topics.put(topic, data);
                if (created) {
                    notifySubscribers(topic, "TopicCreated", data);
                    notifySubscribers(parentOf(topic), "TopicChildrenChanged", children(parentOf(topic)).toJSONString());
                } else {
                    notifySubscribers(topic, "TopicDataChanged", data);
                }
                return message(type, requestId, 200, created ? "created" : "updated");
            case "REG_LOOKUP":
                if (!topics.containsKey(topic)) {
                    return message(type, requestId, 404, "topic " + topic + " does not exist");
                }
                String value = topics.get(topic);
                return message(type, requestId, 200, value == null ? "" : value);
            case "REG_GET_CHILDREN":
                JSONArray children = children(topic);
                if (children.isEmpty() && !topics.containsKey(topic)) {
                    return message(type, requestId, 404, "topic " + topic + " does not exist");
                }
                return message(type, requestId, 200, children.toJSONString());
            case "REG_DELETE_TOPIC":
                if (!topics.containsKey(topic)) {
                    return message(type, requestId, 404, "topic " + topic + " does not exist");
                }
                topics.remove(topic);
                notifySubscribers(topic, "TopicDeleted", null);
                notifySubscribers(parentOf(topic), "TopicChildrenChanged", children(parentOf(topic)).toJSONString());
                return message(type, requestId, 200, "deleted");
            case "REG_SUBSCRIBE":
                connection.subscriptions.add(topic + "|" + eventType);
                return message(type, requestId, 200, "subscribed");
            case "REG_UNSUBSCRIBE":
                connection.subscriptions.remove(topic + "|" + eventType);
                return message(type, requestId, 200, "unsubscribed");
            default:
                return message(type, requestId, 405, "unsupported registry request " + type);
        }
    }

    private JSONArray children(String topic) {
        JSONArray children = new JSONArray();
        for (String path : topics.keySet()) {
            if (!path.equals(topic) && parentOf(path).equals(topic)) {
                children.add(path.substring(path.lastIndexOf('/') + 1));
            }
        }
        return children;
    }

    private void notifySubscribers(String topic, String eventType, String data) {
        String messageType = "TopicCreated".equals(eventType) ? "REG_NOTIFICATION_TOPIC_CREATED"
                : "TopicDataChanged".equals(eventType) ? "REG_NOTIFICATION_DATA_CHANGED"
                : "TopicDeleted".equals(eventType) ? "REG_NOTIFICATION_TOPIC_DELETED" : "REG_NOTIFICATION_CHILDREN_CHANGED";
        String body = new JSONObject().fluentPut("topic", topic).fluentPut("interestedEventType", eventType).fluentPut("data", data).toJSONString();
        for (Connection connection : connections) {
            if (connection.subscriptions.contains(topic + "|" + eventType)) {
                connection.send(message(messageType, null, 200, body));
            }
        }
    }

    /** One client connection. */
    class Connection {
        private final Socket socket;
        private final DataOutputStream out;
        private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        // view requests waiting for the client's answer, oldest first
        private final Map<String, CompletableFuture<JSONObject>> pendingReplies = Collections.synchronizedMap(new LinkedHashMap<>());
        private volatile String appName;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(JSONObject message) {
            try {
                byte[] bytes = message.toJSONString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        CompletableFuture<JSONObject> expectReply(String requestId) {
            CompletableFuture<JSONObject> reply = new CompletableFuture<>();
            pendingReplies.put(requestId, reply);
            return reply;
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignore) {
                // closing
            }
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    handle(JSON.parseObject(new String(frame, StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                close();
            }
        }

        private void handle(JSONObject message) {
            JSONObject header = message.getJSONObject("header");
            String requestId = header == null ? null : header.getString("requestId");
            JSONObject params = header == null || header.getJSONObject("params") == null ? new JSONObject() : header.getJSONObject("params");
            String type = message.getString("messageType");
            if ("REGISTER_TO_SERVER".equals(type)) {
                if (server.authorized(params.getString("appName"), params.getString("authorizationKey"))) {
                    appName = params.getString("appName");
                    send(message("REQUEST_RESPONSE", requestId, 200, "registered"));
                } else {
                    send(message("ERROR_MESSAGE", requestId, 401, "authorization failed"));
                }
            } else if (appName == null) {
                send(message("ERROR_MESSAGE", requestId, 401, "not registered"));
            } else if ("CLIENT_HEARTBEAT".equals(type)) {
                send(message("HEARTBEAT", requestId, 200, "pong"));
            } else if (type != null && type.startsWith("REG_")) {
                send(registry(this, type, requestId, JSON.parseObject(message.getString("body"))));
            } else if ("REQUEST_RESPONSE".equals(type) || "ERROR_MESSAGE".equals(type)) {
                // answer of a view request; an error may carry no request id: it answers the oldest one
                synchronized (pendingReplies) {
                    String id = requestId != null && pendingReplies.containsKey(requestId) ? requestId
                            : pendingReplies.isEmpty() ? null : pendingReplies.keySet().iterator().next();
                    if (id != null) {
                        pendingReplies.remove(id).complete(message);
                    }
                }
            }
        }
    }
}
