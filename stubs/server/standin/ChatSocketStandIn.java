// Part of the backend stand-in (see BackendStandIn): the chat WebSocket at /chat. It speaks the
// app's frames ({"header": {"type"}, "body": {"cmd"}}): LOGIN_* answers LOGIN_SUCCESS for a known
// session token or a guest id, ERROR SESSION_DATA_INVALID otherwise; JOIN_LOBBY puts the connection
// in its site's lobby, where a member's MSG goes to everyone; PING keeps it alive.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class ChatSocketStandIn {
    /** One app connection and what it logged in as. */
    static class Connection extends WebSocketListener {
        WebSocket socket;
        String userId, nick, siteId;
        boolean inLobby;
        private final ChatSocketStandIn chat;

        Connection(ChatSocketStandIn chat) {
            this.chat = chat;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            chat.connections.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject frame = new JsonParser().parse(text).getAsJsonObject();
            JsonObject body = frame.getAsJsonObject("body");
            String cmd = body.get("cmd").getAsString();
            if (cmd.startsWith("LOGIN_")) chat.login(this, body);
            else if (cmd.equals("JOIN_LOBBY")) inLobby = userId != null;
            else if (cmd.equals("MSG") && frame.getAsJsonObject("header").get("type").getAsString().equals("LOBBY")) chat.lobbyMessage(this, body);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            chat.connections.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            chat.connections.remove(this);
        }

        void send(String type, JsonObject body) {
            JsonObject header = new JsonObject();
            header.addProperty("version", "1.0");
            header.addProperty("type", type);
            header.addProperty("direction", "client");
            JsonObject frame = new JsonObject();
            frame.add("header", header);
            frame.add("body", body);
            socket.send(frame.toString());
        }
    }

    final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final BackendStandIn backend;

    ChatSocketStandIn(BackendStandIn backend) {
        this.backend = backend;
    }

    Connection connection() {
        return new Connection(this);
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    void login(Connection c, JsonObject body) {
        String session = text(body, "session_id"), userId = text(body, "userid");
        BackendStandIn.Account a = backend.accountOf(session);
        JsonObject answer = new JsonObject();
        if (a == null && !(session.isEmpty() && userId.startsWith("GUEST_"))) {
            answer.addProperty("cmd", "ERROR");
            answer.addProperty("type", "SESSION_DATA_INVALID");
            c.send("LOGIN", answer);
            return;
        }
        c.userId = a != null ? a.userId : userId;
        c.nick = a != null ? a.nick : userId;
        c.siteId = text(body, "site_id");
        answer.addProperty("cmd", "LOGIN_SUCCESS");
        answer.addProperty("userid", c.userId);
        answer.addProperty("username", c.nick);
        c.send("LOGIN", answer);
    }

    /** A line said in a game lobby (channels 1-4): a member's goes to everyone in the lobby of that site. */
    void lobbyMessage(Connection from, JsonObject body) {
        if (!from.inLobby || backend.account(from.userId) == null) return;
        JsonObject line = new JsonObject();
        line.addProperty("userid", from.userId);
        line.addProperty("username", from.nick);
        line.addProperty("msg", text(body, "msg"));
        line.addProperty("style", text(body, "style"));
        JsonArray messages = new JsonArray();
        messages.add(line);
        JsonObject out = new JsonObject();
        out.addProperty("cmd", "MSG");
        out.add("messages", messages);
        for (Connection c : connections) if (c.inLobby && from.siteId.equals(c.siteId)) c.send("LOBBY", out);
    }

    void closeAll() {
        for (Connection c : connections) c.socket.close(1001, null);
        connections.clear();
    }
}
