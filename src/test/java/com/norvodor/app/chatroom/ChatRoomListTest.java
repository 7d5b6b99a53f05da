/*
 * Tests the room list on MainActivity and the ways into a room. It covers live list updates when
 * the backend opens or closes rooms, the password prompt, and a paid room's charge and its refusal
 * on too few points. It also covers the guest's reCAPTCHA path. Each test starts a fresh backend
 * with no saved login, and logIn switches the app's user between steps, so a screen built earlier
 * taps as whoever is logged in at that moment. Success is read from the NMRoomChatActivity intent
 * that MainActivity starts for a result. Refusal is read from the last dialog's text together with
 * the absence of a room intent.
 */
package com.norvodor.app.chatroom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.ReCaptchaActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.activity.main.NMRoomChatActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.widget.RoomPasswordDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

import static com.norvodor.app.chatroom.RoomRun.awaitRoom;
import static com.norvodor.app.chatroom.RoomRun.logIn;
import static com.norvodor.app.chatroom.RoomRun.roomIntent;
import static com.norvodor.app.chatroom.RoomRun.row;
import static com.norvodor.app.chatroom.RoomRun.tap;
import static com.norvodor.app.chatroom.RoomRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room list (MainActivity's first page), live through the lobby socket, and joining a room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ChatRoomListTest {
    /**
     * One backend per test. Its rooms and accounts are changed directly through backend.rooms and
     * backend.account.
     */
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppSettings.clearAuth();
        AppConfig.guestEntryTime = 0;
        CommonApiManager.INSTANCE.setAllUpdate();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    @Test
    public void memberSeesLiveRoomListAndJoinsAPasswordRoom() throws Exception {
        logIn("tester@norvodor.test", "test1234!");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.room_recyclerview);
        assertTrue(AppRun.until(() -> row(list, "자유 수다방") != null, 8000));
        // The room is opened on the backend's side, not by the app, so the list must update from
        // the lobby socket alone. The returned id closes it again.
        String opened = backend.rooms.openRoom("새로 연 방", "u1002", 0);
        assertTrue(AppRun.until(() -> row(list, "새로 연 방") != null, 8000));
        backend.rooms.closeRoom(opened);
        assertTrue(AppRun.until(() -> row(list, "새로 연 방") == null, 8000));

        // For a member, this password room brings up the password dialog, and the right password
        // starts room-secret.
        tap(row(list, "비밀 모임"));
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof RoomPasswordDialog, 8000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.edittext)).setText("4321");
        AppRun.click(prompt.findViewById(R.id.dialog_button_positive));
        assertEquals("room-secret", awaitRoom(main).getStringExtra("ID"));
    }

    /**
     * Builds a MainActivity and waits for the free room's row as the sign the list has loaded. The
     * wait is not asserted.
     */
    private Activity main() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until(() -> row(main.findViewById(R.id.room_recyclerview), "자유 수다방") != null, 8000);
        return main;
    }

    private static void tapRoom(Activity main, String title) {
        tap(row(main.findViewById(R.id.room_recyclerview), title));
    }

    /** The text of the dialog shown last, once one with this text is up. */
    private static boolean dialogShows(String text) {
        return AppRun.until(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 8000);
    }

    @Test
    public void paidRoomChargesAfterConfirmingAndRefusesShortPoints() throws Exception {
        logIn("tester@norvodor.test", "test1234!");
        // The balance before joining, read straight from the backend, so the charge is checked as
        // an exact difference.
        long points = backend.account("u1001").point;
        Activity main = main();
        tapRoom(main, "프리미엄 토크");
        assertTrue(dialogShows("1000 포인트가 차감됩니다"));
        // Points are taken only on confirming. The check below expects the balance to drop by
        // exactly 1000.
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("room-paid", awaitRoom(main).getStringExtra("ID"));
        assertEquals(points - 1000, backend.account("u1001").point);

        // Switches to the second account, which has too few points for the room, and uses a new
        // MainActivity.
        logIn("friend@norvodor.test", "friend5678!");
        points = backend.account("u1002").point;
        Activity second = main();
        tapRoom(second, "프리미엄 토크");
        assertTrue(dialogShows("1000 포인트가 차감됩니다"));
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(dialogShows("포인트가 부족하여 입장할 수 없습니다."));
        // The backend also records a SHORT_POINT notification that names the user's nick and the
        // room.
        assertTrue(AppRun.until(() -> backend.rooms.notified.stream().anyMatch(n -> n.toString().contains("SHORT_POINT")
                && n.toString().contains("친구") && n.toString().contains("room-paid")), 8000));
        assertNull(roomIntent(second));
        // The refused account keeps its balance unchanged.
        assertEquals(points, backend.account("u1002").point);
    }

    @Test
    public void wrongPasswordIsRefusedAndGuestsAreTurnedAwayFromPrivateAndPaidRooms() throws Exception {
        // No logIn yet, so the app is a guest. The paid and private rooms are both refused by
        // dialog, and the private one never brings up the password prompt.
        Activity main = main();
        tapRoom(main, "프리미엄 토크");
        assertTrue(dialogShows("손님은 유료 방에 들어갈 수 없습니다."));
        tapRoom(main, "비밀 모임");
        assertTrue(dialogShows("비공개 방입니다."));
        assertFalse(ShadowDialog.getLatestDialog() instanceof RoomPasswordDialog);

        // Logs in while the same screen stays up. The next tap is made as the member, so it gets
        // the prompt.
        logIn("tester@norvodor.test", "test1234!");
        tapRoom(main, "비밀 모임");
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof RoomPasswordDialog, 8000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.edittext)).setText("0000");
        AppRun.click(prompt.findViewById(R.id.dialog_button_positive));
        assertTrue(dialogShows("채팅방 비밀번호가 일치하지 않습니다."));
        // A wrong password leaves no room intent.
        assertNull(roomIntent(main));
    }

    /** Returns the reCAPTCHA page's answer as the page would: through its JavaScript bridge, then as the activity result. */
    private static void answerReCaptcha(Activity main, String token) {
        // follow returns the activity that main started next, which must be the captcha screen.
        Activity captcha = AppRun.follow(main, 8000);
        assertTrue(captcha instanceof ReCaptchaActivity);
        WebView page = captcha.findViewById(R.id.webPopup);
        ((ReCaptchaActivity.TokenBridge) shadowOf(page).getJavascriptInterface("android")).reCaptchaToken(token);
        // The bridge call has to finish the captcha screen. Its result code and intent are read
        // only after that, then handed to main by hand with receiveResult.
        AppRun.until(captcha::isFinishing, 8000);
        shadowOf(main).receiveResult(captcha.getIntent(), shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
    }

    @Test
    public void guestJoinsOnlyAfterTheReCaptchaIsPassedAndThenOnlyReads() throws Exception {
        // Only solved-token passes the backend's check, so the first answer below fails and the
        // second succeeds.
        backend.rooms.acceptReCaptcha("solved-token");
        Activity main = main();
        tapRoom(main, "자유 수다방");
        answerReCaptcha(main, "unsolved-token");
        assertTrue(dialogShows("자동입력 방지 확인에 실패했습니다."));
        assertNull(roomIntent(main));

        tapRoom(main, "자유 수다방");
        answerReCaptcha(main, "solved-token");
        Intent room = awaitRoom(main);
        assertEquals("room-free", room.getStringExtra("ID"));

        // Built directly, not kept in any list, so the test closes it by hand at the end.
        RoomRun.Peer friend = new RoomRun.Peer("room-free", "seed-token-friend", "친구");
        Activity chat = Robolectric.buildActivity(NMRoomChatActivity.class, room).setup().get();
        // A guest joins the socket as GUEST_ followed by the GUEST_ID extra that the room intent
        // carries.
        assertNotNull(friend.await("JOIN_ROOM_USER", b -> b.toString().contains("GUEST_" + room.getStringExtra("GUEST_ID"))));
        ((EditText) chat.findViewById(R.id.roomchat_input)).setText("안녕하세요");
        AppRun.click(chat.findViewById(R.id.roomchat_btn_send));
        // A guest can join but only read: sending brings up the login-required dialog.
        assertTrue(dialogShows("로그인이 필요합니다."));
        friend.close();
    }
}
