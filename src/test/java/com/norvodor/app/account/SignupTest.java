/*
 * Exercises sign-up from LoginActivity: sending an e-mail code, confirming it, setting a password,
 * accepting the terms, then logging in with the new account, plus each refusal on the way.
 * sendCode waits until the e-mail field is locked or a dialog appears. Codes are read from the
 * backend for the address. created looks in the backend's recorded requests for the POST that
 * makes a user, so the refusal test can show that nothing was created.
 */
package com.norvodor.app.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.norvodor.app.AppRun;
import com.norvodor.app.LoginActivity;
import com.norvodor.app.R;
import com.norvodor.app.SignupActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.manager.prefs.AppSettings;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up from the login screen with an e-mail code, a password and the terms. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private static final String EMAIL = "new@norvodor.test";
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

    private SignupActivity openSignup() {
        click(login, R.id.login_join_button);
        return (SignupActivity) AppRun.follow(login, 5000);
    }

    /** Sends the code and waits for the answer: the e-mail field locked, or the server's refusal shown. */
    private void sendCode(Activity signup, String email) {
        type(signup, R.id.emailEdit, email);
        click(signup, R.id.sendButton);
        // The result of until is not checked; callers assert the toast or dialog themselves.
        until(() -> !signup.findViewById(R.id.emailEdit).isEnabled() || dialogMessage() != null);
    }

    private boolean created() {
        // Only a POST to the users path counts as creating an account.
        return backend.seen().stream().anyMatch(s -> s.method.equals("POST") && s.path.equals("/named/v1/users"));
    }

    @Test
    public void signUpWithTheMailedCodeThenLogIn() {
        SignupActivity signup = openSignup();
        sendCode(signup, EMAIL);
        assertEquals(signup.getString(R.string.signup_toast_send_email_certi), ShadowToast.getTextOfLatestToast());
        // The correct code, as the backend issued it for EMAIL.
        type(signup, R.id.certiEdit, backend.authNo(EMAIL));
        click(signup, R.id.applyButton);
        assertTrue(until(() -> signup.getString(R.string.signup_toast_email_certi_success).equals(ShadowToast.getTextOfLatestToast())));

        type(signup, R.id.passwordEdit, "newpass1!");
        type(signup, R.id.passwordConfiEdit, "newpass1!");
        click(signup, R.id.termViewButton);
        // The terms button shows an AlertDialog whose web view loads AppConfig's service URL.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConfig.getServiceUrl(), shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        AppRun.click(terms.getButton(AlertDialog.BUTTON_POSITIVE));
        // Both consent boxes are checked; without them the refusal test gets the term-check toast.
        AppRun.click(signup.findViewById(R.id.termCheck));
        AppRun.click(signup.findViewById(R.id.privacyCheck));
        click(signup, R.id.signupButton);
        // A successful sign-up finishes the screen and returns to login, where the new credentials
        // are then used.
        assertTrue(until(signup::isFinishing));
        assertEquals(signup.getString(R.string.signup_toast_signup_success), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_input_id_edit_text, EMAIL);
        type(login, R.id.login_input_password_edit_text, "newpass1!");
        click(login, R.id.login_named_button);
        assertTrue(until(AppSettings::hasAuthToken));
        // The asserted nick is the part of EMAIL before the @.
        assertEquals("new", backend.accountOf(AppSettings.getAuthToken()).nick);
    }

    @Test
    public void takenEmailWrongCodeWeakOrUnmatchedPasswordAndUncheckedTermsAreRefused() {
        SignupActivity signup = openSignup();
        sendCode(signup, "tester@norvodor.test");
        assertEquals("이미 가입된 이메일입니다.", dialogMessage());
        // No code is issued for a taken address.
        assertNull(backend.authNo("tester@norvodor.test"));
        ShadowDialog.getLatestDialog().dismiss();

        sendCode(signup, EMAIL);
        // Picks a six-digit code that is certain to differ from the one issued: if the issued code
        // is 000000 it types 111111, otherwise 000000.
        type(signup, R.id.certiEdit, "000000".equals(backend.authNo(EMAIL)) ? "111111" : "000000");
        click(signup, R.id.applyButton);
        assertTrue(until(() -> "인증번호가 일치하지 않습니다.".equals(dialogMessage())));
        ShadowDialog.getLatestDialog().dismiss();
        // Signing up before a code is confirmed is refused with a toast.
        click(signup, R.id.signupButton);
        assertEquals(signup.getString(R.string.signup_toast_email_certi_not), ShadowToast.getTextOfLatestToast());

        type(signup, R.id.certiEdit, backend.authNo(EMAIL));
        click(signup, R.id.applyButton);
        assertTrue(until(() -> signup.getString(R.string.signup_toast_email_certi_success).equals(ShadowToast.getTextOfLatestToast())));
        // Each row holds a password, its confirmation and the name of the expected toast string;
        // the last row has valid matching passwords but no terms checked.
        String[][] refused = {{"abcdefgh", "abcdefgh", "signup_toast_password_valid"},
                {"newpass1!", "newpass2!", "signup_toast_password_confi_not_macth"},
                {"newpass1!", "newpass1!", "signup_toast_term_check"}};
        for (String[] r : refused) {
            type(signup, R.id.passwordEdit, r[0]);
            type(signup, R.id.passwordConfiEdit, r[1]);
            click(signup, R.id.signupButton);
            // Looks up the string resource by name, so the table can hold plain names instead of
            // ids.
            int id = signup.getResources().getIdentifier(r[2], "string", signup.getPackageName());
            assertEquals(signup.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // Waits 500 ms in case a refused attempt still sent a request, then checks that no user
        // was created.
        AppRun.until(() -> false, 500);
        assertFalse(created());
    }
}
