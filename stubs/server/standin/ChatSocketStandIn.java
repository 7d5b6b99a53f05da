// Part of the backend stand-in (see BackendStandIn): the chat WebSocket at /chat. It speaks the
// app's frames ({"header": {"type"}, "body": {"cmd"}}): LOGIN_* answers LOGIN_SUCCESS for a known
// session token or a guest id, ERROR SESSION_DATA_INVALID otherwise; JOIN_LOBBY puts the connection
// in its site's lobby; a member's MSG goes to everyone in the site's lobby; PING keeps it alive. Room frames: roomFrame; one-to-one (date) frames: dateFrame.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        /** A date connection: the partner's user id, and whether ACT_DATE entered the date. */
        String dateWith;
        boolean inDate;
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
            // END_DATE comes as a bare {"cmd"}, without header and body.
            JsonObject body = frame.has("body") ? frame.getAsJsonObject("body") : frame;
            String cmd = body.get("cmd").getAsString();
            if (chat.roomFrame(this, cmd, body) || chat.dateFrame(this, cmd, body)) return;
            if (cmd.startsWith("LOGIN_")) chat.login(this, body);
            else if (cmd.equals("JOIN_LOBBY")) inLobby = userId != null;
            else if (cmd.equals("MSG") && frame.getAsJsonObject("header").get("type").getAsString().equals("LOBBY")) chat.lobbyMessage(this, body);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            chat.roomExit(this);
            chat.dateExit(this);
            chat.connections.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            chat.roomExit(this);
            chat.dateExit(this);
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
    /** The dates invited to, by pair of user ids (pair()), with the time that names each. */
    private final Map<String, String> dates = new ConcurrentHashMap<>();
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
        JsonObject out = message(from, body, "msg", "style");
        for (Connection c : connections) if (c.inLobby && from.siteId.equals(c.siteId)) c.send("LOBBY", out);
    }

    void closeAll() {
        for (Connection c : connections) c.socket.close(1001, null);
        connections.clear();
    }

    // Chat rooms: LOGIN_ROOM_USER with the key the room's join gave, MSG relayed to the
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
        JsonObject frame = message(from, body, "msg", "style", "face_icon");
        JsonObject entry = frame.getAsJsonArray("messages").get(0).getAsJsonObject();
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

    // One-to-one chats: INVITE from a logged-in connection reaches the target's lobby and room
    // connections with the inviter and the time that names the date; REJECT tells the inviter's the
    // same way. LOGIN_DATE_USER (a member with a date with target_userid) opens a date connection,
    // ACT_DATE enters the date; there MSG reaches both partners, TYPING the other one; END_DATE or a
    // close ends the date and the partner hears EXIT_DATE_USER.

    /** Handles a date frame; false when the frame is not one of these. */
    boolean dateFrame(Connection c, String cmd, JsonObject body) {
        String target = text(body, "target_userid");
        if (cmd.equals("LOGIN_DATE_USER")) dateLogin(c, body, target);
        else if (c.userId == null) return false;
        else if (cmd.equals("INVITE")) invite(c, target);
        else if (cmd.equals("REJECT")) {
            if (dates.remove(pair(c.userId, target)) != null) toUser(target, invitation("REJECT", c));
        } else if (c.dateWith == null) return false;
        else if (cmd.equals("ACT_DATE")) c.inDate = target.equals(c.dateWith) && dates.containsKey(pair(c.userId, target));
        else if (!c.inDate) return true;
        else if (cmd.equals("MSG")) {
            JsonObject entry = from("MSG", c), frame = new JsonObject();
            entry.addProperty("msg", text(body, "msg"));
            entry.addProperty("style", text(body, "style"));
            entry.addProperty("face_icon", text(body, "face_icon"));
            JsonArray messages = new JsonArray();
            messages.add(entry);
            frame.addProperty("cmd", "MSG");
            frame.add("messages", messages);
            c.send("DATE", frame);
            toPartner(c, frame);
        } else if (cmd.equals("TYPING")) toPartner(c, from("TYPING", c));
        else if (cmd.equals("END_DATE")) dateExit(c);
        return true;
    }

    private void dateLogin(Connection c, JsonObject body, String target) {
        BackendStandIn.Account a = backend.accountOf(text(body, "session_id"));
        JsonObject answer = new JsonObject();
        if (a == null || !dates.containsKey(pair(a.userId, target))) {
            answer.addProperty("cmd", "ERROR");
            answer.addProperty("type", a == null ? "SESSION_DATA_INVALID" : "NOT_EXIST_TARGET_USER");
            c.send("LOGIN", answer);
            return;
        }
        c.userId = a.userId;
        c.nick = a.nick;
        c.dateWith = target;
        answer.addProperty("cmd", "LOGIN_SUCCESS");
        answer.addProperty("userid", c.userId);
        answer.addProperty("username", c.nick);
        c.send("LOGIN", answer);
    }

    private void invite(Connection c, String target) {
        String time = String.valueOf(System.currentTimeMillis());
        JsonObject frame = invitation("INVITE", c);
        frame.addProperty("time", time);
        if (toUser(target, frame)) {
            dates.put(pair(c.userId, target), time);
            return;
        }
        JsonObject error = new JsonObject();
        error.addProperty("cmd", "ERROR");
        error.addProperty("type", "NOT_EXIST_TARGET_USER");
        c.send("LOBBY", error);
    }

    /** The connection leaves its date, if in one; the partner hears EXIT_DATE_USER. */
    void dateExit(Connection c) {
        if (!c.inDate) return;
        c.inDate = false;
        dates.remove(pair(c.userId, c.dateWith));
        toPartner(c, from("EXIT_DATE_USER", c));
    }

    /** Sends to the user's lobby and room connections; false when the user has none. */
    private boolean toUser(String userId, JsonObject body) {
        boolean sent = false;
        for (Connection t : connections) {
            if (!userId.equals(t.userId) || !(t.inLobby || t.roomId != null)) continue;
            t.send(t.roomId != null ? "ROOM" : "LOBBY", body);
            sent = true;
        }
        return sent;
    }

    private void toPartner(Connection c, JsonObject body) {
        for (Connection p : connections)
            if (p.inDate && c.userId.equals(p.dateWith) && c.dateWith.equals(p.userId)) p.send("DATE", body);
    }

    /** A frame (or MSG entry) from the connection's user: cmd, userid and username. */
    /** A MSG frame carrying one line from the connection's user, with these fields of the body. */
    private static JsonObject message(Connection from, JsonObject body, String... fields) {
        JsonObject line = new JsonObject();
        line.addProperty("userid", from.userId);
        line.addProperty("username", from.nick);
        for (String f : fields) line.addProperty(f, text(body, f));
        JsonArray messages = new JsonArray();
        messages.add(line);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "MSG");
        frame.add("messages", messages);
        return frame;
    }

    private static JsonObject from(String cmd, Connection c) {
        JsonObject f = new JsonObject();
        f.addProperty("cmd", cmd);
        f.addProperty("userid", c.userId);
        f.addProperty("username", c.nick);
        return f;
    }

    /** An invitation frame (INVITE, REJECT): the other user is named as the target. */
    private static JsonObject invitation(String cmd, Connection c) {
        JsonObject f = new JsonObject();
        f.addProperty("cmd", cmd);
        f.addProperty("target_userid", c.userId);
        f.addProperty("target_username", c.nick);
        return f;
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }
}
