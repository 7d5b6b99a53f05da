/*
 * Exercises account recovery from a freshly built LoginActivity. It covers finding the e-mail by a
 * phone check and resetting a forgotten password once the owner is proven, by an e-mailed code or
 * through CertifyActivity. Both flows use SecondPasswordSettingActivity as a verification hub that
 * either starts CertifyActivity or shows a code dialog. Results are passed up the chain by hand
 * with returnResult, child before parent. The reset tests show the server matching the verified DI
 * against the account and the screen reopening the verification step when they differ.
 */
package com.norvodor.app.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.norvodor.app.AppRun;
import com.norvodor.app.CertifyActivity;
import com.norvodor.app.LoginActivity;
import com.norvodor.app.PasswordResetActivity;
import com.norvodor.app.R;
import com.norvodor.app.SecondPasswordSettingActivity;
import com.norvodor.app.application.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

import static com.norvodor.app.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the account's e-mail and resetting a forgotten password from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private final BackendStandIn backend = new BackendStandIn();
    private LoginActivity login;

    @Before
    public void start() throws Exception {
        backend.start();
        freshInstall();
        login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    /** From the verification hub: the identity page of the given button answers with this DI. */
    private void certify(Activity hub, int button, String di) throws Exception {
        // Clicks the chosen method on the hub, answers the certify page with the DI and returns
        // the result to the hub; the caller still returns the hub's result to its own parent.
        click(hub, button);
        Activity certify = AppRun.follow(hub, 5000);
        assertTrue(certify instanceof CertifyActivity);
        callBridge(certify, R.id.act_certify_web_view, "certify_script", "responseCertify", di);
        returnResult(hub, certify);
    }

    private PasswordResetActivity openReset(String email) {
        click(login, R.id.login_password_reset_button);
        PasswordResetActivity reset = (PasswordResetActivity) AppRun.follow(login, 5000);
        // Only the e-mail is typed here; resetTo fills the password fields.
        type(reset, R.id.email_id_edit_text, email);
        return reset;
    }

    private void resetTo(PasswordResetActivity reset, String password) {
        type(reset, R.id.password_edit_text, password);
        type(reset, R.id.password_confirm_edit_text, password);
        // The same value goes into both fields, so the confirm check always passes and only
        // verification decides the outcome.
        click(reset, R.id.resetButton);
    }

    @Test
    public void findTheEmailByPhone() throws Exception {
        click(login, R.id.login_email_search_button);
        Activity hub = AppRun.follow(login, 5000);
        // The e-mail search reuses the second-password hub activity.
        assertTrue(hub instanceof SecondPasswordSettingActivity);
        // This screen offers the phone check only.
        assertFalse(hub.findViewById(R.id.act_my_home_second_pw_setting_btn_ipin).isShown());
        click(hub, R.id.act_my_home_second_pw_setting_btn_phone);
        Activity certify = AppRun.follow(hub, 5000);
        assertEquals(AppConfig.getCertifyMobileUrl(), shadowOf((WebView) certify.findViewById(R.id.act_certify_web_view)).getLastLoadedUrl());
        callBridge(certify, R.id.act_certify_web_view, "certify_script", "responseCertify", "DI-NEIGHBOR-0003");
        returnResult(hub, certify);
        // The hub finishes once it has the certify result. Its result then goes to login, which
        // shows the found address in a dialog.
        assertTrue(hub.isFinishing());
        returnResult(login, hub);
        // The expected text is the found e-mail formatted into login_email_search_message.
        assertTrue(until(() -> login.getString(R.string.login_email_search_message, "neighbor@norvodor.test").equals(dialogMessage())));
    }

    @Test
    public void resetTheForgottenPasswordWithTheMailedCode() throws Exception {
        PasswordResetActivity reset = openReset("tester@norvodor.test");
        click(reset, R.id.certify_button);
        Activity hub = AppRun.follow(reset, 5000);
        click(hub, R.id.act_my_home_second_pw_setting_btn_email);
        // The e-mail method shows an AlertDialog with a code field; checking for input_auth_no
        // tells it apart from other dialogs.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(R.id.input_auth_no) != null));
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.input_auth_no)).setText(backend.authNo("tester@norvodor.test"));
        AppRun.click(codeDialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(until(hub::isFinishing));
        // The verified hub's result marks the reset screen certified before resetTo runs.
        returnResult(reset, hub);

        resetTo(reset, "renewed9!");
        assertTrue(until(reset::isFinishing));
        assertEquals(reset.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        assertEquals("renewed9!", backend.account("u1001").password);
    }

    @Test
    public void resetNeedsAVerificationOfTheAccountsOwner() throws Exception {
        PasswordResetActivity reset = openReset("tester@norvodor.test");
        resetTo(reset, "renewed9!");
        // With no verification at all, the app refuses the reset with a toast.
        assertEquals(reset.getString(R.string.not_certify_error), ShadowToast.getTextOfLatestToast());

        // Someone else's phone check is refused by the server and must be done again.
        click(reset, R.id.certify_button);
        Activity hub = AppRun.follow(reset, 5000);
        certify(hub, R.id.act_my_home_second_pw_setting_btn_phone, "DI-SOMEONE-ELSE");
        returnResult(reset, hub);
        resetTo(reset, "renewed9!");
        // The mismatch shows up only once the reset request is sent, as the server's dialog.
        assertTrue(until(() -> "본인인증 정보가 계정과 일치하지 않습니다.".equals(dialogMessage())));
        ShadowDialog.getLatestDialog().dismiss();
        // After the dialog closes, the certify button and e-mail field work again and the earlier
        // check no longer counts, so the next reset is refused locally.
        assertTrue(until(() -> reset.findViewById(R.id.certify_button).isEnabled()));
        assertTrue(reset.findViewById(R.id.email_id_edit_text).isEnabled());
        resetTo(reset, "renewed9!");
        assertEquals(reset.getString(R.string.not_certify_error), ShadowToast.getTextOfLatestToast());
        // The password is unchanged after both refusals.
        assertEquals("test1234!", backend.account("u1001").password);

        // The owner's own check then lets the reset through.
        click(reset, R.id.certify_button);
        hub = AppRun.follow(reset, 5000);
        // The ipin button also opens CertifyActivity; with the owner's DI the reset goes through.
        certify(hub, R.id.act_my_home_second_pw_setting_btn_ipin, "DI-TESTER-0001");
        returnResult(reset, hub);
        resetTo(reset, "renewed9!");
        assertTrue(until(reset::isFinishing));
        assertEquals("renewed9!", backend.account("u1001").password);
    }
}
