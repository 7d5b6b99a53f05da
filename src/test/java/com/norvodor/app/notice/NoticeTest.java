/*
 * Robolectric tests of public notices: the paged notice list from the home menu, the view counter
 * that opening a notice raises on the server, and the popup notices shown through
 * EventPopupActivity, which the hub starts at launch. The popups are driven by hand. popupIntent
 * takes the intent MainActivity started for a result, popup builds the popup screen from it and
 * waits until that screen finishes or shows a new dialog, and nextPopupIs waits for a
 * NoticePopupDialog with a given notice id. AreaRun's setup clears the stored stop ids and stop
 * date, so each test starts with no popup held back.
 */
package com.norvodor.app.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.norvodor.app.AppRun;
import com.norvodor.app.EventPopupActivity;
import com.norvodor.app.NoticeActivity;
import com.norvodor.app.NoticeDetailActivity;
import com.norvodor.app.R;
import com.norvodor.app.WebActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.adapter.holder.NoticeViewHolder;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.model.NoticeLinkType;
import com.norvodor.app.widget.NoticePopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices from the home menu and the popup notices the hub shows at launch. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AreaRun {

    /**
     * Reads a notice's view count from the backend without a token; for example, viewCount(11)
     * reaches 1 once its row has been opened a single time.
     */
    private static int viewCount(int id) {
        return json("/named/v1/appNotice/" + id, null).get("viewCount").getAsInt();
    }

    @Test
    public void noticesComeInPagesAndAnOpenedOneCountsAView() {
        Activity notices = open(start(), R.string.notice_title_text);
        assertTrue(notices instanceof NoticeActivity);
        assertEquals("공지사항", ((AppCompatActivity) notices).getSupportActionBar().getTitle()); // not the app's name
        RecyclerView list = notices.findViewById(R.id.recyclerview);
        assertTrue(AppRun.until(() -> list.getAdapter().getItemCount() == 11, 5000)); // 10 and "more"
        assertEquals("운영 정책 안내", text(row(list, 0), R.id.textview_title)); // allowed on top
        assertEquals("정기 점검 안내", text(row(list, 1), R.id.textview_title));

        // Tapping row 1 expands it in place. The list gains a detail row at position 2, a
        // NoticeViewHolder whose WebView receives the notice body, and the server counts the open
        // against notice 11.
        AppRun.click(row(list, 1).itemView);
        assertTrue(AppRun.until(() -> viewCount(11) == 1, 5000));
        WebView content = row(list, 2).itemView.findViewById(R.id.webview);
        assertTrue(row(list, 2) instanceof NoticeViewHolder);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("목요일 새벽 4시부터 6시까지"));

        // Position 11 holds the more button because the list has ten notices, the open detail at 2
        // and "more" after them. The tap loads the next page, and once position 11 holds view type
        // 0, a notice row, the "more" row is gone.
        AppRun.click(row(list, 11).itemView.findViewById(R.id.button_more));
        assertTrue(AppRun.until(() -> list.getAdapter().getItemViewType(11) == 0, 5000));
        assertEquals(12, list.getAdapter().getItemCount()); // 11 notices and the open one, no "more"
        assertEquals("0.82.7 업데이트", text(row(list, 11), R.id.textview_title));
    }

    /** The launch popup's intent, as the hub starts it. */
    private static Intent popupIntent() {
        // Starting the hub records the popup screen it launched for a result; the tests build that
        // screen themselves from the recorded intent.
        Intent popup = shadowOf(start()).getNextStartedActivityForResult().intent;
        assertEquals(EventPopupActivity.class.getName(), popup.getComponent().getClassName());
        return popup;
    }

    /** Whether the popup of that notice comes up next. */
    private static boolean nextPopupIs(long id) {
        return AppRun.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((NoticePopupDialog) ShadowDialog.getLatestDialog()).getNoticeId() == id, 5000);
    }

    /** Starts the popup screen; it ends at once or shows a popup. */
    private static Activity popup(Intent intent) {
        // The dialog shown before is kept so that a newly shown one can be told apart. The wait's
        // outcome is not asserted because either ending is valid and the callers check which one
        // happened.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity popup = Robolectric.buildActivity(EventPopupActivity.class, intent).setup().get();
        AppRun.until(() -> popup.isFinishing() || ShadowDialog.getLatestDialog() != before, 5000);
        return popup;
    }

    @Test
    public void launchShowsThePopupNoticeWhichOpensIt() {
        Activity popup = popup(popupIntent());
        NoticePopupDialog dialog = (NoticePopupDialog) ShadowDialog.getLatestDialog();
        assertEquals(11, dialog.getNoticeId());
        // Notice 11 is the first popup, and its positive button opens the notice's detail screen;
        // the launch's second popup, notice 10, still follows afterwards.
        AppRun.click(dialog.findViewById(R.id.dialog_button_positive));

        Activity detail = AppRun.follow(popup, 5000);
        assertTrue(detail instanceof NoticeDetailActivity);
        assertEquals("공지사항", ((AppCompatActivity) detail).getSupportActionBar().getTitle());
        assertTrue(AppRun.until(() -> text(detail, R.id.textview_title).equals("정기 점검 안내"), 5000));
        WebView content = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("목요일 새벽 4시부터 6시까지"));
        assertTrue(nextPopupIs(10)); // the launch's other popup
    }

    @Test
    public void aPopupsLinkOpensItsScreenOrPageInTheHub() {
        logIn(TESTER);
        MainActivity main = start();
        // The launch intent is kept so the popup's result can later be handed back to the hub as a
        // result for that same request.
        ShadowActivity.IntentForResult launched = shadowOf(main).getNextStartedActivityForResult();
        Activity popup = popup(launched.intent);
        // The negative button on notice 11 moves on to notice 10, whose positive button returns
        // its link as the popup's result and finishes the popup screen.
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative));
        assertTrue(nextPopupIs(10));
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive));
        assertTrue(popup.isFinishing());

        // The attendance event's link: the hub opens the check-in page.
        shadowOf(main).receiveResult(launched.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // Passing back the popup's own result code and data makes the hub start WebActivity with
        // the attendance address as its URL extra.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(AppConfig.getAttendanceUri().toString(), web.getStringExtra("URL"));

        // A game's link selects its page.
        shadowOf(main).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("INTENT_EVENT_RESULT_LINK", NoticeLinkType.GAME_LADDER));
        // A second result is handed in directly with the ladder game link, and the hub answers by
        // moving its pager to page 1 instead of starting a screen.
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
    }

    @Test
    public void notTodayKeepsThePopupAwayUntilTheNextDay() {
        Intent intent = popupIntent();
        Activity first = popup(intent);
        // The negative button on both popups stores ids 11 and 10 in the stop set. While the stop
        // date is today, the popup screen then finishes at once.
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative));
        assertTrue(nextPopupIs(10));
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative));
        assertTrue(first.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList("11", "10")), AppSettings.getNoticePopupStopIds());

        assertTrue(popup(intent).isFinishing()); // the same day: no popup
        // An older stop date means the stop set no longer applies, so the popup screen shows
        // notice 11 again.
        AppSettings.setNoticePopupStopDate("20000101");
        assertFalse(popup(intent).isFinishing());
        assertEquals(11, ((NoticePopupDialog) ShadowDialog.getLatestDialog()).getNoticeId());
    }
}
