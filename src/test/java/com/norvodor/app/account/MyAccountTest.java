/*
 * Exercises the My info screen of a logged-in user: phone identity verification, setting the
 * second password after a phone check, and changing the password along with its refusals.
 * openMyInfo stores a seed token and waits until the progress indicator is gone and the nick is
 * filled, so every row reflects the backend's account. Certification runs in a CertifyActivity
 * whose web page is simulated by calling its JavaScript bridge with a DI value. Results move
 * between activities only through returnResult, so each test passes every finished child's result
 * to its parent in order. Outcomes are checked both on screen and in the backend's account
 * records.
 */
package com.norvodor.app.account;

import android.app.Activity;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.CertifyActivity;
import com.norvodor.app.MyHomeInfoActivity;
import com.norvodor.app.PasswordChangeActivity;
import com.norvodor.app.R;
import com.norvodor.app.SecondPasswordChangeActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.manager.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

import static com.norvodor.app.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From My info: identity check by phone, the second password, changing the password. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    private final BackendStandIn backend = new BackendStandIn();
    /**
     * Set by openMyInfo, which each test must call first because the helpers below read from this
     * field.
     */
    private MyHomeInfoActivity info;

    @Before
    public void start() throws Exception {
        backend.start();
        freshInstall();
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    private void openMyInfo(String token) {
        AppSettings.setAuthToken(token);
        info = Robolectric.buildActivity(MyHomeInfoActivity.class,
                MyHomeInfoActivity.Companion.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // A non-empty nick shows the account has loaded; reading rows earlier could see them
        // before the data arrives.
        assertTrue(until(() -> !info.isProgressShowing() && ((TextView) info.findViewById(R.id.act_my_home_tv_nick)).length() > 0));
    }

    private String row(int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private String phoneRow() {
        return row(R.id.act_my_home_info_tv_phone);
    }

    private String changedToday() {
        // LocalDate.toString gives yyyy-MM-dd, and the changed string is appended, matching how a
        // row changed today is shown.
        return java.time.LocalDate.now() + info.getString(R.string.changed);
    }

    /** The phone page of a CertifyActivity the given screen opened answers with this DI. */
    private Activity certifyByPhone(Activity from, String di) throws Exception {
        Activity certify = AppRun.follow(from, 5000);
        // The certify page must have loaded AppConfig's mobile certification URL before the bridge
        // is called.
        assertEquals(AppConfig.getCertifyMobileUrl(), shadowOf((android.webkit.WebView) certify.findViewById(R.id.act_certify_web_view)).getLastLoadedUrl());
        // responseCertify on the certify_script bridge is the page's callback carrying the DI that
        // identifies the person.
        callBridge(certify, R.id.act_certify_web_view, "certify_script", "responseCertify", di);
        return certify;
    }

    private PasswordChangeActivity changePassword(String now, String password, String confirm) {
        click(info, R.id.act_my_home_info_rl_password);
        PasswordChangeActivity change = (PasswordChangeActivity) AppRun.follow(info, 5000);
        type(change, R.id.act_my_home_change_password_et_use_password, now);
        type(change, R.id.act_my_home_change_password_et_new_password, password);
        type(change, R.id.act_my_home_change_password_et_new_password_confirm, confirm);
        // Returns without waiting, so callers can check a toast, a dialog or finishing themselves.
        click(change, R.id.act_my_home_change_password_btn_ok);
        return change;
    }

    @Test
    public void verifyIdentityByPhone() throws Exception {
        openMyInfo("seed-token-tester");
        // An uncertified account shows the not-certified message in the phone row.
        assertEquals(info.getString(R.string.not_certified_msg), phoneRow());
        click(info, R.id.act_my_home_info_rl_phone);
        Activity certify = certifyByPhone(info, "DI-TESTER-0001");
        assertTrue(until(certify::isFinishing));
        // The toast appears as the certify screen finishes, before its result reaches info.
        assertEquals(info.getString(R.string.certify_complete), ShadowToast.getTextOfLatestToast());
        returnResult(info, certify);
        // Once the result arrives, the row shows the verified name and gender from the backend.
        assertTrue(until(() -> phoneRow().equals("김테스트/남")));
        assertTrue(backend.account("u1001").certifiedPhone);
    }

    @Test
    public void identityOfAnotherAccountIsRefused() throws Exception {
        openMyInfo("seed-token-friend");
        click(info, R.id.act_my_home_info_rl_phone);
        // This DI was verified for the tester account, so the backend refuses it for the friend
        // account, u1002.
        Activity certify = certifyByPhone(info, "DI-TESTER-0001");
        assertTrue(until(() -> "다른 계정에서 이미 인증한 정보입니다.".equals(dialogMessage())));
        // The refusal keeps the certify screen open and leaves the friend uncertified.
        assertFalse(certify.isFinishing());
        assertFalse(backend.account("u1002").certifiedPhone);
    }

    @Test
    public void setTheSecondPasswordAfterAPhoneCheck() throws Exception {
        openMyInfo("seed-token-tester");
        assertEquals("2024-02-10" + info.getString(R.string.changed), row(R.id.act_my_home_info_tv_second_password));
        click(info, R.id.act_my_home_info_rl_second_password);
        Activity hub = AppRun.follow(info, 5000);
        // The hub offers several check methods; the phone button leads to CertifyActivity.
        click(hub, R.id.act_my_home_second_pw_setting_btn_phone);
        Activity certify = certifyByPhone(hub, "DI-TESTER-0001");
        assertTrue(until(certify::isFinishing));
        returnResult(hub, certify);

        // Once the verified result reaches the hub, the hub opens SecondPasswordChangeActivity.
        SecondPasswordChangeActivity change = (SecondPasswordChangeActivity) AppRun.follow(hub, 5000);
        type(change, R.id.act_my_home_second_pw_change_et_second_password, "8642");
        type(change, R.id.act_my_home_second_pw_change_et_second_password_confirm, "8642");
        click(change, R.id.act_my_home_second_pw_change_btn_ok);
        assertTrue(until(change::isFinishing));
        assertEquals(change.getString(R.string.second_password_reset_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("8642", backend.account("u1001").secondPassword);
        // Passing the change screen's result to the hub makes the hub finish. The hub's result
        // then updates info's second-password row.
        returnResult(hub, change);
        assertTrue(hub.isFinishing());
        returnResult(info, hub);
        assertTrue(until(() -> row(R.id.act_my_home_info_tv_second_password).equals(changedToday())));
    }

    @Test
    public void changeThePassword() {
        openMyInfo("seed-token-tester");
        assertEquals("2024-02-10" + info.getString(R.string.changed), row(R.id.act_my_home_info_tv_password));
        // The current password is the seeded one, and the new password and its confirmation match.
        PasswordChangeActivity change = changePassword("test1234!", "changed7!", "changed7!");
        assertTrue(until(change::isFinishing));
        assertEquals(change.getString(R.string.change_password_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("changed7!", backend.account("u1001").password);
        returnResult(info, change);
        assertTrue(until(() -> row(R.id.act_my_home_info_tv_password).equals(changedToday())));
    }

    @Test
    public void passwordChangeRefusesEmptyUnmatchedWeakAndAWrongCurrentPassword() {
        openMyInfo("seed-token-tester");
        // The first three attempts are refused with toasts built from the app's own strings. Only
        // the wrong current password gets the server's message, shown in a dialog.
        changePassword("", "changed7!", "changed7!");
        assertEquals(info.getString(R.string.msg_password_empty), ShadowToast.getTextOfLatestToast());
        changePassword("test1234!", "changed7!", "changed8!");
        assertEquals(info.getString(R.string.msg_new_password_confirm_fail), ShadowToast.getTextOfLatestToast());
        // A password with letters only fails the validity check.
        changePassword("test1234!", "changed", "changed");
        assertEquals(info.getString(R.string.signup_toast_password_valid), ShadowToast.getTextOfLatestToast());
        PasswordChangeActivity change = changePassword("wrong000!", "changed7!", "changed7!");
        assertTrue(until(() -> "현재 비밀번호가 일치하지 않습니다.".equals(dialogMessage())));
        assertFalse(change.isFinishing());
        // The stored password is unchanged after all four refusals.
        assertEquals("test1234!", backend.account("u1001").password);
    }
}
