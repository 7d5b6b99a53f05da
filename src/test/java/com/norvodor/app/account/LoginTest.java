/*
 * Exercises the login screen opened from MainActivity's home menu. It covers e-mail and password
 * login with its reward dialog and refreshed home menu, the app's empty-field checks, the server's
 * failure message, the reCAPTCHA step that follows three failures, and Naver login. Each test
 * starts the backend, resets the app singletons with freshInstall and builds MainActivity.
 * openLogin clicks the menu row, follows the start to LoginActivity and pauses main so a test can
 * resume it later to see the logged-in state. Request counts come from the backend's recorded
 * calls, filtered by path.
 */
package com.norvodor.app.account;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.LoginActivity;
import com.norvodor.app.R;
import com.norvodor.app.ReCaptchaActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.widget.ReviewDialog;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.BackendStandIn;

import static com.norvodor.app.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in from the home menu, with e-mail and password (reCAPTCHA when asked) or Naver. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final BackendStandIn backend = new BackendStandIn();
    /**
     * Kept as a controller rather than an activity, so tests can pause and resume MainActivity
     * around the login screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        backend.start();
        freshInstall();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    private LoginActivity openLogin() {
        AppRun.click(AppRun.homeMenuRow(main.get(), main.get().getString(R.string.app_login)));
        Activity login = AppRun.follow(main.get(), 5000);
        // Paused as it would be behind the login screen; the first test resumes it to see the user
        // shown.
        main.pause();
        return (LoginActivity) login;
    }

    private void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.login_input_id_edit_text, email);
        type(login, R.id.login_input_password_edit_text, password);
        // Only fills the fields and taps the button; callers wait with until for whatever the
        // request produces.
        click(login, R.id.login_named_button);
    }

    private long calls(String path) {
        // Counts recorded requests with this exact path, whatever their method.
        return backend.seen().stream().filter(s -> s.path.equals(path)).count();
    }

    @Test
    public void logInFromTheHomeMenuShowsTheUserInMain() {
        LoginActivity login = openLogin();
        logIn(login, "tester@norvodor.test", "test1234!");
        // A successful login shows a ReviewDialog that mentions the 100 points; tapping yes closes
        // it and finishes the login screen.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof ReviewDialog));
        ReviewDialog reward = (ReviewDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) reward.findViewById(R.id.review_text)).getText().toString().contains("100점"));
        AppRun.click(reward.findViewById(R.id.popup_yes));
        assertTrue(login.isFinishing());
        // Login stored the account's e-mail and its chat word filter in the app settings.
        assertEquals(backend.account("u1001").email, AppSettings.getMbEmail());
        assertEquals("바보,멍청이", AppSettings.getChatWordFilter());

        main.resume();
        // The result of until is ignored here; the assertion on the next line reports any
        // mismatch.
        until(() -> "테스터".equals(String.valueOf(((Toolbar) main.get().findViewById(R.id.main_toolbar)).getSubtitle())));
        assertEquals("테스터", ((Toolbar) main.get().findViewById(R.id.main_toolbar)).getSubtitle());
        TextView points = AppRun.homeMenuRow(main.get(), main.get().getString(R.string.point)).findViewById(R.id.item_my_home_tv_sub_title);
        // The point and item rows show the backend's values for this account, with the points
        // grouped by thousands.
        assertEquals("5,100", points.getText().toString());
        TextView items = AppRun.homeMenuRow(main.get(), main.get().getString(R.string.my_home_item)).findViewById(R.id.item_my_home_tv_sub_title);
        assertEquals("7", items.getText().toString());
    }

    @Test
    public void emptyFieldsAreRefusedWrongPasswordsShowTheServersMessageThenReCaptcha() throws Exception {
        LoginActivity login = openLogin();
        logIn(login, "tester@norvodor.test", "");
        // The empty password is refused with an alert before the empty e-mail case is tried.
        assertEquals(login.getString(R.string.login_input_alert_empty_pw), dialogMessage());
        logIn(login, "", "test1234!");
        assertEquals(login.getString(R.string.login_input_alert_empty_id), dialogMessage());
        // Neither refusal reached the server.
        assertEquals(0, calls("/named/v1/users/login"));

        TextView reason = login.findViewById(R.id.login_fail_reason_main_text_view);
        for (int i = 1; i <= 3; i++) {
            logIn(login, "tester@norvodor.test", "wrong" + i);
            // An effectively final copy of i, needed by the lambda.
            long n = i;
            // Waits until the i-th login request is recorded and the reason view is shown, so each
            // try is checked against its own answer.
            assertTrue(until(() -> calls("/named/v1/users/login") == n && reason.isShown()));
            assertEquals("이메일 또는 비밀번호가 일치하지 않습니다.", reason.getText().toString());
        }
        // Three failed tries leave no token stored.
        assertFalse(AppSettings.hasAuthToken());

        // The fourth try, right this time, is asked for reCAPTCHA; its page hands back a token.
        logIn(login, "tester@norvodor.test", "test1234!");
        // The correct password is not enough now: the app opens ReCaptchaActivity instead of
        // logging in.
        Activity captcha = AppRun.follow(login, 5000);
        assertTrue(captcha instanceof ReCaptchaActivity);
        // The page's script hands its token to the bridge named android. The activity then
        // finishes, and returnResult passes its result back to LoginActivity, which completes the
        // login.
        callBridge(captcha, R.id.webPopup, "android", "reCaptchaToken", "captcha-answer");
        assertTrue(captcha.isFinishing());
        returnResult(login, captcha);
        assertTrue(until(AppSettings::hasAuthToken));
        // The token saved on the device belongs to the tester account u1001.
        assertEquals(backend.account("u1001"), backend.accountOf(AppSettings.getAuthToken()));
    }

    @Test
    public void naverLoginWithoutNaversTokenEndsUnsuccessfulAndWithOneLogsIn() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.login_naver_button);
        // The condition never holds, so this simply waits the full 500 ms to give any request time
        // to appear.
        AppRun.until(() -> false, 500);
        // Without a Naver access token the app sends no SNS login request and stores nothing.
        assertEquals(0, calls("/named/v1/users/loginOrSignUpBySns"));
        assertFalse(AppSettings.hasAuthToken());

        // Naver hands over an access token once its user signs in there.
        Field token = OAuthLogin.class.getDeclaredField("accessToken");
        token.setAccessible(true);
        token.set(OAuthLogin.getInstance(), "naver-access-token");
        try {
            click(login, R.id.login_naver_button);
            assertTrue(until(AppSettings::hasAuthToken));
            // The account the backend created or found for this Naver login carries the Naver
            // prefix in its nick.
            assertTrue(backend.accountOf(AppSettings.getAuthToken()).nick.startsWith("네이버"));
        } finally {
            // Reset in finally so the token on the shared singleton cannot leak into later tests.
            token.set(OAuthLogin.getInstance(), null);
        }
    }
}
