package com.norvodor.app.onechat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The other user of a one-to-one chat: a chat socket of theirs, sending the frames their client sends. */
final class Partner extends WebSocketListener {
    /**
     * OkHttp calls onMessage on its own thread while the test reads, so a copy-on-write list is
     * used.
     */
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final WebSocket socket;

    Partner(String origin) {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(origin + "/chat").build(), this);
    }

    /** The friend in the lobby, inviting the tester. */
    static Partner inviting(String origin) {
        Partner p = new Partner(origin);
        // Sent at once. OkHttp queues the frames in order until the socket opens.
        p.send("LOGIN", "cmd", "LOGIN_USER", "session_id", "seed-token-friend", "site_id", "room_localhost");
        p.send("LOBBY", "cmd", "JOIN_LOBBY");
        p.send("LOBBY", "cmd", "INVITE", "target_userid", "u1001");
        return p;
    }

    /** The friend's side of the date with the tester. */
    static Partner inDate(String origin) {
        Partner p = new Partner(origin);
        p.send("LOGIN", "cmd", "LOGIN_DATE_USER", "session_id", "seed-token-friend", "target_userid", "u1001");
        p.send("DATE", "cmd", "ACT_DATE", "target_userid", "u1001");
        return p;
    }

    /** A frame of this header type whose body holds the given names and values. */
    void send(String type, String... body) {
        JsonObject header = new JsonObject(), b = new JsonObject(), frame = new JsonObject();
        header.addProperty("type", type);
        // body is read as name, value pairs. An odd count throws on the missing value.
        for (int i = 0; i < body.length; i += 2) b.addProperty(body[i], body[i + 1]);
        frame.add("header", header);
        frame.add("body", b);
        socket.send(frame.toString());
    }

    /** The body of the last frame received with this cmd (and this msg, when given), or null. */
    JsonObject got(String cmd, String msg) {
        JsonObject found = null;
        for (JsonObject f : received) {
            JsonObject body = f.getAsJsonObject("body");
            // Only the first entry's msg of a "messages" array is compared.
            String text = body.has("messages") ? body.getAsJsonArray("messages").get(0).getAsJsonObject().get("msg").getAsString() : null;
            // Later matches overwrite earlier ones, so the last matching frame wins.
            if (cmd.equals(body.get("cmd").getAsString()) && (msg == null || msg.equals(text))) found = body;
        }
        return found;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        received.add(new JsonParser().parse(text).getAsJsonObject());
    }

    void close() {
        // 1000 is the normal-closure code.
        socket.close(1000, null);
    }
}
