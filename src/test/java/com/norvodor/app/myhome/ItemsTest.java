/*
 * Robolectric tests that drive the item screens against a BackendStandIn backend, which is started
 * before each test and stopped after it, with the app logged in by the tester's token. Each test
 * opens a screen either from the home menu through MyHomeTest's helpers or directly from its
 * createIntent. It waits with AppRun.until for server data to fill lists and views, acts through
 * clicks and dialogs, and then checks both the UI and the tester account's state, such as exp,
 * history and point. The rows and row helpers find list entries by their shown text, and rolled
 * advances the main looper so animations can finish.
 */
package com.norvodor.app.myhome;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.ItemCategoryActivity;
import com.norvodor.app.ItemGiftActivity;
import com.norvodor.app.ItemListActivity;
import com.norvodor.app.ItemRandomActivity;
import com.norvodor.app.MyHomeHistoryActivity;
import com.norvodor.app.R;
import com.norvodor.app.adapter.MyHomeAdapter;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.ItemGiftRequest;
import com.norvodor.app.model.MessageItem;
import com.norvodor.app.model.RandomBoxItemRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import standin.BackendStandIn;

import static com.norvodor.app.myhome.MyHomeTest.confirm;
import static com.norvodor.app.myhome.MyHomeTest.dialogSays;
import static com.norvodor.app.myhome.MyHomeTest.openFromMenu;
import static com.norvodor.app.myhome.MyHomeTest.shownDialog;
import static com.norvodor.app.myhome.MyHomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My items: categories, use, random boxes, gifts and gift history; point / GP / EXP history and grades. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend, and
     * tester is the account whose fields the assertions read after the app has acted.
     */
    private final BackendStandIn backend = new BackendStandIn();
    private final BackendStandIn.Account tester = backend.account("u1001");

    @Before
    public void startBackend() throws Exception {
        // Started before the login is recorded so that the first request of any screen the test
        // opens finds the backend listening.
        backend.start();
        AppRun.loggedInToday("seed-token-tester");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** The rows a list shows once at least n have arrived. */
    private static RecyclerView rows(Activity a, int id, int n) {
        RecyclerView list = a.findViewById(id);
        // Waits for the adapter count and for laid-out child views, because row and getChildAt
        // only see children that are attached; returns the list even if the 5 s wait runs out.
        AppRun.until(() -> list.getAdapter().getItemCount() >= n && list.getChildCount() >= n, 5000);
        return list;
    }

    private static View row(RecyclerView list, int textId, String text) {
        // Only children that are currently laid out are searched, so a row scrolled off screen is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        }
        // Failing here as an assertion makes a missing row show as a test failure naming the text.
        throw new AssertionError("no row " + text);
    }

    /** ItemListActivity as MyItemFragment opens it for a category. */
    private static Activity itemList(String name, String type) {
        // setup() runs the activity through create, start and resume, so its first load request is
        // already sent when this returns.
        return Robolectric.buildActivity(ItemListActivity.class,
                ItemListActivity.Companion.createIntent(NMApplication.getInstance(), name, type)).setup().get();
    }

    @Test
    public void itemOfACategoryIsUsedFromItsList() {
        Activity category = openFromMenu(R.string.my_home_item);
        assertTrue(category instanceof ItemCategoryActivity);
        RecyclerView categories = rows(category, R.id.frag_my_home_my_item_recycler_view, 4);
        // The category list needs at least four rows before the category row can be picked by its
        // label.
        AppRun.click(row(categories, R.id.item_my_home_my_item_package_text, "기타"));

        Activity list = AppRun.follow(category, 5000);
        View card = row(rows(list, R.id.frag_my_home_item_my_item_recyclerview, 1), R.id.item_my_item_tv_title, "경험치 카드");
        AppRun.click(card.findViewById(R.id.item_my_item_btn_use));
        // Read before confirming, so the check below measures only the gain from this use: for
        // example, 1200 before gives an expected 1500.
        long exp = tester.exp;
        confirm();
        // The toast is polled because the use request answers asynchronously; the exp assertion
        // only runs once the toast shows that the server reply has arrived.
        assertTrue(AppRun.until(() -> "경험치 카드 사용으로 경험치 300을 얻었습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(exp + 300, tester.exp);
    }

    @Test
    public void randomBoxShowsTheStandInsDraw() {
        Activity list = itemList("랜덤박스", "random");
        AppRun.click(row(rows(list, R.id.frag_my_home_item_my_item_recyclerview, 1), R.id.item_my_item_tv_title, "랜덤박스")
                .findViewById(R.id.item_my_item_btn_use));
        // Using a random box asks for a confirmation first, and only then does the list open the
        // box screen.
        confirm();
        Activity box = AppRun.follow(list, 5000);
        assertTrue(box instanceof ItemRandomActivity);
        // The tester starts with two boxes, and the count drops to one after a single spin.
        assertEquals("2개", text(box, R.id.act_my_home_item_random_box_count));

        AppRun.click(box.findViewById(R.id.act_my_home_item_random_btn_race_button));
        View popup = box.findViewById(R.id.act_my_home_item_random_rl_result_popup);
        // The result popup appears only after the wheel animation, so the looper clock has to be
        // advanced rather than just waiting.
        assertTrue(rolled(() -> popup.getVisibility() == View.VISIBLE));

        // The prize the stand-in drew and credited, shown with the wheel's picture for its letter.
        String drawn = tester.history.get(0).get("relatedId").getAsString();
        // Content is the box prefix followed by the prize name, so a content of "랜덤박스 X" leaves
        // "X" to compare with the popup.
        String prize = tester.history.get(0).get("content").getAsString().substring("랜덤박스 ".length());
        assertEquals(prize + " 당첨!", text(box, R.id.act_my_home_item_random_iv_popup_content));
        ImageView picture = box.findViewById(R.id.act_my_home_item_random_iv_popup_image);
        // The wheel pictures are looked up by letter offset from item_random_a, so a drawn "C"
        // means item_random_a + 2.
        assertEquals(R.drawable.item_random_a + "ABCDEFGHIJ".indexOf(drawn), shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("1개", text(box, R.id.act_my_home_item_random_box_count));
    }

    /** Lets the main looper's clock run (the wheel's animations) until the condition holds. */
    private static boolean rolled(java.util.function.BooleanSupplier condition) {
        return AppRun.until(() -> {
            // Each poll moves the paused main looper 200 ms forward, so the 8 s limit covers many
            // animation steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, 8000);
    }

    @Test
    public void randomBoxOpenedElsewhereIsSkippedAndTheLastOneEndsTheScreen() throws Exception {
        NMApplication app = NMApplication.getInstance();
        ArrayList<Long> boxes = new ArrayList<>();
        // All of the tester's random box numbers are collected in one large page so that the
        // screen gets the same list the server holds.
        for (MessageItem box : app.getRestClient().getMyHomeItemList(0, 9999, "use", "rand_box").execute().body()) boxes.add(box.getNo());
        // The first box is used directly through the REST client, so the server already counts it
        // as spent when the screen later tries it.
        app.getRestClient().randomBoxItemUse(boxes.get(0), new RandomBoxItemRequest("v2")).execute();
        // The screen starts on the already-used box, with the whole list to move on through.
        Activity box = Robolectric.buildActivity(ItemRandomActivity.class,
                ItemRandomActivity.Companion.createIntent(app, boxes.get(0), boxes)).setup().get();
        View spin = box.findViewById(R.id.act_my_home_item_random_btn_race_button);
        View popup = box.findViewById(R.id.act_my_home_item_random_rl_result_popup);

        // The server says the first box is used: after its error the box is dropped, with no prize.
        AppRun.click(spin);
        assertTrue(dialogSays("이미 사용한 아이템입니다."));
        shownDialog().dismiss();
        // After the error the box is removed from the count and the spin button is enabled again;
        // no prize popup is shown for it.
        assertTrue(rolled(() -> text(box, R.id.act_my_home_item_random_box_count).equals("1개") && spin.isEnabled()));
        assertEquals(View.GONE, popup.getVisibility());

        AppRun.click(spin);
        assertTrue(rolled(() -> popup.getVisibility() == View.VISIBLE));
        AppRun.click(box.findViewById(R.id.act_my_home_item_random_btn_result_popup_confirm));
        // Confirming a prize while boxes remain keeps the screen open.
        assertFalse(box.isFinishing());

        // No box left: the screen says so and closes with the popup.
        AppRun.click(spin);
        // With the list empty, a spin skips the server and puts the no-box message into the popup
        // text.
        assertEquals("남은 랜덤박스가 없습니다.", text(box, R.id.act_my_home_item_random_iv_popup_content));
        AppRun.click(box.findViewById(R.id.act_my_home_item_random_btn_result_popup_confirm));
        assertTrue(box.isFinishing());
    }

    @Test
    public void itemIsGiftedToANickname() {
        Activity list = itemList("프로필", "profile");
        // Two profile items are expected, and the gift button of the background photo ticket row
        // is used.
        AppRun.click(row(rows(list, R.id.frag_my_home_item_my_item_recyclerview, 2), R.id.item_my_item_tv_title, "배경 사진 변경권")
                .findViewById(R.id.item_my_item_btn_gift));
        Activity gift = AppRun.follow(list, 5000);
        assertTrue(gift instanceof ItemGiftActivity);
        // The gift screen loads the item name asynchronously, so the nickname is typed only after
        // the title shows it.
        AppRun.until(() -> text(gift, R.id.act_my_home_item_gift_tv_title).equals("배경 사진 변경권"), 5000);

        ((EditText) gift.findViewById(R.id.act_my_home_item_gift_et_nickname)).setText("친구");
        ((EditText) gift.findViewById(R.id.act_my_home_item_gift_et_content)).setText("선물이에요");
        AppRun.click(gift.findViewById(R.id.act_my_home_item_gift_btn_send_gift));
        // The screen closes itself once the gift request succeeds, and the toast names the
        // receiver.
        assertTrue(AppRun.until(gift::isFinishing, 5000));
        assertEquals("친구 님에게 선물을 보냈습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giftIsRefusedForAMissingUnknownOrOwnNickname() {
        Activity gift = Robolectric.buildActivity(ItemGiftActivity.class,
                ItemGiftActivity.Companion.createIntent(NMApplication.getInstance(), "init_nick")).setup().get();
        AppRun.until(() -> text(gift, R.id.act_my_home_item_gift_tv_title).equals("닉네임 변경권"), 5000);
        EditText nick = gift.findViewById(R.id.act_my_home_item_gift_et_nickname);
        ((EditText) gift.findViewById(R.id.act_my_home_item_gift_et_content)).setText("받아요");

        // The first send has an empty nickname, and the second uses a name that does not exist.
        AppRun.click(gift.findViewById(R.id.act_my_home_item_gift_btn_send_gift));
        nick.setText("없는사람");
        AppRun.click(gift.findViewById(R.id.act_my_home_item_gift_btn_send_gift));
        // The condition is never true, so this just lets requests run for one second before the
        // requests are counted.
        AppRun.until(() -> false, 1000);
        // Only one existence check reached the server, so the empty nickname was stopped on the
        // device.
        assertEquals(1, backend.seen().stream().filter(s -> s.path.endsWith("/isExists")).count());

        // The tester's own nickname is caught and the screen stays open with an alert.
        nick.setText("테스터");
        AppRun.click(gift.findViewById(R.id.act_my_home_item_gift_btn_send_gift));
        assertTrue(dialogSays("자신에게는 선물할 수 없습니다."));
        assertFalse(gift.isFinishing());
    }

    @Test
    public void refreshKeepsTheGiftableCount() {
        ItemGiftActivity gift = Robolectric.buildActivity(ItemGiftActivity.class,
                ItemGiftActivity.Companion.createIntent(NMApplication.getInstance(), "init_nick")).setup().get();
        TextView count = gift.findViewById(R.id.act_my_home_item_gift_tv_item_count);
        assertTrue(AppRun.until(() -> count.length() > 0, 5000));
        // The count is cleared by hand so that the wait below can only pass if onRefresh fills it
        // again.
        count.setText("");
        gift.onRefresh();
        assertTrue(AppRun.until(() -> count.length() > 0, 5000));
        // After the refresh the count still reads one selected item.
        assertEquals("선택한 아이템 1개", count.getText().toString());
    }

    @Test
    public void giftHistoryShowsSentGifts() throws Exception {
        NMApplication app = NMApplication.getInstance();
        // A gift is sent through the REST client first, with the number of the tester's TODAY_WORD
        // item, so that the sent list has an entry.
        long no = app.getRestClient().getMyItemCodeCheck("TODAY_WORD").execute().body().get(0).getNo();
        app.getRestClient().giftItem(no, new ItemGiftRequest("축하해요", no, "친구")).execute();

        Activity category = Robolectric.buildActivity(ItemCategoryActivity.class,
                ItemCategoryActivity.Companion.createIntent(app)).setup().get();
        ((ViewPager) category.findViewById(R.id.act_my_home_item_view_pager)).setCurrentItem(1);
        View empty = category.findViewById(R.id.frag_my_home_item_gift_list_tv_empty);
        assertTrue(AppRun.until(() -> empty.getVisibility() == View.VISIBLE, 5000));

        // Switching to the sent list loads it, and its first row should be the gift sent above.
        AppRun.click(category.findViewById(R.id.frag_my_home_item_gift_list_btn_send_list));
        View sent = rows(category, R.id.frag_my_home_item_gift_list_recyclerview, 1).getChildAt(0);
        assertEquals("친구", ((TextView) sent.findViewById(R.id.item_my_home_gift_list_tv_nick_name)).getText().toString());
        assertEquals("오늘의 한마디 변경권", ((TextView) sent.findViewById(R.id.item_my_home_gift_list_tv_item)).getText().toString());
    }

    @Test
    public void pointRowOpensThePointHistory() {
        Activity history = openFromMenu(R.string.point);
        assertTrue(history instanceof MyHomeHistoryActivity);
        RecyclerView list = rows(history, R.id.act_my_home_history_recyclerview, 2);
        // Rows come in the order the backend sends them: a gain of 100 for check-in first, then a
        // spending of 50.
        assertEquals("출석 체크", ((TextView) list.getChildAt(0).findViewById(R.id.item_my_home_point_tv_content)).getText().toString());
        assertEquals("+100", ((TextView) list.getChildAt(0).findViewById(R.id.item_my_home_point_tv_get_point)).getText().toString());
        assertEquals("-50", ((TextView) list.getChildAt(1).findViewById(R.id.item_my_home_point_tv_used_point)).getText().toString());

        // The held points go on to the point exchange.
        AppRun.click(history.findViewById(R.id.act_my_home_history_btn_more));
        Activity exchange = AppRun.follow(history, 5000);
        // The exchange screen shows the same point total the backend holds for the tester.
        assertEquals(String.valueOf(tester.point), text(exchange, R.id.act_my_home_point_exchange_tv_hold_point));
    }

    @Test
    public void expHistoryOpensTheGradeTable() {
        Activity history = Robolectric.buildActivity(MyHomeHistoryActivity.class, MyHomeHistoryActivity.Companion
                .createIntent(NMApplication.getInstance(), MyHomeAdapter.ViewType.EXP, tester.exp)).setup().get();
        // Waits for the history to load before the more button is used.
        rows(history, R.id.act_my_home_history_recyclerview, 1);
        AppRun.click(history.findViewById(R.id.act_my_home_history_btn_more));
        RecyclerView grades = shownDialog().findViewById(R.id.popup_exp_level_recycler_view);
        // The grade table popup fills asynchronously with five grades; the first and the last row
        // are checked.
        AppRun.until(() -> grades.getChildCount() == 5, 5000);
        assertEquals("새싹", ((TextView) grades.getChildAt(0).findViewById(R.id.item_exp_level_tv_level)).getText().toString());
        assertEquals("100명", ((TextView) grades.getChildAt(4).findViewById(R.id.item_exp_level_tv_personnel)).getText().toString());
    }
}
