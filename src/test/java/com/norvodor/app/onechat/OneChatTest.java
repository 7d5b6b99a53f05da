/*
 * Robolectric tests of one-to-one chat against a local backend reached over HTTP and chat sockets,
 * with Partner objects acting as the other user, u1002. Setup logs the tester (u1001) in through
 * the app's own REST client, turns one-to-one chat on and empties the chat list. The helpers
 * follow the flow in order: invited waits for the tester's socket outside a date and makes the
 * friend invite, accept taps yes and waits until the tester is in the date, and friendInDate joins
 * the friend to it. Each Partner is recorded so that teardown closes it before stopping the
 * backend.
 */
package com.norvodor.app.onechat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.norvodor.app.AppRun;
import com.norvodor.app.OneChatActivity;
import com.norvodor.app.OneChatActivityOld;
import com.norvodor.app.R;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.activity.main.NMRoomChatActivity;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat2.OneChatListManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.model.LoginRequest;
import com.norvodor.app.model.LoginResponse;
import com.norvodor.app.widget.ChatApplyDialog;
import com.norvodor.app.widget.LegacyChatApplyDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat: invitation, accept or decline, the chat, the list of open chats, reporting. */
@RunWith(RobolectricTestRunner.class)
public class OneChatTest {
    private final BackendStandIn backend = new BackendStandIn();
    /**
     * Each Partner made through partner() is kept here, so stopBackend closes its connection even
     * when a test fails.
     */
    private final List<Partner> partners = new ArrayList<>();
    /**
     * The address returned by backend.start(), handed to each Partner so that it reaches the same
     * server.
     */
    private String origin;

    @Before
    public void startBackend() throws Exception {
        origin = backend.start();
        OneChatListManager.Companion.getInstance().clearChats();
        AppSettings.setChatSettingOne("Y");
        CommonApiManager.INSTANCE.setAllUpdate();
        // What LoginActivity keeps of the tester's login, the chat word filter among it.
        LoginRequest request = new LoginRequest();
        request.setEmail("tester@norvodor.test");
        request.setPassword("test1234!");
        // A blocking login call. If it fails, body() is null and the next line throws, so every
        // test fails in setup.
        LoginResponse r = NMApplication.getInstance().getCommonRestClient().login(request).execute().body();
        AppState.currentUser = r.getLoginUser();
        AppSettings.setAuthToken(r.getUserAccessToken());
        AppSettings.setUserInfo(r.getLoginUser());
        AppSettings.setChatWordFilter(r.getChatWordfilter());
    }

    @After
    public void stopBackend() throws Exception {
        for (Partner p : partners) p.close();
        backend.stop();
    }

    /** The app as its launcher starts it, with the tester's login stored: Splash, then MainActivity. */
    private static MainActivity start() {
        return (MainActivity) AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
    }

    private Partner partner(Partner p) {
        partners.add(p);
        return p;
    }

