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
import com.norvodor.app.adapter.holder.NoticeViewHolder;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.widget.NoticePopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices from the home menu (J30) and the popup notices the hub shows at launch (J31). */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AreaRun {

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

        row(list, 1).itemView.performClick();
        assertTrue(AppRun.until(() -> viewCount(11) == 1, 5000));
        WebView content = row(list, 2).itemView.findViewById(R.id.webview);
        assertTrue(row(list, 2) instanceof NoticeViewHolder);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("목요일 새벽 4시부터 6시까지"));

        row(list, 11).itemView.findViewById(R.id.button_more).performClick();
        assertTrue(AppRun.until(() -> list.getAdapter().getItemViewType(11) == 0, 5000));
        assertEquals(12, list.getAdapter().getItemCount()); // 11 notices and the open one, no "more"
        assertEquals("0.82.7 업데이트", text(row(list, 11), R.id.textview_title));
    }

    /** The launch popup's intent, as the hub starts it. */
    private static Intent popupIntent() {
        Intent popup = shadowOf(start()).getNextStartedActivityForResult().intent;
        assertEquals(EventPopupActivity.class.getName(), popup.getComponent().getClassName());
        return popup;
    }

    /** Starts the popup screen; it ends at once or shows a popup. */
    private static Activity popup(Intent intent) {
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
        dialog.findViewById(R.id.dialog_button_positive).performClick();

        Activity detail = AppRun.follow(popup, 5000);
        assertTrue(detail instanceof NoticeDetailActivity);
        assertEquals("공지사항", ((AppCompatActivity) detail).getSupportActionBar().getTitle());
        assertTrue(AppRun.until(() -> text(detail, R.id.textview_title).equals("정기 점검 안내"), 5000));
        WebView content = detail.findViewById(R.id.webview);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("목요일 새벽 4시부터 6시까지"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void notTodayKeepsThePopupAwayUntilTheNextDay() {
        Intent intent = popupIntent();
        Activity first = popup(intent);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative).performClick();
        assertTrue(first.isFinishing());
        assertEquals(Collections.singleton("11"), AppSettings.getNoticePopupStopIds());

        assertTrue(popup(intent).isFinishing()); // the same day: no popup
        AppSettings.setNoticePopupStopDate("20000101");
        assertFalse(popup(intent).isFinishing());
        assertEquals(11, ((NoticePopupDialog) ShadowDialog.getLatestDialog()).getNoticeId());
    }
}
