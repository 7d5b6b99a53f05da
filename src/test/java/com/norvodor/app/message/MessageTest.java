/*
 * Drives the message screens end to end under Robolectric against BackendStandIn, which starts
 * fresh for each test with the tester logged in by token. Helpers open MainActivity and follow its
 * home menu row into MessageActivity. They pick a box's list by tab title and wait until it holds
 * a given row count, then open rows into MessageDetailActivity or write through
 * MessageSendActivity. Dialogs, toolbar menus and the reCAPTCHA result are driven through
 * Robolectric shadows. Outcomes are checked on screen and in the backend's recorded requests and
 * account state.
 */
package com.norvodor.app.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvodor.app.AppRun;
import com.norvodor.app.MessageActivity;
import com.norvodor.app.MessageDetailActivity;
import com.norvodor.app.MessageDetailLinkActivity;
import com.norvodor.app.MessageSendActivity;
import com.norvodor.app.R;
import com.norvodor.app.ReCaptchaActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.home.MessageListFragment;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Private messages: boxes, read, save, delete, gifts, send, settings, report. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        login("seed-token-tester");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /**
     * Clearing AppState.currentUser means a later wait for a non-null user sees the user loaded
     * for this token, not one left from an earlier login.
     */
    private static void login(String token) {
        AppSettings.setAuthToken(token);
        AppState.currentUser = null;
        CommonApiManager.INSTANCE.setLoggedInUpdate(true);
    }

    /** MainActivity's home menu row "쪽지함" opens the message boxes. */
    private MessageActivity openBoxes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu row is clicked only after the logged-in user has loaded, within 5 seconds.
        AppRun.until(() -> AppState.currentUser != null, 5000);
        AppRun.click(AppRun.homeMenuRow(main, main.getString(R.string.msg_title)));
        return (MessageActivity) AppRun.follow(main, 5000);
    }

    /** The list of one box (its tab title), once it shows the given number of rows. */
    private RecyclerView box(MessageActivity boxes, int title, int rows) {
        // Every fragment of the boxes screen is cast to MessageListFragment, and the one whose
        // title matches the string resource is the box.
        for (Fragment f : boxes.getSupportFragmentManager().getFragments()) {
            MessageListFragment page = (MessageListFragment) f;
            if (page.getTitle().equals(boxes.getString(title))) {
                RecyclerView list = page.getView().findViewById(R.id.fragment_message_recyclerView);
                // Relational operators bind tighter than ==, so the second part reads (childCount
                // > 0) == (rows > 0). For a nonzero count some rows must be laid out; for rows 0
                // the check passes only with an empty adapter and no children.
                assertTrue(AppRun.until(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0 == rows > 0, 5000));
                return list;
            }
        }
        throw new AssertionError("no box " + boxes.getString(title));
    }

    private static View row(RecyclerView list, String text, int textId) {
        // Only laid-out children are searched. On a miss the list scrolls to its last adapter
        // position and pauses, then one more pass runs before the row is reported missing.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(textId)).getText().toString().contains(text)) return row;
            }
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // A condition that never holds turns this call into a fixed pause of the timeout.
            AppRun.until(() -> false, 200);
        }
        throw new AssertionError("no row " + text);
    }

    private static MessageDetailActivity open(MessageActivity boxes, RecyclerView list, String text) {
        AppRun.click(row(list, text, R.id.item_message_tv_title));
        MessageDetailActivity detail = (MessageDetailActivity) AppRun.follow(boxes, 5000);
        // The detail screen counts as loaded once the sender's nickname text is non-empty.
        assertTrue(AppRun.until(() -> ((TextView) detail.findViewById(R.id.act_message_detail_tv_nickName)).length() > 0, 5000));
        return detail;
    }

    /** Picks a toolbar menu item as the user would. */
    private static void menu(Activity a, int toolbar, int item) {
        // Calls onOptionsItemSelected directly with the item from the toolbar's inflated menu,
        // then pauses so the handler's work can show.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(toolbar)).getMenu().findItem(item));
        AppRun.until(() -> false, 200);
    }

    private static AlertDialog dialog() {
        // Waits up to 3 seconds for the latest dialog to be a showing AlertDialog; if none
        // appears, the cast below fails.
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 3000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        AppRun.click(d.getButton(which));
        AppRun.until(() -> false, 300);
    }

    private static boolean shows(View v, String text) {
        // A match needs a shown TextView whose text contains the string. Groups are searched child
        // by child, depth first.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static boolean shows(Activity a, int text) {
        // Polls the whole window for up to 3 seconds, so text that appears after an async reply
        // still counts.
        return AppRun.until(() -> shows(a.getWindow().getDecorView(), a.getString(text)), 3000);
    }

    private boolean sawPost(String path) {
        // Both the method and the exact path must match, so GETs to the same path do not count.
        return backend.seen().stream().anyMatch(s -> s.method.equals("POST") && s.path.equals(path));
    }

    /** Whether MainActivity's menu icon draws its badge (a circle) once the logged-in user is loaded. */
    private static boolean menuIconBadged() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a token the user never loads, so in that case the wait ends at once instead of
        // running the full 5 seconds.
        AppRun.until(() -> !AppSettings.hasAuthToken() || AppState.currentUser != null, 5000);
        Drawable icon = ((Toolbar) main.findViewById(R.id.main_toolbar)).getNavigationIcon();
        // Drawing the icon onto a 96 by 96 bitmap canvas lets the canvas shadow record whether any
        // circle was drawn, which is taken as the badge.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        icon.setBounds(0, 0, 96, 96);
        icon.draw(canvas);
        return shadowOf(canvas).hasDrawnCircle();
    }

    @Test
    public void menuIconShowsBadgeWhileMessagesAreUnread() {
        assertTrue(menuIconBadged());
        // After auth is cleared, the freshly built MainActivity has no token and its icon draws no
        // circle.
        AppSettings.clearAuth();
        assertFalse(menuIconBadged());
    }

    @Test
    public void readSaveAndDeleteMessages() {
        MessageActivity boxes = openBoxes();
        RecyclerView received = box(boxes, R.string.message_receive_box, 4);
        // The seeded received box holds 4 unread messages, and opening one drops the user's unread
        // count from 4 to 3.
        assertEquals(4, AppState.currentUser.getUnreadConfirmMessageCount());
        MessageDetailActivity detail = open(boxes, received, "이벤트 보셨어요");
        assertEquals(3, AppState.currentUser.getUnreadConfirmMessageCount());
        assertEquals("친구", ((TextView) detail.findViewById(R.id.act_message_detail_tv_nickName)).getText().toString());
        WebView content = detail.findViewById(R.id.act_message_detail_wv_content);
        // The body reaches the WebView as data, so the check reads the last loadDataWithBaseURL
        // call rather than a loaded URL.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("이벤트 보기"));

        // The page's link opens in the link screen, which first passes through the login page.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://m.appsite.example/event");
        Activity link = AppRun.follow(detail, 3000);
        assertTrue(link instanceof MessageDetailLinkActivity);
        // The link screen's WebView first loads AppConfig's login URL, not the event URL.
        assertEquals(AppConfig.getLoginUrl(), shadowOf((WebView) link.findViewById(R.id.nestedWebView)).getLastLoadedUrl());

        menu(detail, R.id.act_message_detail_toolbar, R.id.itemSave);
        // Saving asks for confirmation, and the positive button completes it; the save text then
        // appears on the detail screen.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(detail, R.string.message_save));

        ((ViewPager) boxes.findViewById(R.id.act_alarm_view_pager)).setCurrentItem(2);
        // Pager page 2 is the saved box, which now holds the one saved message.
        RecyclerView saved = box(boxes, R.string.message_save_box, 1);
        MessageDetailActivity savedDetail = open(boxes, saved, "이벤트 보셨어요");
        menu(savedDetail, R.id.act_message_detail_toolbar, R.id.itemDelete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.until(savedDetail::isFinishing, 3000));
        ((ViewPager) boxes.findViewById(R.id.act_alarm_view_pager)).setCurrentItem(0);
        ((ViewPager) boxes.findViewById(R.id.act_alarm_view_pager)).setCurrentItem(2);
        // Moving the pager away and back makes the saved box show again, now with 0 rows, meaning
        // an empty adapter and no children.
        box(boxes, R.string.message_save_box, 0);
    }

    @Test
    public void selectAllDeletesOnlyMessagesWhoseGiftIsTaken() {
        MessageActivity boxes = openBoxes();
        box(boxes, R.string.message_receive_box, 4);
        // Remove mode, select all and remove are picked from the boxes toolbar in that order.
        menu(boxes, R.id.toolbar, R.id.menu_remove_item_remove);
        menu(boxes, R.id.toolbar, R.id.menu_remove_item_select_all);
        menu(boxes, R.id.toolbar, R.id.menu_remove_item_select_remove);
        // Of the 4 received messages, only the 2 found below by title remain, and the delete toast
        // is shown.
        RecyclerView received = box(boxes, R.string.message_receive_box, 2);
        row(received, "출석 선물", R.id.item_message_tv_title);
        row(received, "생일 축하해요", R.id.item_message_tv_title);
        assertEquals(boxes.getString(R.string.message_delete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Twenty messages go to u1001, the account whose token the tests use, so with the 4 seeded
        // its received box holds 24.
        for (int i = 0; i < 20; i++) {
            com.norvodor.app.model.SendMessageRequest r = new com.norvodor.app.model.SendMessageRequest();
            r.setContent("메모 " + i);
            r.setRecvUserId("u1001");
            assertEquals(200, com.norvodor.app.application.NMApplication.getInstance().getRestClient().sendMessage(r).execute().code());
        }
        MessageActivity boxes = openBoxes();
        // The first page shows 20 rows. Scrolling far past the end loads the next page, raising
        // the count to 24.
        RecyclerView received = box(boxes, R.string.message_receive_box, 20);
        received.scrollBy(0, 100000);
        box(boxes, R.string.message_receive_box, 24);
    }

    @Test
    public void receivedTextWithOnclickHashAndPercentIsShownWhole() throws Exception {
        String text = "버튼은 onclick= 으로 #1 50% 할인";
        com.norvodor.app.model.SendMessageRequest r = new com.norvodor.app.model.SendMessageRequest();
        r.setContent(text);
        r.setRecvUserId("u1001");
        assertEquals(200, com.norvodor.app.application.NMApplication.getInstance().getRestClient().sendMessage(r).execute().code());
        MessageActivity boxes = openBoxes();
        // The 4 seeded messages plus the one just sent make 5 rows.
        MessageDetailActivity detail = open(boxes, box(boxes, R.string.message_receive_box, 5), text);
        WebView content = detail.findViewById(R.id.act_message_detail_wv_content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains(text));
    }

    /** The message's page finishes loading, as the host's WebView reports it. */
    private static void pageLoaded(MessageDetailActivity detail) {
        WebView content = detail.findViewById(R.id.act_message_detail_wv_content);
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand.
        shadowOf(content).getWebViewClient().onPageFinished(content, "about:blank");
    }

    @Test
    public void receivePointAndItemAttachedToMessages() {
        MessageActivity boxes = openBoxes();
        RecyclerView received = box(boxes, R.string.message_receive_box, 4);
        MessageDetailActivity detail = open(boxes, received, "생일 축하해요");
        pageLoaded(detail);
        // This message carries 300 points. Receiving them should disable the button and raise
        // u1001's backend points from 5000 to 5300.
        assertEquals("300", ((TextView) detail.findViewById(R.id.act_message_detail_tv_point)).getText().toString());
        View receive = detail.findViewById(R.id.act_message_detail_btn_receive);
        AppRun.click(receive);
        assertTrue(AppRun.until(() -> !receive.isEnabled(), 3000));
        assertEquals(5300, backend.account("u1001").point);

        MessageDetailActivity gift = open(boxes, received, "출석 선물");
        pageLoaded(gift);
        AppRun.click(gift.findViewById(R.id.act_message_detail_btn_receive));
        // Receiving an attached item asks whether to use it, and the positive button carries the
        // use label.
        AlertDialog use = dialog();
        assertEquals(gift.getString(R.string.use), use.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(use, DialogInterface.BUTTON_POSITIVE);
        // Use is confirmed by a toast built from item_use_finish with the item's name. The backend
        // then marks the account's first item, NICK_RED, with itemUseYn Y.
        assertTrue(AppRun.until(() -> gift.getString(R.string.item_use_finish, "빨간 닉네임 7일").equals(ShadowToast.getTextOfLatestToast()), 3000));
        JsonObject item = backend.account("u1001").items.get(0);
        assertEquals("NICK_RED", item.get("itemCode").getAsString());
        assertEquals("Y", item.get("itemUseYn").getAsString());
    }

    private MessageSendActivity write(MessageActivity boxes, String to, String text, String points) {
        AppRun.click(boxes.findViewById(R.id.fab));
        MessageSendActivity send = (MessageSendActivity) AppRun.follow(boxes, 3000);
        // The sender's own points reading 5,000 shows the user has loaded before the form is
        // filled.
        assertTrue(AppRun.until(() -> ((TextView) send.findViewById(R.id.act_message_send_tv_my_point)).getText().toString().equals("5,000"), 5000));
        ((EditText) send.findViewById(R.id.act_message_send_et_receive)).setText(to);
        ((EditText) send.findViewById(R.id.act_message_send_et_content)).setText(text);
        ((EditText) send.findViewById(R.id.act_message_send_et_received)).setText(points);
        AppRun.click(send.findViewById(R.id.act_message_send_btn_send));
        return send;
    }

    /** The reCAPTCHA page is the host's: it answers with a solved token. */
    private static void solveRecaptcha(MessageSendActivity send) {
        Intent[] next = new Intent[1];
        // the started-activity queue is the app's: the hub's launch popup may still stand in it
        assertTrue(AppRun.until(() -> (next[0] = shadowOf(send).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().endsWith("EventPopupActivity"), 5000));
        // Each poll removes one started intent, so an EventPopupActivity intent is dropped and the
        // next one is tried. The first other intent must start ReCaptchaActivity.
        assertEquals(ReCaptchaActivity.class.getName(), next[0].getComponent().getClassName());
        // The reCAPTCHA screen's answer is fed back as RESULT_OK with a reCaptchaToken extra.
        shadowOf(send).receiveResult(next[0], Activity.RESULT_OK, new Intent().putExtra("reCaptchaToken", "solved"));
    }

    private static AlertDialog secondPassword(String password) {
        // The dialog is returned so callers can check it stays open after a wrong password.
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.popup_second_password_et_password)).setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
        return d;
    }

    @Test
    public void sendMessageWithPointsToNickname() {
        MessageSendActivity send = write(openBoxes(), "친구", "선물 보내요, 잘 써요!", "100");
        solveRecaptcha(send);
        // With the right second password the send completes and the screen closes. The 100
        // attached points leave u1001 with 4900 of its 5000.
        secondPassword("1357");
        assertTrue(AppRun.until(send::isFinishing, 5000));
        assertEquals(4900, backend.account("u1001").point);

        // Logged in as the receiver, the received box holds 2 messages, including the new one with
        // the tester's nickname as sender.
        login("seed-token-friend");
        RecyclerView received = box(openBoxes(), R.string.message_receive_box, 2);
        row(received, "선물 보내요", R.id.item_message_tv_title);
        assertEquals("테스터", ((TextView) row(received, "선물 보내요", R.id.item_message_tv_title)
                .findViewById(R.id.item_message_tv_nickName)).getText().toString());
    }

    @Test
    public void sendRefusesEmptyContentUnknownNicknameAndWrongSecondPassword() {
        MessageActivity boxes = openBoxes();
        // Content of a single newline counts as empty: the check text appears and no /isExists
        // lookup is made, so content is checked before the receiver.
        MessageSendActivity send = write(boxes, "친구", "\n", "");
        assertTrue(shows(send, R.string.message_content_check));
        assertFalse(backend.seen().stream().anyMatch(s -> s.path.endsWith("/isExists")));

        ((EditText) send.findViewById(R.id.act_message_send_et_receive)).setText("모르는사람");
        ((EditText) send.findViewById(R.id.act_message_send_et_content)).setText("안녕하세요");
        AppRun.click(send.findViewById(R.id.act_message_send_btn_send));
        // An unknown nickname is refused after the lookup, and the send button stays clickable for
        // another try.
        assertTrue(shows(send, R.string.message_send_not_user));
        assertTrue(send.findViewById(R.id.act_message_send_btn_send).isClickable());

        ((EditText) send.findViewById(R.id.act_message_send_et_receive)).setText("친구");
        ((EditText) send.findViewById(R.id.act_message_send_et_received)).setText("100");
        AppRun.click(send.findViewById(R.id.act_message_send_btn_send));
        solveRecaptcha(send);
        // A wrong second password leaves the dialog open with its failure text, and no message is
        // posted.
        AlertDialog d = secondPassword("0000");
        assertTrue(AppRun.until(() -> shows(d.getWindow().getDecorView(), send.getString(R.string.second_password_fail_msg)), 3000));
        assertTrue(d.isShowing());
        assertFalse(sawPost("/named/v1/messages"));
    }

    @Test
    public void receivingSettingsAreSaved() {
        MessageActivity boxes = openBoxes();
        menu(boxes, R.id.toolbar, R.id.menu_remove_receive_setting);
        Dialog d = dialog();
        ((AlertDialog) d).getListView().performItemClick(null, 1, 1);
        assertTrue(AppRun.until(() -> AppState.currentUser.getReceiveMessageFromWhiteContactsOnly(), 3000));
        assertTrue(backend.account("u1001").receiveMessageFromWhiteContactsOnly);

        menu(boxes, R.id.toolbar, R.id.menu_remove_ramdom_setting);
        AlertDialog random = dialog();
        // The random message setting opens a dialog of its own, distinct from the one still
        // referenced.
        assertTrue(random != d);
        random.getListView().performItemClick(null, 1, 1);
        assertTrue(AppRun.until(() -> AppState.currentUser.getDenyToReceiveRandomMessage(), 3000));
        assertTrue(backend.account("u1001").denyToReceiveRandomMessage);
        // Setting the random option leaves the earlier whitelist setting on the account.
        assertTrue(backend.account("u1001").receiveMessageFromWhiteContactsOnly);
    }

    @Test
    public void reportMessageNeedsFiveCharacters() {
        MessageActivity boxes = openBoxes();
        MessageDetailActivity detail = open(boxes, box(boxes, R.string.message_receive_box, 4), "채팅방 열어요");
        menu(detail, R.id.act_message_detail_toolbar, R.id.itemReport);
        AlertDialog report = dialog();
        EditText reason = report.findViewById(R.id.item_dialog_report_et_content);
        // A 2-character reason is refused: the dialog stays open and no report is posted.
        reason.setText("광고");
        press(report, DialogInterface.BUTTON_POSITIVE);
        assertTrue(report.isShowing());
        assertFalse(sawPost("/named/v1/reports"));

        reason.setText("광고 쪽지를 계속 보냅니다");
        press(report, DialogInterface.BUTTON_POSITIVE);
        // A longer reason is accepted, and the detail screen closes with the report toast.
        assertTrue(AppRun.until(detail::isFinishing, 3000));
        assertEquals(detail.getString(R.string.message_report), ShadowToast.getTextOfLatestToast());
        // The posted report has category message, and its messageId is the MESSAGE_ID extra the
        // detail screen was opened with.
        JsonObject sent = backend.reports.get(0);
        assertEquals("message", sent.get("category").getAsString());
        assertEquals("욕설/비방", sent.get("type").getAsString());
        assertEquals(detail.getIntent().getLongExtra("MESSAGE_ID", 0), sent.get("messageId").getAsLong());
    }
}
