/*
 * Drives the app's launch from SplashActivity under Robolectric against a local backend and checks
 * where the launch ends and what it did on the way. Each test first resets the stored auth, the
 * first-login date and the push-token flag in @Before, because those preferences persist across
 * tests. launch() builds the splash and lets AppRun.follow chase the activity starts. Assertions
 * read the backend's recorded requests, by path and token, to tell whether the login-status call
 * happened.
 */
package com.norvodor.app;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.manager.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: SplashActivity routes to MainActivity, through auto login on the day's first launch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // The app's preferences singleton outlives a test: each starts as a new install.
        AppSettings.clearAuth();
        // Cleared so a first-login date stored by an earlier test cannot carry into
        // storedTokenAutoLogsInOnTheDaysFirstLaunch, which expects today's date to be written.
        AppSettings.setFirstLoginDate("");
        AppSettings.setPushTokenUserRegistered(false);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    private Activity launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The returned activity is where the chain of starts ended within 8000 ms; each test
        // checks that it is MainActivity.
        return AppRun.follow(splash, 8000, true);
    }

    private boolean sawLoginStatus(String token) {
        // True only when some recorded request hit exactly this path with this token; calling
        // token.equals keeps records with a null token from throwing.
        return backend.seen().stream().anyMatch(s -> s.path.equals("/named/v1/users/loginStatus") && token.equals(s.token));
    }

    @Test
    public void guestStartOpensMainWithPagesAndMenu() {
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertEquals(5, ((ViewPager) main.findViewById(R.id.main_view_pager)).getAdapter().getCount());
        RecyclerView menu = main.findViewById(R.id.main_home_menu);
        assertTrue(menu.getAdapter().getItemCount() > 0);
        // A guest has no stored token, so no request ending in /loginStatus may appear.
        assertFalse(backend.seen().stream().anyMatch(s -> s.path.endsWith("/loginStatus")));
    }

    @Test
    public void storedTokenAutoLogsInOnTheDaysFirstLaunch() throws Exception {
        // Sets up a returning user who holds this token before the splash runs.
        AppRun.returningUser(backend, "seed-token-tester");
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(sawLoginStatus("seed-token-tester"));
        assertTrue(main.getIntent().getBooleanExtra("LOGIN_FIRST", false));
        // MainActivity's start extras report the day's first login and the 100 points it earned.
        assertEquals(100, main.getIntent().getIntExtra("LOGIN_POINT", 0));
        assertEquals(com.norvodor.app.util.SystemUtil.todayStamp(), AppSettings.getFirstLoginDate());
        // The room list is live: its socket joins the lobby with the stored member id.
        assertTrue(AppRun.until(() -> backend.onChat("u1001", false), 5000));
    }

    @Test
    public void unknownTokenStillOpensMainAndIsCleared() {
        AppSettings.setAuthToken("token-nobody-issued");
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        // The unknown token still reaches the server before the app drops it.
        assertTrue(backend.seen().stream().anyMatch(s -> "token-nobody-issued".equals(s.token)));
        assertFalse(main.getIntent().hasExtra("LOGIN_FIRST"));
        assertFalse(AppSettings.hasAuthToken());
    }
}
