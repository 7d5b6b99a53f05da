/*
 * Robolectric tests of 1:1 inquiries: writing one with text and two gallery images, when the send
 * button is enabled, the confirmation on leaving a draft, the user's inquiry list with its answer
 * and deletion, and the refusals for another user's inquiry or a missing one. Gallery picks are
 * answered by inserting rows into Robolectric's media store, writing each row's file and returning
 * the row's URI as the picker result. Outcomes are checked on the backend through MY_POSTS, read
 * without a token.
 */
package com.norvodor.app.notice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvodor.app.AppRun;
import com.norvodor.app.QnaDetailActivity;
import com.norvodor.app.QnaListActivity;
import com.norvodor.app.QnaWriteActivity;
import com.norvodor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 1:1 inquiries: written from the home menu with gallery images, listed and answered. */
@RunWith(RobolectricTestRunner.class)
public class QnaTest extends AreaRun {
    /**
     * The first page of user u1001's qna posts. The seeded list holds one post, so a count of 0
     * after a delete and 1 after a refused delete tell the two outcomes apart.
     */
    private static final String MY_POSTS = "/named/v1/boards/qna/posts?userId=u1001&pageNo=1&pageSize=20";

    /**
     * The toolbar menu fills only after the screen has started, so this waits for at least one
     * item. The wait's result is ignored, and an empty menu is returned if none arrives.
     */
    private static Menu menu(Activity write) {
        AppRun.until(() -> ((Toolbar) write.findViewById(R.id.tool_bar)).getMenu().size() > 0, 2000);
        return ((Toolbar) write.findViewById(R.id.tool_bar)).getMenu();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void inquiryWithTwoGalleryImagesIsPostedOnceBothAreUploaded() throws Exception {
        logIn(TESTER);
        Activity write = open(start(), R.string.qna_write);
        assertTrue(write instanceof QnaWriteActivity);
        ((EditText) write.findViewById(R.id.act_qna_write_et_title)).setText("결제 내역 문의");
        RecyclerView blocks = write.findViewById(R.id.act_qna_write_recycler_view);
        ((EditText) row(blocks, 0).itemView.findViewById(R.id.item_qna_write_et_content)).setText("캐시가 두 번 빠졌어요.");

        shadowOf(write.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (String name : new String[]{"receipt_one", "receipt_two"}) {
            AppRun.click(write.findViewById(R.id.act_qna_write_btn_img_gallery));
            // Each press must start a chooser for a result, and the test answers it through the
            // recorded intent.
            ShadowActivity.IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
            // The gallery answers with an image of the media store.
            ContentValues photo = new ContentValues();
            photo.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
            photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserting the row yields a content URI, and querying that URI's DATA column gives
            // the file path recorded for the row, which must exist with contents.
            Uri media = write.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
            try (Cursor row = write.getContentResolver().query(media, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                // The file's bytes are the picture's name, so each uploaded attachment can later
                // be matched by content; for example, receipt_one's file holds the 11 bytes
                // "receipt_one".
                Path file = Paths.get(row.getString(0));
                Files.createDirectories(file.getParent());
                Files.write(file, name.getBytes(UTF_8));
                // The first picture's upload is answered a second after the other one has arrived.
                if (backend.lateAttachment == null) backend.lateAttachment = file.getFileName().toString();
            }
            // Returning the media URI as the result's data adds an image block to the write list.
            shadowOf(write).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));
        }
        assertEquals(4, blocks.getAdapter().getItemCount()); // text, two images, and a new text block
        // Laying the list out again gives the trailing text block at position 3 a view holder, so
        // all four blocks have views when the send runs.
        row(blocks, 3);

        // Sending goes through the toolbar item. With the first upload answered late, finishing
        // can take a while, hence the ten-second wait for the screen to end.
        menu(write).performIdentifierAction(R.id.menu_item_write_btn, 0);
        assertTrue(AppRun.until(write::isFinishing, 10000));
        assertEquals("문의가 등록되었습니다.", ShadowToast.getTextOfLatestToast());
        JsonObject post = json(MY_POSTS, null).getAsJsonArray("postList").get(0).getAsJsonObject();
        assertEquals("결제 내역 문의", post.get("title").getAsString());
        // origin is the server address from the norvodor.server system property, and the image
        // tags in the posted HTML must start with it.
        String content = post.get("content").getAsString(), origin = System.getProperty("norvodor.server");
        assertTrue(content, content.contains("<p>캐시가 두 번 빠졌어요.</p><img src='" + origin + "/data/attachments/"));
        // Both pictures are attachments, in the pictures' order.
        Matcher image = Pattern.compile("<img src='" + origin + "(/data/attachments/\\d+\\.jpg)'").matcher(content);
        // Each match captures an attachment path, and fetching that path returns the file's bytes.
        // They must read receipt_one and then receipt_two, so the delayed first upload still comes
        // first in the content.
        for (String name : new String[]{"receipt_one", "receipt_two"}) {
            assertTrue(content, image.find());
            assertEquals(name, fetch(image.group(1), null));
        }
        // No local content URI may appear in the posted HTML.
        assertFalse(content, content.contains("content://"));
    }

    @Test
    public void sendWaitsForATitleAndLeavingADraftAsksFirst() {
        logIn(TESTER);
        Activity write = open(start(), R.string.qna_write);
        // The send item starts disabled and is enabled as soon as the title has text, before any
        // body is typed.
        assertFalse(menu(write).findItem(R.id.menu_item_write_btn).isEnabled());
        ((EditText) write.findViewById(R.id.act_qna_write_et_title)).setText("문의");
        assertTrue(menu(write).findItem(R.id.menu_item_write_btn).isEnabled());

        RecyclerView blocks = write.findViewById(R.id.act_qna_write_recycler_view);
        ((EditText) row(blocks, 0).itemView.findViewById(R.id.item_qna_write_et_content)).setText("내용");
        // With a draft present, back does not finish the screen but shows a confirm dialog, and
        // that dialog's positive button ends the screen.
        write.onBackPressed();
        assertFalse(write.isFinishing());
        assertEquals("작성을 그만두시겠습니까?", dialogMessage());
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.until(write::isFinishing, 2000));
    }

