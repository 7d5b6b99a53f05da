package com.norvodor.app.chatroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.activity.main.NMRoomChatActivity;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat.SocketMessageBuilder;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.LoginRequest;
import com.norvodor.app.model.LoginResponse;

import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the room tests share: logging in as LoginActivity does, finding and tapping rows, and a peer. */
final class RoomRun {
    private RoomRun() {
    }

    static void logIn(String email, String password) throws Exception {
        LoginRequest request = new LoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        // Logs in synchronously with the app's own REST client, so the token and user are stored
        // before a test builds any screen.
        LoginResponse r = NMApplication.getInstance().getCommonRestClient().login(request).execute().body();
        // What LoginActivity keeps of a login.
        AppState.currentUser = r.getLoginUser();
        AppSettings.setAuthToken(r.getUserAccessToken());
        AppSettings.setUserInfo(r.getLoginUser());
        AppSettings.setChatWordFilter(r.getChatWordfilter());
    }

    /** The visible texts under a view, in order. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // isShown is false when any ancestor is hidden, so text under a hidden group is left out.
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Whether the view shows the text once its pending frames have run. */
    static boolean shows(View v, String text) {
        // Advances the paused main looper 50 ms per call, so a wait polling this moves the app's
        // time on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return texts(v).contains(text);
    }

    /** The row of a list showing the given text, or null. */
    static View row(ViewGroup list, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Only rows the list has laid out are its children; a row scrolled off is not found.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** Taps a room row (a best room's row takes the tap on its container), past the double-tap guard. */
    static void tap(View view) {
        // The second passes on the main looper's clock, not wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View best = view.findViewById(R.id.item_container);
        AppRun.click(best != null ? best : view);
    }

    /** The room screen's intent that the activity started for a result, or null; other screens started are passed over. */
    static Intent roomIntent(Activity from) {
        ShadowActivity.IntentForResult r;
        // Each started intent is taken off the queue, so a second call does not see the same one.
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent().getClassName().equals(NMRoomChatActivity.class.getName())) return r.intent;
        }
        return null;
    }

    /** Waits for the room screen's intent; fails when none comes. */
    static Intent awaitRoom(Activity from) {
        // A one-element array carries the intent out of the lambda.
        Intent[] room = new Intent[1];
        assertTrue(AppRun.until(() -> (room[0] = roomIntent(from)) != null, 8000));
        return room[0];
    }

    /** Another user in a room: joins it over REST, logs in on the chat socket with the app's frames, and keeps what it hears. */
    static final class Peer extends WebSocketListener {
        /**
         * onMessage runs on OkHttp's thread while tests read on theirs, hence a copy-on-write
         * list.
         */
        final List<JsonObject> heard = new CopyOnWriteArrayList<>();
        final String userId;
        private final OkHttpClient http = new OkHttpClient();
        private final String origin = System.getProperty("norvodor.server");
        private WebSocket socket;

        /** token null: a guest. */
        Peer(String roomId, String token, String nick) throws Exception {
            String key;
            if (token == null) {
                // A guest first asks checkJoin for a guest id and key, then joins with them.
                JsonObject check = post("/named/v1/chat/room/" + roomId + "/checkJoin", null, "", "{}");
                String guestId = check.get("guestId").getAsString();
                key = check.get("guestKey").getAsString();
                post("/named/v1/chat/room/" + roomId, null, guestId, "{\"guestId\":\"" + guestId + "\",\"guestKey\":\"" + key + "\"}");
                userId = "GUEST_" + guestId;
                nick = "손님_" + guestId;
            } else {
                // A member joins with its token, then userConfig gives the socket key and the
                // room's user id.
                post("/named/v1/chat/room/" + roomId, token, null, "{}");
                JsonObject config = call(new Request.Builder().url(origin + "/named/v1/chat/room/" + roomId + "/userConfig").header("oki-api-token", token));
                key = config.get("key").getAsString();
                userId = config.get("userId").getAsString();
            }
            // "http" becomes "ws", and "https" becomes "wss".
            socket = http.newWebSocket(new Request.Builder().url(origin.replace("http", "ws") + "/chat").build(), this);
            send(SocketMessageBuilder.buildRoomLogin(token == null ? "" : token, key, "3", roomId, nick, "m3.png", "F",
                    "Y", "Y", "Y", "online", "", "", userId));
        }

        void send(String frame) {
            socket.send(frame);
        }

        /** Waits (running the app's main looper) until a frame with this cmd matching the test is heard. */
        JsonObject await(String cmd, Predicate<JsonObject> test) {
            JsonObject[] found = new JsonObject[1];
            // Returns null on timeout; callers assert on it.
            AppRun.until(() -> (found[0] = find(cmd, test)) != null, 8000);
            return found[0];
        }

        JsonObject find(String cmd, Predicate<JsonObject> test) {
            // heard is never cleared, so a frame heard earlier in the test also matches; the first
            // match in arrival order wins.
            for (JsonObject body : heard) if (body.get("cmd").getAsString().equals(cmd) && test.test(body)) return body;
            return null;
        }

        void close() {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, null);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Only each frame's body object is kept; cmd is read from it.
            heard.add(new JsonParser().parse(text).getAsJsonObject().getAsJsonObject("body"));
        }

        private JsonObject post(String path, String token, String guestId, String json) throws Exception {
            Request.Builder b = new Request.Builder().url(origin + path).post(RequestBody.create(MediaType.parse("application/json"), json));
            if (token != null) b.header("oki-api-token", token);
            if (guestId != null) b.header("oki-guest-id", guestId);
            return call(b);
        }

        private JsonObject call(Request.Builder b) throws Exception {
            // The response is closed whether or not parsing succeeds.
            try (Response r = http.newCall(b.build()).execute()) {
                return new JsonParser().parse(r.body().string()).getAsJsonObject();
            }
        }
    }
}
