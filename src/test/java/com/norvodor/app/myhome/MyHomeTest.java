/*
 * Robolectric tests of the my info screen against a BackendStandIn backend, logged in as the
 * tester before each test. The static helpers are shared with ItemsTest: openFromMenu walks from
 * the splash screen to a home menu entry, and text, shownDialog, dialogSays and confirm read views
 * and work dialogs. Each of them polls with AppRun.until and not with fixed sleeps. The tests
 * change the profile image, nickname, background and today's word through the UI, then check both
 * the screen and the account fields the backend keeps.
 */
package com.norvodor.app.myhome;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.ItemChangeActivity;
import com.norvodor.app.R;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.widget.HelperTextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My info: profile and background images, nickname and today's word, as the home menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class MyHomeTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final BackendStandIn.Account tester = backend.account("u1001");

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppRun.loggedInToday("seed-token-tester");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** The app started from Splash, with the home menu row of the title tapped. */
    static Activity openFromMenu(int title) {
        // Splash moves on to the main screen by itself; the longer 8 s wait leaves room for that
        // start-up.
        Activity main = AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
        // The menu is tapped only once the current user has been loaded, because its rows depend
        // on that user.
        AppRun.until(() -> AppState.currentUser != null, 5000);
        AppRun.click(AppRun.homeMenuRow(main, main.getString(title)));
        // Returns the screen the tapped row opens, which the callers then check for its type.
        return AppRun.follow(main, 5000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Dialog shownDialog() {
        // Returns the latest dialog even if the 5 s wait ran out, so it can be null or a dialog
        // that is not showing.
        AppRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** Whether a dialog with this message comes up. */
    static boolean dialogSays(String message) {
        return AppRun.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing dialog counts, and its standard message view is read; a dialog
            // without that view never matches.
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        }, 5000);
    }

    static void confirm() {
        // The cast means this works only for support AlertDialogs; it clicks the positive button.
        AppRun.click(((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static Activity myInfo() {
        Activity info = openFromMenu(R.string.my_info);
        // The nickname text is filled only after the user loads, so callers get a screen whose
        // data is in place.
        AppRun.until(() -> !text(info, R.id.act_my_home_tv_nick).isEmpty(), 5000);
        return info;
    }

    @Test
    public void profileImagePickedInTheGalleryIsUploadedAndShown() {
        Activity info = myInfo();
        assertEquals("테스터", text(info, R.id.act_my_home_tv_nick));

        AppRun.click(info.findViewById(R.id.act_my_home_iv_profile));
        AppRun.click(shownDialog().findViewById(R.id.view_profile_change_bottom_sheet_btn_change));

        // The gallery's part: it hands back a content Uri of the picked image.
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering bytes for the Uri lets the app open and upload it through its
        // ContentResolver.
        shadowOf(info.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("jpeg".getBytes(StandardCharsets.UTF_8)));
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Uploaded, applied with the profile item, and the picture loaded from the stand-in.
        assertTrue(AppRun.until(() -> tester.profileImagePath != null, 5000));
        // The thumbnail path is the stored path with its /data/ prefix dropped:
        // "/data/profile/u1001/1.jpg" becomes
        // "/thumbnail/normal/resize/300x300/profile/u1001/1.jpg".
        String shown = "/thumbnail/normal/resize/300x300/" + tester.profileImagePath.substring("/data/".length());
        // Seeing a request for that path shows that the new picture was loaded from the backend.
        assertTrue(AppRun.until(() -> backend.seen().stream().anyMatch(s -> s.path.equals(shown)), 5000));
    }

    @Test
    public void nicknameChangedWithAnItemShowsOnMyInfo() {
        Activity info = myInfo();
        AppRun.click(info.findViewById(R.id.act_my_home_tv_nick));
        Activity change = AppRun.follow(info, 5000);
        assertTrue(change instanceof ItemChangeActivity);
        ((EditText) change.findViewById(R.id.act_my_home_change_et_string)).setText("새이름");
        AppRun.click(change.findViewById(R.id.act_my_home_change_btn_ok));
        assertTrue(AppRun.until(change::isFinishing, 5000));

        // The editor's result goes back to my info, which reloads the user.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent,
                shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertTrue(AppRun.until(() -> text(info, R.id.act_my_home_tv_nick).equals("새이름"), 5000));
        assertEquals("새이름", tester.nick);
    }

    @Test
    public void nicknameEditorRefusesEmptyOddAndTakenNames() throws Exception {
        // The number of the tester's INIT_NICK item is looked up first, because the editor is
        // opened for a specific item.
        long no = NMApplication.getInstance().getRestClient().getMyItemCodeCheck("INIT_NICK").execute().body().get(0).getNo();
        Activity change = Robolectric.buildActivity(ItemChangeActivity.class,
                ItemChangeActivity.Companion.createIntent(NMApplication.getInstance(), no, "INIT_NICK", "닉네임", "")).setup().get();
        EditText field = change.findViewById(R.id.act_my_home_change_et_string);

        AppRun.click(change.findViewById(R.id.act_my_home_change_btn_ok));
        // Submitting an empty field only shows a toast.
        assertEquals(change.getString(R.string.nick_name_input_msg), ShadowToast.getTextOfLatestToast());

        field.setText("이름!");
        // A special character is flagged in the input layout as soon as the text changes, without
        // submitting.
        assertEquals(change.getString(R.string.msg_nick_special_characters),
                ((HelperTextInputLayout) change.findViewById(R.id.act_my_home_change_input_layout)).getError().toString());

        field.setText("친구");
        AppRun.click(change.findViewById(R.id.act_my_home_change_btn_ok));
        // A taken name is refused by the server with an alert, the editor stays open and the
        // stored nickname is unchanged.
        assertTrue(dialogSays("이미 사용 중인 닉네임입니다."));
        assertFalse(change.isFinishing());
        assertEquals("테스터", tester.nick);
    }

    @Test
    public void withoutItemsMyInfoExplainsOrOffersOnlyDelete() {
        // This second account has a background and a today's word but no items.
        BackendStandIn.Account friend = backend.account("u1002");
        friend.backgroundImagePath = "/data/background/u1002/1.jpg";
        friend.todayWord = "안녕";
        // Overrides the token set in startBackend, so the screens load this account.
        AppSettings.setAuthToken("seed-token-friend");
        Activity info = myInfo();

        // No profile item and no picture: an alert tells an item is needed.
        AppRun.click(info.findViewById(R.id.act_my_home_iv_profile));
        // With no profile item and no picture, tapping the profile shows only an alert.
        assertTrue(dialogSays(info.getString(R.string.profile_change_no_item_msg)));
        shownDialog().dismiss();

        // A background but no item: the sheet offers only delete, which asks first.
        AppRun.click(info.findViewById(R.id.imageview_background_change));
        Dialog sheet = shownDialog();
        // The change button is hidden, so only delete is offered.
        assertEquals(View.GONE, sheet.findViewById(R.id.view_profile_change_bottom_sheet_btn_change).getVisibility());
        AppRun.click(sheet.findViewById(R.id.view_profile_change_bottom_sheet_btn_delete));
        confirm();
        assertTrue(AppRun.until(() -> friend.backgroundImagePath == null, 5000));

        // Today's word without an item: delete only, after a confirmation.
        AppRun.click(info.findViewById(R.id.act_my_home_info_rl_today_msg));
        sheet = shownDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.view_today_word_change_bottom_sheet_btn_change).getVisibility());
        AppRun.click(sheet.findViewById(R.id.view_today_word_change_bottom_sheet_btn_delete));
        confirm();
        assertTrue(AppRun.until(() -> text(info, R.id.act_my_home_info_tv_today_word).equals(info.getString(R.string.today_words_empty)), 5000));
        // Deleting today's word leaves an empty string on the server, while the profile path stays
        // null throughout.
        assertEquals("", friend.todayWord);
        assertNull(friend.profileImagePath);
    }
}