    @Test
    public void myInquiriesOpenTheAnswerAndTheAskerDeletesOne() {
        logIn(TESTER);
        Activity list = open(start(), R.string.qna_list);
        assertTrue(list instanceof QnaListActivity);
        RecyclerView rows = list.findViewById(R.id.act_qna_list_recyclerview);
        // One post is expected, and its row shows its single comment as [1].
        assertTrue(AppRun.until(() -> rows.getAdapter().getItemCount() == 1, 5000));
        assertEquals("선물한 아이템이 보이지 않아요", text(row(rows, 0), R.id.item_board_tv_title));
        assertEquals("[1]", text(row(rows, 0), R.id.item_board_tv_commentCount));

        AppRun.click(row(rows, 0).itemView);
        Activity detail = AppRun.follow(list, 5000);
        assertTrue(detail instanceof QnaDetailActivity);
        RecyclerView items = detail.findViewById(R.id.act_qna_detail_recyclerview);
        assertTrue(AppRun.until(() -> items.getAdapter().getItemCount() == 3, 5000)); // post, header, answer
        // Row 2 is the answer, identified by the operator nickname.
        assertEquals("운영자", text(row(items, 2), R.id.item_qna_comment_tv_nickname));
        assertEquals("확인 결과 정상 지급되었습니다. 보관함을 확인해 주세요.", text(row(items, 2), R.id.item_qna_comment_tv_content));

        // Deleting as the author: after the confirmation the detail screen finishes, and the
        // server list for u1001 is empty.
        AppRun.click(detail.findViewById(R.id.act_qna_detail_btn_delete));
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.until(detail::isFinishing, 5000));
        assertEquals(0, json(MY_POSTS, null).getAsJsonArray("postList").size());
    }

    @Test
    public void anotherUsersInquiryIsNotDeletedAndAMissingOneIsReported() {
        // The test logs in as FRIEND, who did not write post 501, and builds the detail screen
        // directly with the ID extra.
        logIn(FRIEND);
        Activity detail = Robolectric.buildActivity(QnaDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QnaDetailActivity.class).putExtra("ID", 501L)).setup().get();
        AppRun.until(() -> ((RecyclerView) detail.findViewById(R.id.act_qna_detail_recyclerview)).getAdapter().getItemCount() == 3, 5000);
        AppRun.click(detail.findViewById(R.id.act_qna_detail_btn_delete));
        AppRun.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The confirm dialog is kept so the wait can spot the next dialog, which carries the
        // server's refusal; the screen stays open and the post remains.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != confirm, 5000));
        assertEquals("본인이 쓴 글만 삭제할 수 있습니다.", dialogMessage());
        assertFalse(detail.isFinishing());
        assertEquals(1, json(MY_POSTS, null).getAsJsonArray("postList").size());

        // ID 999 has no post, so a dialog reports it and the list stays empty.
        Activity missing = Robolectric.buildActivity(QnaDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QnaDetailActivity.class).putExtra("ID", 999L)).setup().get();
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && dialogMessage().equals("게시물을 찾을 수 없습니다."), 5000));
        assertEquals(0, ((RecyclerView) missing.findViewById(R.id.act_qna_detail_recyclerview)).getAdapter().getItemCount());
    }
}
