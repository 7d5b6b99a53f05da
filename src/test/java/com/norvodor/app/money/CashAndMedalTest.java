/*
 * Tests the cash, medal and point screens reached from MainActivity's home menu under Robolectric,
 * plus MedalExchangeActivity built directly. The setup seeds BackendStandIn with the tester's
 * token and leaves the user unloaded. Checks read the visible texts of the window and the
 * backend's account records. The exchange flow answers the permission request and the gallery
 * chooser through activity shadows. A small ContentProvider registered under the media authority
 * makes the picked URIs resolve to files in the cache directory.
 */
package com.norvodor.app.money;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvodor.app.AppRun;
import com.norvodor.app.MedalActivity;
import com.norvodor.app.MedalExchangeActivity;
import com.norvodor.app.R;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.application.AppState;
import com.norvodor.app.manager.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyMoney (cash) history, medal history and exchange, and the point screen, opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class CashAndMedalTest {
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Clearing auth before setting the token gives every test the same logged-in start. The
        // null currentUser makes fromMenu wait for this user to load.
        AppSettings.clearAuth();
        AppSettings.setAuthToken("seed-token-tester");
        AppState.currentUser = null;
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    @Test
    public void cashHistoryShowsChargesAndUses() {
        Activity cash = fromMenu(R.string.cash);
        // The held cash reads 3,000, and charge entries arrive asynchronously, so they are polled.
        assertEquals("3,000", text(cash, R.id.act_my_home_cash_tv_ppossesion_cash));
        assertTrue(AppRun.until(() -> shown(cash).contains("무통장 입금"), 5000));
        assertTrue(shown(cash).contains("국민은행"));
        // The used history button switches the list to spending entries.
        AppRun.click(cash.findViewById(R.id.act_my_home_cash_btn_used_history));
        assertTrue(AppRun.until(() -> shown(cash).contains("닉네임 변경권"), 5000));
        assertTrue(shown(cash).contains("구매 완료"));
    }

    @Test
    public void medalHistoryShowsPurchasedReceivedAndExchanges() {
        Activity medal = fromMenu(R.string.medal);
        // Purchased, exchangeable and received medals read 1,500, 500 and 2,700.
        assertEquals("1,500", text(medal, R.id.act_my_home_medal_tv_purchased_medal));
        assertEquals("500", text(medal, R.id.act_my_home_medal_tv_received_medal_ex));
        assertEquals("2,700", text(medal, R.id.act_my_home_medal_tv_received_medal));
        assertTrue(AppRun.until(() -> shown(medal).contains("메달 구매"), 5000));
        AppRun.click(medal.findViewById(R.id.act_my_home_medal_btn_received_medal));
        assertTrue(AppRun.until(() -> shown(medal).contains("친구님의 선물"), 5000));
        AppRun.click(medal.findViewById(R.id.act_my_home_medal_btn_exchange_history));
        assertTrue(AppRun.until(() -> shown(medal).contains("교환 완료"), 5000));
        assertTrue(shown(medal).contains("29,010"));
    }

    @Test
    public void medalExchangeIsRecordedAndShownInHistory() throws IOException {
        Activity medal = fromMenu(R.string.medal);
        AppRun.click(medal.findViewById(R.id.act_my_home_medal_btn_currency_exchange));
        Activity exchange = AppRun.follow(medal, 3000);
        // The exchange screen gets the 2,700 received medals as its limit.
        assertEquals("2,700개", text(exchange, R.id.act_my_home_medal_exchange_tv_exchange_possible_medal));
        fill(exchange, 500, "국민은행", "123-456-789");
        // 500 medals show 29,010 won to be received, while the recorded request below carries a
        // price of 30000.
        assertEquals("29,010원", text(exchange, R.id.act_my_home_medal_exchange_tv_amount_received));

        // ID card: PermissionHelper explains, asks, and the granted answer opens the gallery.
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_registration_card_copy));
        confirmDialog();
        // The shadow keeps the last permission request, and its code and permissions are echoed
        // back in the answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(exchange).getLastRequestedPermission();
        exchange.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        pick(exchange, "idcard");
        // Bankbook: the permissions are held now, so the gallery opens at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_back_book_copy));
        pick(exchange, "bankbook");
        // The field shows the file name taken from the picked image's DATA path.
        assertEquals("idcard.jpg", text(exchange, R.id.act_my_home_medal_exchange_et_registration_card_copy));

        // The terms box is ticked before the exchange button is pressed; with every field filled,
        // the request is sent and the screen finishes.
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_cb_term));
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_exchange));
        assertTrue(AppRun.until(exchange::isFinishing, 5000));
        // The backend stores the request under medalExchanges with the picked file names, the
        // price, and the holder's name, bank and account.
        JsonObject sent = backend.account("u1001").money.get("medalExchanges").get(0);
        assertEquals("idcard.jpg", sent.get("idImage").getAsString());
        assertEquals("bankbook.jpg", sent.get("bankImage").getAsString());
        assertEquals(30000, sent.get("price").getAsLong());
        assertEquals("테스터 국민은행 123-456-789", sent.get("name").getAsString() + " " + sent.get("bankName").getAsString()
                + " " + sent.get("bankAccount").getAsString());

        // The exchange screen's result is handed back to the medal screen by hand. That screen
        // then shows 1,000 exchangeable, the earlier 500 plus the 500 exchanged, and 2 history
        // rows.
        shadowOf(medal).receiveResult(exchange.getIntent(), shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
        assertEquals("1,000", text(medal, R.id.act_my_home_medal_tv_received_medal_ex));
        AppRun.click(medal.findViewById(R.id.act_my_home_medal_btn_exchange_history));
        assertTrue(AppRun.until(() -> shown(medal).contains("신청"), 5000));
        assertEquals(2, ((RecyclerView) medal.findViewById(R.id.act_my_home_medal_exchange_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void pointScreenShowsThePointHeld() {
        Activity history = fromMenu(R.string.point);
        AppRun.click(history.findViewById(R.id.act_my_home_history_btn_more));
        Activity point = AppRun.follow(history, 5000);
        // The points held read 5000, without the digit grouping used for the other amounts.
        assertEquals("5000", text(point, R.id.act_my_home_point_exchange_tv_hold_point));
        assertTrue(text(point, R.id.act_my_home_point_exchange_tv_info_1).contains("GP"));
    }

    @Test
    public void cashHistoryPagesOnScrollToTheEndThenSaysLastPage() {
        List<JsonObject> charges = backend.account("u1001").money.get("cashCharges");
        // 33 charges are added to the seeded ones, for 35 in all as the counts below require.
        for (int i = 0; i < 33; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("payName", "충전 " + i);
            c.addProperty("chargeAmount", 100);
            charges.add(c);
        }
        Activity cash = fromMenu(R.string.cash);
        RecyclerView list = cash.findViewById(R.id.act_my_home_cash_recyclerview);
        // The first page holds 30 items, and the pause that follows checks that no second page
        // loads on its own.
        assertTrue(AppRun.until(() -> list.getAdapter().getItemCount() == 30, 5000));
        AppRun.until(() -> false, 300);
        assertEquals(30, list.getAdapter().getItemCount());

        // Scrolling to the last loaded row, position 29, fetches the rest: 35 items, and no last
        // page message yet.
        list.scrollToPosition(29);
        assertTrue(AppRun.until(() -> list.getAdapter().getItemCount() == 35, 5000));
        assertFalse(shown(cash).contains("마지막 페이지입니다."));
        list.scrollToPosition(34);
        // Scrolling to position 34, the end of the full list, finds no further page and shows the
        // last page message, with the count still 35.
        assertTrue(AppRun.until(() -> shown(cash).contains("마지막 페이지입니다."), 5000));
        assertEquals(35, list.getAdapter().getItemCount());
    }

    @Test
    public void exchangeScreenRefusesMissingFieldsAndTooManyMedals() {
        // Built directly with the holder's name and 2,700 medals held, so no menu or user load is
        // needed.
        Activity exchange = Robolectric.buildActivity(MedalExchangeActivity.class,
                MedalExchangeActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), "테스터", 2700L)).setup().get();
        View send = exchange.findViewById(R.id.act_my_home_medal_exchange_btn_exchange);
        // Each click toasts the first missing or invalid input, in this order: amount, at least
        // 500 medals, bank name, account number, then the ID copy.
        AppRun.click(send);
        assertEquals("환전 금액을 입력하세요.", ShadowToast.getTextOfLatestToast());
        fill(exchange, 400, "", "");
        AppRun.click(send);
        assertEquals("메달은 500개 이상부터 환전이 가능합니다.", ShadowToast.getTextOfLatestToast());
        fill(exchange, 777, "", "");
        // 777 medals show 45,100 won.
        assertEquals("45,100원", text(exchange, R.id.act_my_home_medal_exchange_tv_amount_received));
        AppRun.click(send);
        assertEquals("은행명을 입력하세요.", ShadowToast.getTextOfLatestToast());
        fill(exchange, 777, "국민은행", "");
        AppRun.click(send);
        assertEquals("계좌번호를 입력하세요.", ShadowToast.getTextOfLatestToast());
        fill(exchange, 777, "국민은행", "123");
        AppRun.click(send);
        assertEquals("주민등록 등본 사본을 업로드해주세요.", ShadowToast.getTextOfLatestToast());
        fill(exchange, 2701, "국민은행", "123");
        // 2,701 medals, one more than held, raise the refusal toast as soon as they are typed,
        // with no click, and the amount resets to 0 won.
        assertEquals("본인이 가진 메달보다 더 많은 메달을 환전할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("0원", text(exchange, R.id.act_my_home_medal_exchange_tv_amount_received));

        // A refused permission opens no gallery.
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_registration_card_copy));
        confirmDialog();
        ShadowActivity.PermissionsRequest asked = shadowOf(exchange).getLastRequestedPermission();
        exchange.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denied answers show a toast starting with Permission Canceled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Canceled"));
        shadowOf(exchange).getNextStartedActivityForResult(); // the permission request itself
        assertNull(shadowOf(exchange).getNextStartedActivityForResult());
        // None of these refusals reached the exchange endpoint.
        assertTrue(backend.seen().stream().noneMatch(s -> s.path.equals("/named/v1/medal/exchange")));
    }

    @Test
    public void exchangeOfMoreMedalsThanHeldIsNotSent() throws IOException {
        Activity exchange = Robolectric.buildActivity(MedalExchangeActivity.class,
                MedalExchangeActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), "테스터", 2700L)).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_registration_card_copy));
        pick(exchange, "idcard");
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_back_book_copy));
        pick(exchange, "bankbook");
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_cb_term));
        fill(exchange, 2701, "국민은행", "123-456-789");
        // Clearing earlier toasts makes the assertion below depend on the click's own toast.
        ShadowToast.reset();
        AppRun.click(exchange.findViewById(R.id.act_my_home_medal_exchange_btn_exchange));
        assertEquals("본인이 가진 메달보다 더 많은 메달을 환전할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        // until returns false when its condition never holds within 1 second, which shows no
        // exchange request was sent.
        assertFalse(AppRun.until(() -> backend.seen().stream().anyMatch(s -> s.path.equals("/named/v1/medal/exchange")), 1000));
    }

    /** Opens the home menu row with the given title from MainActivity, once the user is loaded. */
    private Activity fromMenu(int title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // The toolbar subtitle reading the tester's nickname shows the user has loaded.
        assertTrue(AppRun.until(() -> "테스터".contentEquals(String.valueOf(toolbar.getSubtitle())), 5000));
        AppRun.click(AppRun.homeMenuRow(main, main.getString(title)));
        return AppRun.follow(main, 3000);
    }

    private static void fill(Activity exchange, int medals, String bank, String account) {
        ((EditText) exchange.findViewById(R.id.act_my_home_medal_exchange_et_apply)).setText(String.valueOf(medals));
        ((EditText) exchange.findViewById(R.id.act_my_home_medal_exchange_et_back_name)).setText(bank);
        ((EditText) exchange.findViewById(R.id.act_my_home_medal_exchange_et_account_number)).setText(account);
    }

    private static void confirmDialog() {
        // Presses the positive button of the latest dialog, then runs the main looper's pending
        // tasks so the follow-up permission request is made before returning.
        Dialog d = ShadowDialog.getLatestDialog();
        AppRun.click(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery's part: a picked image comes back as a media store URI whose DATA is a file. */
    private static void pick(Activity exchange, String name) throws IOException {
        // The next activity started for a result must be a chooser.
        ShadowActivity.IntentForResult gallery = shadowOf(exchange).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The file is named after the image, so its path ends in name.jpg, the text the screen and
        // the request show.
        File image = new File(exchange.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        ContentProviderController.of(new MediaStoreImages(image)).create("media");
        shadowOf(exchange).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + name)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the TextViews shown on the screen. */
    private static List<String> shown(Activity a) {
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Views that are not VISIBLE are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** The media store as the gallery leaves it: one image whose DATA column is the given file. */
    private static class MediaStoreImages extends ContentProvider {
        private final File image;

        MediaStoreImages(File image) {
            this.image = image;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose _data column holds the file's path, whatever the
            // URI, projection or selection.
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{image.getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
