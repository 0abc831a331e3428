// A stand-in for the school's SignalR hub at /sendMsg, used by the tests (not part of the app). Written from
// SignalR's published specifications (TransportProtocols.md: POST negotiate, then a WebSocket with ?id=<token>;
// HubProtocol.md: JSON records ended by \u001e, handshake {"protocol":"json","version":1} -> {}, message types
// 1 Invocation, 3 Completion, 6 Ping, 7 Close).
package school;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a SignalR negotiate POST with a one-use token, then upgrades GET /sendMsg?id=token to a
 * WebSocket whose Connection must first receive the JSON handshake before it joins connections and
 * can invoke anything. SendMessage goes through School.hubMessage and is then either broadcast as
 * ReceiveMessage or answered with getError to the sender alone. A daemon thread pings every joined
 * connection every 10 s until close() stops it and closes them all.
 */
class SchoolHub {
    static final String RS = "\u001e";
    static final String PING = "{\"type\":6}" + RS;

    final School school;
    final Set<String> tokens = ConcurrentHashMap.newKeySet();      // negotiated, not yet connected
    final Set<WebSocket> connections = ConcurrentHashMap.newKeySet(); // handshake done
    final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SchoolHub pings");
        t.setDaemon(true);
        return t;
    });

    SchoolHub(School school) {
        this.school = school;
        // The client closes a connection that has been silent for 30 s; ping every 10 s.
        pinger.scheduleAtFixedRate(() -> {
            for (WebSocket ws : connections)
                ws.send(PING);
        }, 10, 10, TimeUnit.SECONDS);
    }

    void close() {
        pinger.shutdownNow();
        for (WebSocket ws : connections) {
            ws.send("{\"type\":7}" + RS);
            ws.close(1000, null);
        }
        connections.clear();
    }

    MockResponse dispatch(RecordedRequest request, String path) throws JSONException {
        if ("POST".equals(request.getMethod()) && path.equals("/sendMsg/negotiate")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JSONObject webSockets = new JSONObject().put("transport", "WebSockets")
                    .put("transferFormats", new JSONArray().put("Text").put("Binary"));
            JSONObject negotiate = new JSONObject().put("connectionId", UUID.randomUUID().toString())
                    .put("connectionToken", token).put("negotiateVersion", 1)
                    .put("availableTransports", new JSONArray().put(webSockets));
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(negotiate.toString());
        }
        if ("GET".equals(request.getMethod()) && path.equals("/sendMsg")) {
            if (!tokens.remove(String.valueOf(request.getRequestUrl().queryParameter("id"))))
                return new MockResponse().setResponseCode(404);
            return new MockResponse().withWebSocketUpgrade(new Connection());
        }
        return new MockResponse().setResponseCode(404);
    }

    /** One client's WebSocket. */
    class Connection extends WebSocketListener {
        boolean handshakeDone;

        @Override
        public void onMessage(WebSocket ws, String text) {
            for (String record : text.split(RS)) {
                if (record.isEmpty())
                    continue;
                try {
                    record(ws, new JSONObject(record));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ws.close(1002, "bad message");
                }
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            connections.remove(ws);
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            connections.remove(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            connections.remove(ws);
        }

        void record(WebSocket ws, JSONObject m) throws JSONException {
            if (!handshakeDone) {
                if ("json".equals(m.optString("protocol")) && m.optInt("version") == 1) {
                    handshakeDone = true;
                    connections.add(ws);
                    ws.send("{}" + RS);
                } else {
                    ws.send(new JSONObject().put("error", "Requested protocol is not available.") + RS);
                    ws.close(1000, null);
                }
                return;
            }
            // Only message types 1, 6 and 7 are acted on here, and any other type, such as 4
            // StreamInvocation or 5 CancelInvocation, is dropped without an answer, whereas a
            // SignalR server handles them.
            switch (m.optInt("type")) {
                case 1:
                    invocation(ws, m);
                    break;
                case 6:
                    ws.send(PING);
                    break;
                case 7:
                    // The client closes the WebSocket itself right after its Close message. Closing it from here too
                    // races with the client's close frame in OkHttp's RealWebSocket: when the client's frame is read
                    // between the writer taking this close off its queue and writing it, the socket is shut before
                    // the frame goes out, and the client's stop() fails with an EOFException.
                    connections.remove(ws);
                    break;
            }
        }
    }

    /**
     * SendMessage(prefix, userId, senderId, discussionId, message, ""): stored, then ReceiveMessage(discussionId,
     * message) to every connection; when refused, getError(discussionId, why) to the sender only. An invocation
     * with an invocationId gets a Completion; one without (the app's send()) gets none.
     */
    void invocation(WebSocket ws, JSONObject m) throws JSONException {
        JSONArray a = m.optJSONArray("arguments");
        String error = null;
        if ("SendMessage".equals(m.optString("target")) && a != null && a.length() == 6) {
            String discussionId = text(a, 3), message = text(a, 4);
            String why = school.hubMessage(text(a, 0), text(a, 1), text(a, 2), discussionId, message);
            if (why == null) {
                String push = invocation("ReceiveMessage", discussionId, message);
                for (WebSocket c : connections)
                    c.send(push);
            } else {
                ws.send(invocation("getError", discussionId, why));
            }
        } else {
            error = "Unknown hub method or wrong arguments: " + m.optString("target");
        }
        if (m.has("invocationId")) {
            JSONObject completion = new JSONObject().put("type", 3).put("invocationId", m.getString("invocationId"));
            if (error != null)
                completion.put("error", error);
            ws.send(completion + RS);
        }
    }

    static String invocation(String target, String... arguments) throws JSONException {
        return new JSONObject().put("type", 1).put("target", target)
                .put("arguments", new JSONArray(Arrays.asList(arguments))) + RS;
    }

    static String text(JSONArray a, int i) throws JSONException {
        return a.isNull(i) ? "" : a.getString(i);
    }
}
