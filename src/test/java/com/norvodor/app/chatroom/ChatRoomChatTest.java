/*
 * Drives the room chat screen end to end under Robolectric. Each test starts a fresh backend, logs
 * the app in over REST, and opens the room by tapping its row in MainActivity's list. It then
 * checks what peers on the same room's socket hear and what the screen shows. Peers are made
 * through peer(), so stopBackend closes each socket before the backend stops. enter() returns only
 * once a watching peer has heard the app's own JOIN_ROOM_USER, so later sends happen after the app
 * is in the room. Absence checks use find() right after a positive wait, so they hold for frames
 * heard by then.
 */
package com.norvodor.app.chatroom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.activity.main.NMRoomChatActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.manager.chat.SocketMessageBuilder;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

import static com.norvodor.app.chatroom.RoomRun.logIn;
import static com.norvodor.app.chatroom.RoomRun.row;
import static com.norvodor.app.chatroom.RoomRun.tap;
import static com.norvodor.app.chatroom.RoomRun.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting in a room (NMRoomChatActivity) with other users on the stand-in's chat socket. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ChatRoomChatTest {
    /**
     * JUnit builds a new test instance for each test method, so rooms, accounts and sockets never
     * carry over from one test to the next.
     */
    private final BackendStandIn backend = new BackendStandIn();
    /**
     * Every peer made through peer(). They are kept so stopBackend can close their sockets.
     */
    private final List<RoomRun.Peer> peers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Drops any login left in the app settings, so each test is a guest until logIn runs.
        AppSettings.clearAuth();
        AppConfig.guestEntryTime = 0;
        CommonApiManager.INSTANCE.setAllUpdate();
    }

    @After
    public void stopBackend() throws Exception {
        // Peers close first, while the backend is still up, so their sockets end with a normal
        // close.
        for (RoomRun.Peer p : peers) p.close();
        backend.stop();
    }

    /**
     * All peers join room-free, the room that tapping the free room's title leads to. A null token
     * makes a guest peer, whose user id and nick come from the server.
     */
    private RoomRun.Peer peer(String token, String nick) throws Exception {
        RoomRun.Peer p = new RoomRun.Peer("room-free", token, nick);
        peers.add(p);
        return p;
    }

    /** Opens the room from the room list as the user does; returns its chat screen once the socket is in. */
    private Activity enter(String title, RoomRun.Peer watcher) {
        // setup() runs the whole lifecycle, so the screen connects. The intent comes from a real
        // list tap, so its extras are the ones MainActivity sends.
        Activity chat = Robolectric.buildActivity(NMRoomChatActivity.class, roomIntent(title)).setup().get();
        // The join frame names the app's user id from AppSettings.getMbId() once the socket login
        // is done. A null here means the screen never joined within the wait.
        assertNotNull(watcher.await("JOIN_ROOM_USER", b -> b.toString().contains(AppSettings.getMbId())));
        return chat;
    }

    /** The room chat's intent that tapping the room's row in the room list starts. */
    private static Intent roomIntent(String title) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.room_recyclerview);
        // This wait's result is not asserted. If the row never shows, tap gets null and throws.
        AppRun.until(() -> row(list, title) != null, 8000);
        tap(row(list, title));
        // awaitRoom passes over other screens MainActivity started and fails the test if no room
        // intent comes.
        return RoomRun.awaitRoom(main);
    }

    /**
     * Types into the input and presses send, as a user would. Whether the text goes out is left to
     * the screen's own checks: level, flood guard and load state.
     */
    private static void say(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.roomchat_input)).setText(text);
        AppRun.click(chat.findViewById(R.id.roomchat_btn_send));
    }

    @Test
    public void messagesAreRelayedWhispersReachOnlyTheTargetAndLeavingIsTold() throws Exception {
        // friend's seeded token gives it the user id u1002, used below. guest has no token, so it
        // is a bystander that must hear public messages but not whispers.
        RoomRun.Peer friend = peer("seed-token-friend", "친구"), guest = peer(null, null);
        logIn("tester@norvodor.test", "test1234!");
        Activity chat = enter("자유 수다방", friend);
        RecyclerView messages = chat.findViewById(R.id.room_recyclerview);

        // Built with the app's own builder, so the screen parses it as a real room message from
        // u1002.
        friend.send(SocketMessageBuilder.buildRoomMessage("u1002", "안녕하세요", "", "f1.png", "친구"));
        assertTrue(AppRun.until(() -> shows(messages, "안녕하세요"), 8000));
        say(chat, "반가워요");
        // The guest is not a target, so its hearing the text shows the message went to the whole
        // room.
        assertNotNull(guest.await("MSG", b -> b.toString().contains("반가워요")));

        AppRun.click(chat.findViewById(R.id.roomchat_room_btn_info));
        AppRun.slide(chat.findViewById(R.id.room_drawer));
        RecyclerView users = chat.findViewById(R.id.roomchat_right_recycler);
        assertTrue(AppRun.until(() -> row(users, "친구") != null, 8000));
        // Makes 친구 the whisper target, so the next message is a whisper.
        AppRun.click(row(users, "친구").findViewById(R.id.roomchat_users_btn_whisper));
        say(chat, "비밀 얘기");
        JsonObject whisper = friend.await("MSG", b -> b.toString().contains("비밀 얘기"));
        // The first entry of the whisper's messages array must name friend's id as target_userid.
        assertEquals("u1002", whisper.getAsJsonArray("messages").get(0).getAsJsonObject().get("target_userid").getAsString());
        assertTrue(AppRun.until(() -> shows(messages, "비밀 얘기"), 8000));
        // Checked after friend has heard the whisper, so the guest had the same time to hear it.
        assertNull(guest.find("MSG", b -> b.toString().contains("비밀 얘기")));

        // Leaving must finish the screen and tell the room. u1001 is the logged-in test user's id.
        AppRun.click(chat.findViewById(R.id.btn_back));
        assertTrue(chat.isFinishing());
        assertNotNull(friend.await("EXIT_ROOM_USER", b -> b.toString().contains("u1001")));
    }

    /**
     * Callers still wait for the row they need before using the list.
     */
    private static RecyclerView openUserList(Activity chat) {
        AppRun.click(chat.findViewById(R.id.roomchat_room_btn_info));
        AppRun.slide(chat.findViewById(R.id.room_drawer));
        return chat.findViewById(R.id.roomchat_right_recycler);
    }

    @Test
    public void likeRecommendsTheRoomOnceAndEveryoneSeesTheNewSum() throws Exception {
        RoomRun.Peer friend = peer("seed-token-friend", "친구");
        logIn("tester@norvodor.test", "test1234!");
        Activity chat = enter("자유 수다방", friend);
        RecyclerView users = openUserList(chat);
        assertTrue(AppRun.until(() -> row(users, "친구") != null, 8000));

        // One like sends a RECOMMEND notice whose recom_count is 1. The room header then shows the
        // room's new sum, 5.
        AppRun.click(chat.findViewById(R.id.roomchat_room_like));
        JsonObject notice = friend.await("ROOM_NOTIFY", b -> b.get("action").getAsString().equals("RECOMMEND"));
        assertEquals("1", notice.getAsJsonObject("extra").get("recom_count").getAsString());
        assertEquals("추천했습니다.", ShadowToast.getTextOfLatestToast());
        // The like button disables after its first use, which keeps the recommendation to once.
        assertFalse(chat.findViewById(R.id.roomchat_room_like).isEnabled());
        assertTrue(AppRun.until(() -> ((TextView) users.findViewById(R.id.roomchat_header_recom)).getText().toString().equals("5"), 8000));
    }

    @Test
    public void floodGuardStopsTheSixthMessageWithinThreeSeconds() throws Exception {
        RoomRun.Peer friend = peer("seed-token-friend", "친구");
        logIn("tester@norvodor.test", "test1234!");
        Activity chat = enter("자유 수다방", friend);
        // Six sends in a row, well inside three seconds. The first five go out, and the sixth is
        // held back with the flood notice.
        for (int i = 1; i <= 6; i++) say(chat, "메시지" + i);
        assertTrue(AppRun.until(() -> shows(chat.findViewById(R.id.room_recyclerview), "도배 방지를 위해 10초 동안"), 8000));
        // Waiting for 메시지5 first shows the earlier frames were relayed, so a missing 메시지6 is the
        // guard and not a delay.
        assertNotNull(friend.await("MSG", b -> b.toString().contains("메시지5")));
        assertNull(friend.find("MSG", b -> b.toString().contains("메시지6")));
    }

    @Test
    public void memberBelowChatLevelThreeOnlyReadsAndWhispersOffAreRefused() throws Exception {
        // Roles swap: the peer is the seeded tester, and the app logs in as friend, an account
        // below chat level three.
        RoomRun.Peer tester = peer("seed-token-tester", "테스터");
        logIn("friend@norvodor.test", "friend5678!");
        Activity chat = enter("자유 수다방", tester);
        say(chat, "안녕");
        assertTrue(AppRun.until(() -> shows(chat.findViewById(R.id.room_recyclerview), "지원하지 않는 등급입니다."), 8000));
        // The refusal line shows in the chat, and the peer hears no MSG with the text.
        assertNull(tester.find("MSG", b -> b.toString().contains("안녕")));

        RecyclerView users = openUserList(chat);
        assertTrue(AppRun.until(() -> row(users, "테스터") != null, 8000));
        // The header's whisper-off control sends MODIFY_USER_INFO with allow_whisper N. The peer
        // waits for it, so the setting is on the server before the whisper below.
        AppRun.click(users.findViewById(R.id.roomchat_header_whisper_off));
        assertNotNull(tester.await("MODIFY_USER_INFO", b -> b.getAsJsonObject("user").get("allow_whisper").getAsString().equals("N")));
        tester.send(SocketMessageBuilder.buildRoomMessage("u1001", "귓속말", AppSettings.getMbId(), "m3.png", "테스터"));
        // The server refuses the peer's whisper to the app's user with an ERROR of type
        // NOT_ALLOW_WHISPER_USER, sent back to the sender.
        assertNotNull(tester.await("ERROR", b -> b.get("type").getAsString().equals("NOT_ALLOW_WHISPER_USER")));
    }

    @Test
    public void sendAndInfoBeforeTheRoomHasLoadedAreIgnoredAndSendingWorksOnceLoaded() throws Exception {
        RoomRun.Peer friend = peer("seed-token-friend", "친구");
        logIn("tester@norvodor.test", "test1234!");
        // Only create() runs, so the screen exists but has not started or joined when the taps
        // below happen.
        ActivityController<NMRoomChatActivity> room = Robolectric.buildActivity(NMRoomChatActivity.class, roomIntent("자유 수다방")).create();
        Activity chat = room.get();
        ((EditText) chat.findViewById(R.id.roomchat_input)).setText("너무 일러요");
        // Plain performClick calls with no looper time between them, so both taps land before the
        // room loads.
        chat.findViewById(R.id.roomchat_btn_send).performClick();
        chat.findViewById(R.id.roomchat_room_btn_info).performClick();
        // Completes the lifecycle setup() would have run, after which the screen joins the room.
        room.start().resume().visible();
        assertNotNull(friend.await("JOIN_ROOM_USER", b -> b.toString().contains(AppSettings.getMbId())));
        // A send after the join goes through, so the early taps left the screen usable.
        say(chat, "이제 보내요");
        assertNotNull(friend.await("MSG", b -> b.toString().contains("이제 보내요")));
    }

    @Test
    public void closingAWhisperAboveTheChosenOneKeepsWhisperingToTheChosenUser() throws Exception {
        // Peers are listed in order: friend, neighbor, guest. Each whispers to the app, adding one
        // spinner row.
        peer("seed-token-friend", "친구");
        RoomRun.Peer neighbor = peer("seed-token-neighbor", "이웃"), guest = peer(null, null);
        logIn("tester@norvodor.test", "test1234!");
        Activity chat = enter("자유 수다방", guest);
        Spinner spinner = chat.findViewById(R.id.roomchat_whisper_list);
        for (RoomRun.Peer p : peers) {
            // Whispers go one at a time, each waiting for the count to grow by one, so rows are
            // added in peer order.
            int rows = spinner.getCount() + 1;
            p.send(SocketMessageBuilder.buildRoomMessage(p.userId, "귓속말", AppSettings.getMbId(), "m3.png", "누구"));
            assertTrue(AppRun.until(() -> spinner.getCount() == rows, 8000));
        }
        // Position 2 must be the neighbor's row for the check below. Row 1, above it, is friend's.
        spinner.setSelection(2);
        // Runs the main looper so the selection takes effect before the close below.
        shadowOf(Looper.getMainLooper()).idle();
        // Closes row 1, the row above the chosen one. The chosen user must stay the whisper target
        // even though the row list shrinks above it.
        spinner.getAdapter().getDropDownView(1, null, spinner).findViewById(R.id.btn_closed).performClick();
        say(chat, "너에게만");
        JsonObject whisper = neighbor.await("MSG", b -> b.toString().contains("너에게만"));
        // The whisper must reach neighbor with neighbor's own id as target_userid.
        assertEquals(neighbor.userId, whisper.getAsJsonArray("messages").get(0).getAsJsonObject().get("target_userid").getAsString());
    }
}
