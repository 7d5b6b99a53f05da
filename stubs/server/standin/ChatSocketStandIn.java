// Part of the backend stand-in (see BackendStandIn): the chat WebSocket at /chat. It speaks the
// app's frames ({"header": {"type"}, "body": {"cmd"}}): LOGIN_* answers LOGIN_SUCCESS for a known
// session token or a guest id, ERROR SESSION_DATA_INVALID otherwise; JOIN_LOBBY puts the connection
// in its site's lobby; PING keeps it alive.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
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
        String roomId;
        JsonObject roomUser;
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
            if (chat.roomFrame(this, cmd, body)) return;
            if (cmd.startsWith("LOGIN_")) chat.login(this, body);
            else if (cmd.equals("JOIN_LOBBY")) inLobby = userId != null;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            chat.roomExit(this);
            chat.connections.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            chat.roomExit(this);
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

    void closeAll() {
        for (Connection c : connections) c.socket.close(1001, null);
        connections.clear();
    }

    // Chat rooms (J19-J20): LOGIN_ROOM_USER with the key the room's join gave, MSG relayed to the
    // room (a whisper, with target_userid, only to its target and its sender), USER_SETTING and
    // MODIFY_USER_INFO (the latter told to the room), EXIT_OK or a close leaving the room; the room
    // hears JOIN_ROOM_USER and EXIT_ROOM_USER, the lobby ROOM_INFO.

    /** Handles a room frame; false when the frame is not one of these. */
    boolean roomFrame(Connection c, String cmd, JsonObject body) {
        if (cmd.equals("LOGIN_ROOM_USER")) roomLogin(c, body);
        else if (c.roomId == null) return false;
        else if (cmd.equals("MSG")) roomMessage(c, body);
        else if (cmd.equals("USER_SETTING") || cmd.equals("MODIFY_USER_INFO")) {
            for (String name : new String[]{"face_icon", "user_status", "allow_whisper", "allow_invite", "allow_date"})
                c.roomUser.addProperty(name, text(body, name));
            if (cmd.equals("USER_SETTING")) return true;
            JsonObject frame = new JsonObject();
            frame.addProperty("cmd", cmd);
            frame.add("user", c.roomUser);
            toRoom(c.roomId, frame);
        } else if (cmd.equals("EXIT_OK")) roomExit(c);
        else return cmd.equals("PING");
        return true;
    }

    private void roomLogin(Connection c, JsonObject body) {
        BackendStandIn.Account a = backend.accountOf(text(body, "session_id"));
        String roomId = text(body, "room_uid"), userId = a != null ? a.userId : text(body, "userid");
        JsonObject answer = new JsonObject();
        if ((a == null && !userId.startsWith("GUEST_")) || !backend.rooms.keyMatches(roomId, userId, text(body, "key"))) {
            answer.addProperty("cmd", "ERROR");
            answer.addProperty("type", "SESSION_DATA_INVALID");
            c.send("LOGIN", answer);
            return;
        }
        c.userId = userId;
        c.nick = a != null ? a.nick : text(body, "username");
        c.roomUser = new JsonObject();
        c.roomUser.addProperty("userid", userId);
        c.roomUser.addProperty("username", c.nick);
        c.roomUser.addProperty("user_group", backend.rooms.isOpener(roomId, userId) ? "OPER" : "MEMBER");
        for (String name : new String[]{"face_icon", "allow_whisper", "allow_invite", "allow_date", "user_status", "level"})
            c.roomUser.addProperty(name, text(body, name));
        c.roomId = roomId;
        answer.addProperty("cmd", "LOGIN_SUCCESS");
        answer.addProperty("userid", userId);
        answer.addProperty("username", c.nick);
        c.send("LOGIN", answer);
        JsonObject frame = new JsonObject();
        JsonArray users = new JsonArray();
        users.add(c.roomUser);
        frame.addProperty("cmd", "JOIN_ROOM_USER");
        frame.add("users", users);
        frame.addProperty("user_count", inRoom(roomId).size());
        toRoom(roomId, frame);
        backend.rooms.changed(backend.rooms.room(roomId));
    }

    private void roomMessage(Connection from, JsonObject body) {
        JsonObject entry = new JsonObject();
        entry.addProperty("userid", from.userId);
        entry.addProperty("username", from.nick);
        entry.addProperty("msg", text(body, "msg"));
        entry.addProperty("style", text(body, "style"));
        entry.addProperty("face_icon", text(body, "face_icon"));
        JsonArray messages = new JsonArray();
        messages.add(entry);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "MSG");
        frame.add("messages", messages);
        String targetId = text(body, "target_userid");
        if (targetId.isEmpty()) {
            toRoom(from.roomId, frame);
            return;
        }
        Connection target = null;
        for (Connection c : inRoom(from.roomId)) if (c.userId.equals(targetId)) target = c;
        JsonObject error = new JsonObject();
        error.addProperty("cmd", "ERROR");
        if (target == null || "N".equals(text(target.roomUser, "allow_whisper"))) {
            error.addProperty("type", target == null ? "NOT_EXIST_TARGET_USER" : "NOT_ALLOW_WHISPER_USER");
            error.addProperty("username", target == null ? "" : target.nick);
            from.send("ROOM", error);
            return;
        }
        entry.addProperty("target_userid", target.userId);
        entry.addProperty("target_username", target.nick);
        target.send("ROOM", frame);
        from.send("ROOM", frame);
    }

    /** The connection leaves its room, if in one; those still there hear EXIT_ROOM_USER. */
    void roomExit(Connection c) {
        String roomId = c.roomId;
        if (roomId == null) return;
        c.roomId = null;
        JsonObject frame = new JsonObject(), user = new JsonObject();
        user.addProperty("userid", c.userId);
        user.addProperty("username", c.nick);
        frame.addProperty("cmd", "EXIT_ROOM_USER");
        frame.add("user", user);
        frame.addProperty("user_count", String.valueOf(inRoom(roomId).size()));
        toRoom(roomId, frame);
        if (backend.rooms.room(roomId) != null) backend.rooms.changed(backend.rooms.room(roomId));
    }

    List<Connection> inRoom(String roomId) {
        List<Connection> in = new ArrayList<>();
        for (Connection c : connections) if (roomId.equals(c.roomId)) in.add(c);
        return in;
    }

    void toRoom(String roomId, JsonObject body) {
        for (Connection c : inRoom(roomId)) c.send("ROOM", body);
    }

    /** Tells the room list's lobby (site room_localhost) of a room opened, changed or closed. */
    void toLobby(String cmd, JsonObject roomInfo) {
        JsonObject body = new JsonObject();
        body.addProperty("cmd", cmd);
        body.add("room_info", roomInfo);
        for (Connection c : connections) if (c.inLobby && "room_localhost".equals(c.siteId)) c.send("LOBBY", body);
    }
}