    /** Once the tester's chat socket is in the lobby (or a room), the friend invites; the dialog shown. */
    private Dialog invited(Partner[] friend, Class<? extends Dialog> type) {
        // The invitation is sent only after onChat reports u1001 connected outside a date, so it
        // reaches the tester.
        assertTrue(AppRun.until(() -> backend.onChat("u1001", false), 8000));
        // The friend is returned through the array so callers can later read what the friend
        // received, such as a REJECT.
        friend[0] = partner(Partner.inviting(origin));
        assertTrue(AppRun.until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 8000));
        return ShadowDialog.getLatestDialog();
    }

    /** The invitation accepted: the chat screen, once its date socket has entered the date. */
    private Activity accept(Activity from, Dialog dialog) {
        AppRun.click(dialog.findViewById(R.id.dialog_button_positive));
        // Accepting starts the chat screen from the given activity; the wait then requires onChat
        // to report u1001 in a date.
        Activity chat = AppRun.follow(from, 5000);
        assertTrue(AppRun.until(() -> backend.onChat("u1001", true), 8000));
        return chat;
    }

    /** The friend in the date, once the stand-in has them there. */
    private Partner friendInDate() {
        Partner date = partner(Partner.inDate(origin));
        assertTrue(AppRun.until(() -> backend.onChat("u1002", true), 8000));
        return date;
    }

    /** The report button pressed: the report dialog. */
    private static AlertDialog report(Activity chat) {
        AppRun.click(chat.findViewById(R.id.imageview_report));
        // Idling the main looper lets the tap's work run before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The report's text typed and OK pressed. */
    private static void submit(AlertDialog report, String content) {
        ((EditText) report.findViewById(R.id.item_dialog_report_et_content)).setText(content);
        AppRun.click(report.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The chat's back button; the host then destroys the finished screen. */
    private static void close(Activity chat) {
        AppRun.click(chat.findViewById(R.id.imageview_back));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(chat);
    }

    private static void send(Activity chat, String message) {
        ((EditText) chat.findViewById(R.id.edittext_input)).setText(message);
        AppRun.click(chat.findViewById(R.id.textview_send));
    }

    private static View roomRow(RecyclerView rooms, String title) {
        // Only rows currently attached to the RecyclerView are searched, so a title that is off
        // screen returns null just like a missing one.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            TextView t = rooms.getChildAt(i).findViewById(R.id.txt_title);
            if (t != null && title.contentEquals(t.getText())) return rooms.getChildAt(i);
        }
        return null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The texts of the chat's rows, messages and notices. */
    private static List<String> rows(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerview_chat);
        List<String> texts = new ArrayList<>();
        // Reads only the attached rows, in their child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textview_msg);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    @Test
    public void invitationDeclinedTellsTheInviterAndAcceptedOpensTheChat() {
        MainActivity main = start();
        Partner[] friend = new Partner[1];
        Dialog dialog = invited(friend, ChatApplyDialog.class);
        assertEquals("친구 님이 1:1 대화를 신청했습니다.", text(dialog, R.id.textview_title));
        AppRun.click(dialog.findViewById(R.id.dialog_button_negative));
        // Declining sends REJECT to the friend, carrying the tester's name as target_username.
        assertTrue(AppRun.until(() -> friend[0].got("REJECT", null) != null, 8000));
        assertEquals("테스터", friend[0].got("REJECT", null).get("target_username").getAsString());

        // The same array is reused: a second invitation replaces friend[0], and accepting it opens
        // OneChatActivity named after the friend.
        Activity chat = accept(main, invited(friend, ChatApplyDialog.class));
        assertTrue(chat instanceof OneChatActivity);
        assertEquals("친구", ((TextView) chat.findViewById(R.id.textview_name)).getText().toString());
    }

    @Test
    public void chatRelaysMessagesAndTypingBlocksFilteredWordsAndShowsThePartnerLeaving() {
        Activity chat = accept(start(), invited(new Partner[1], ChatApplyDialog.class));
        Partner date = friendInDate();
        // The word filter stored at login stops this message in the app. A notice row names the
        // filtered word, and the friend never receives the message, as the later assertNull shows.
        send(chat, "바보야");
        assertTrue(AppRun.until(() -> rows(chat).contains("금지어가 있습니다: 바보"), 8000));
        send(chat, "반가워요");
        assertTrue(AppRun.until(() -> date.got("MSG", "반가워요") != null && rows(chat).contains("반가워요"), 8000));
        assertNull(date.got("MSG", "바보야"));
        // Typing into the input had already sent the friend a TYPING event carrying the tester's
        // name.
        assertEquals("테스터", date.got("TYPING", null).get("username").getAsString());

        // The friend's events go out on its DATE channel with a cmd field. TYPING shows the
        // indicator, MSG adds a row and hides the indicator, and END_DATE adds a notice that the
        // partner left.
        date.send("DATE", "cmd", "TYPING");
        TextView typing = chat.findViewById(R.id.textview_typing);
        assertTrue(AppRun.until(() -> typing.getVisibility() == View.VISIBLE, 8000));
        assertEquals("친구 님이 입력 중…", typing.getText().toString());
        date.send("DATE", "cmd", "MSG", "msg", "안녕하세요");
        assertTrue(AppRun.until(() -> rows(chat).contains("안녕하세요") && typing.getVisibility() == View.GONE, 8000));
        date.send("DATE", "cmd", "END_DATE");
        assertTrue(AppRun.until(() -> rows(chat).contains("친구 님이 대화를 끝냈습니다."), 8000));
    }

    @Test
    public void openChatsAreListedFromTheRoomAndOneIsResumed() {
        MainActivity main = start();
        Activity chat = accept(main, invited(new Partner[1], ChatApplyDialog.class));
        Partner date = friendInDate();
        date.send("DATE", "cmd", "MSG", "msg", "안녕하세요");
        assertTrue(AppRun.until(() -> rows(chat).contains("안녕하세요"), 8000));
        // After the back button and destroy, the chat still appears in the open-chat list reached
        // later from the room.
        close(chat);

        // Into a room from the room list; its 1:1 list button opens the open chats.
        RecyclerView rooms = main.findViewById(R.id.room_recyclerview);
        assertTrue(AppRun.until(() -> roomRow(rooms, "자유 수다방") != null, 8000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.click(roomRow(rooms, "자유 수다방").findViewById(R.id.item_container));
        Activity room = AppRun.follow(main, 8000);
        assertTrue(room instanceof NMRoomChatActivity);
        View listButton = room.findViewById(R.id.onechat_list);
        assertEquals(View.VISIBLE, listButton.getVisibility());
        AppRun.click(listButton);
        Activity list = AppRun.follow(room, 5000);
        RecyclerView chats = list.findViewById(R.id.recyclerview);
        // Exactly one open chat is listed, the friend's, and tapping it resumes the chat with the
        // earlier message shown.
        assertTrue(AppRun.until(() -> chats.getChildCount() == 1, 5000));
        View row = chats.getChildAt(0);
        assertEquals("친구", ((TextView) row.findViewById(R.id.textview_name)).getText().toString());
        AppRun.click(row);
        Activity resumed = AppRun.follow(list, 5000);
        assertTrue(AppRun.until(() -> rows(resumed).contains("안녕하세요"), 8000));

        // Back in the list, its exit button ends the chat: the friend hears so, and the empty list closes.
        close(resumed);
        // row is the list row captured before the chat was resumed. Its exit button sends
        // EXIT_DATE_USER to the friend and, with no chats left, finishes the list screen.
        AppRun.click(row.findViewById(R.id.imageview_exit));
        assertTrue(AppRun.until(() -> date.got("EXIT_DATE_USER", null) != null, 8000));
        assertTrue(list.isFinishing());
    }

    @Test
    public void invitationFollowsTheOneToOneSettingAndTheRemoteUiFlag() {
        MainActivity main = start();
        // With the one-to-one setting off, no ChatApplyDialog appears; the 1500 ms wait on a false
        // condition only lets that time pass.
        AppSettings.setChatSettingOne("N");
        Partner[] friend = new Partner[1];
        assertTrue(AppRun.until(() -> backend.onChat("u1001", false), 8000));
        friend[0] = partner(Partner.inviting(origin));
        AppRun.until(() -> false, 1500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChatApplyDialog);

        // The old UI, as remote config may choose it: the old dialog and the old chat screen.
        AppSettings.setChatSettingOne("Y");
        // A remote default of false for has_onechat_new_ui selects LegacyChatApplyDialog and
        // OneChatActivityOld, whose rows put the sender's name before the message.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("has_onechat_new_ui", false));
        // The ignored invitation does not come back, so invited makes the friend send a new one.
        Dialog dialog = invited(friend, LegacyChatApplyDialog.class);
        assertEquals("친구 님이 대화를 신청했습니다.", text(dialog, R.id.textview_title));
        Activity chat = accept(main, dialog);
        assertTrue(chat instanceof OneChatActivityOld);
        friendInDate().send("DATE", "cmd", "MSG", "msg", "안녕하세요");
        assertTrue(AppRun.until(() -> rows(chat).contains("친구 : 안녕하세요"), 8000));
    }

    @Test
    public void reportingThePartnerNeedsFiveCharactersAndTakesOneReport() {
        Activity chat = accept(start(), invited(new Partner[1], ChatApplyDialog.class));
        AlertDialog report = report(chat);
        // A two-character text is under the five characters required, so the dialog stays open and
        // no request reaches /named/v1/reports.
        submit(report, "욕설");
        assertTrue(report.isShowing());
        assertFalse(backend.seen().stream().anyMatch(r -> r.path.equals("/named/v1/reports")));

        submit(report, "욕설을 계속 합니다");
        assertTrue(AppRun.until(() -> !report.isShowing(), 8000));
        assertEquals("신고가 접수되었습니다.", ShadowToast.getTextOfLatestToast());
        // The accepted report names the singlechat category, the friend's id u1002 and the abuse
        // type.
        JsonObject sent = backend.reports.get(0);
        assertEquals("singlechat", sent.get("category").getAsString());
        assertEquals("u1002", sent.get("targetUserId").getAsString());
        assertEquals("욕설/비방", sent.get("type").getAsString());
        assertFalse(chat.isFinishing());

        // A second report of the partner: the server's refusal shown, and its OK closes the report too.
        AlertDialog again = report(chat);
        // The dialog is kept as again so the wait ends when another dialog, the server's refusal,
        // is the latest.
        submit(again, "또 욕설을 합니다");
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != again, 8000));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("이미 신고하셨습니다.", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        AppRun.click(refused.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(AppRun.until(() -> !again.isShowing(), 8000));
        // The refused report adds nothing, so the backend still holds exactly one.
        assertEquals(1, backend.reports.size());
    }

    @Test
    public void chatOpenedWithoutAPartnerClosesAtOnce() {
        // The intent carries no partner extras, so the chat screen finishes during setup, and
        // destroy must still complete.
        ActivityController<OneChatActivity> chat = Robolectric.buildActivity(OneChatActivity.class,
                new Intent(NMApplication.getInstance(), OneChatActivity.class)).setup();
        assertTrue(chat.get().isFinishing());
        chat.destroy();
    }
}
