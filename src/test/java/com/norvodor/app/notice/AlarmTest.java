/*
 * Robolectric tests of the notification box that opens from the hub's home menu. Each test runs
 * against the backend that AreaRun starts and stores the TESTER login first. One test reads the
 * read labels of the two seeded notifications, taps the unread answer notice and follows it to the
 * inquiry detail, then checks that both the server's confirm flag and the row's label have
 * changed. The other deletes all notifications and checks the empty view and the empty server
 * list, then clears the login and expects the token error dialog.
 */
package com.norvodor.app.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.norvodor.app.AlramActivity;
import com.norvodor.app.AppRun;
import com.norvodor.app.QnaDetailActivity;
import com.norvodor.app.R;
import com.norvodor.app.manager.prefs.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The notification box from the home menu: read, open what it tells of, delete all. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends AreaRun {

    /**
     * Reads the first page of the tester's notifications (page size 20) straight from the backend,
     * so the assertions check what the server kept and not only what the screen shows.
     */
    private static JsonArray alarms() {
        return json("/named/v1/notifications?pageNo=1&pageSize=20", TESTER).getAsJsonArray("list");
    }

    @Test
    public void anAnswerAlarmIsMarkedReadAndOpensTheInquiry() {
        logIn(TESTER);
        Activity box = open(start(), R.string.alram_title);
        assertTrue(box instanceof AlramActivity);
        RecyclerView list = box.findViewById(R.id.act_alram_recyclerview);
        // The seeded data yields exactly two rows: row 0 is the answer notice, still unread, and
        // row 1 is one that is already confirmed.
        assertTrue(AppRun.until(() -> list.getAdapter().getItemCount() == 2, 5000));
        RecyclerView.ViewHolder answer = row(list, 0);
        assertEquals("1:1 문의에 답변이 등록되었습니다.", text(answer, R.id.alram_item_content));
        assertEquals("읽지않음", text(answer, R.id.alram_item_read));
        assertEquals("확인완료", text(row(list, 1), R.id.alram_item_read));

        AppRun.click(answer.itemView);
        Activity detail = AppRun.follow(box, 5000);
        assertTrue(detail instanceof QnaDetailActivity);
        // Opening the notice must mark it read on the server, so the confirm flag of the first
        // list entry turns true, and the row bound before the tap shows its new label.
        assertTrue(AppRun.until(() -> alarms().get(0).getAsJsonObject().get("confirm").getAsBoolean(), 5000));
        assertEquals("확인완료", text(answer, R.id.alram_item_read));
        assertTrue(AppRun.until(() -> text(detail, R.id.act_qna_detail_tv_title).equals("선물한 아이템이 보이지 않아요"), 5000));
    }

    @Test
    public void deletingAllEmptiesTheBoxAndAGuestIsAskedToLogIn() {
        logIn(TESTER);
        Activity box = open(start(), R.string.alram_title);
        RecyclerView list = box.findViewById(R.id.act_alram_recyclerview);
        assertTrue(AppRun.until(() -> list.getAdapter().getItemCount() == 2, 5000));
        AppRun.click(box.findViewById(R.id.act_alram_btn_delete_all));
        // The delete-all button asks first, and the positive button of the latest dialog confirms
        // the deletion.
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.until(() -> box.findViewById(R.id.act_alram_tv_empty).getVisibility() == View.VISIBLE, 5000));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, alarms().size());

        // With the token cleared, the same menu entry no longer shows the box; it shows a dialog
        // whose message equals the app's token error string.
        AppSettings.clearAuth();
        open(start(), R.string.alram_title);
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog().isShowing() && box.getString(R.string.token_error_msg).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 5000));
    }
}
