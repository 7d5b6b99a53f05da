package com.norvodor.app.notice;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvodor.app.AppRun;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.BackendStandIn;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

/** What this area's tests share: the backend stand-in, a fresh install, the start and list rows. */
abstract class AreaRun {
    static final String TESTER = "seed-token-tester", FRIEND = "seed-token-friend";
    /**
     * JUnit builds a new instance for every test, so each test gets a backend with fresh data.
     */
    final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        // Clears what an earlier test stored, so each test starts as a fresh install: no login,
        // push token not registered, no popup stopped.
        AppSettings.clearAuth();
        AppSettings.setPushTokenUserRegistered(false);
        AppSettings.setNoticePopupStopIds(null);
        AppSettings.setNoticePopupStopDate("");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** Stores a login token as a returning user has it (the day's auto login already done). */
    static void logIn(String token) {
        AppSettings.setAuthToken(token);
        // Marking today as the first login lets the hub skip the day's auto login.
        AppSettings.setFirstLoginDate(SystemUtil.todayStamp());
    }

    /** The hub as the launcher reaches it. */
    static MainActivity start() {
        return (MainActivity) AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
    }

    /** Taps the home menu row of that title and returns the screen it opens. */
    static Activity open(MainActivity main, int title) {
        // Calls the hub's handler directly rather than tapping a row.
        main.onTitleClicked(main.getString(title));
        return AppRun.follow(main, 5000);
    }

    /** The list's row at that position, laid out as on a screen. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A RecyclerView has no row views until it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. The
        // 6000-pixel height leaves room for every row these tests reach, up to position 11.
        list.measure(makeMeasureSpec(720, EXACTLY), makeMeasureSpec(6000, EXACTLY));
        list.layout(0, 0, 720, 6000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What the stand-in answers to a GET (to see what it keeps), with a login token or none. */
    static String fetch(String pathAndQuery, String token) {
        try {
            // The backend publishes its origin in this system property once it has started.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(BackendStandIn.ORIGIN_PROPERTY) + pathAndQuery).openConnection();
            // Without a token, the request is anonymous.
            if (token != null) c.setRequestProperty("oki-api-token", token);
            // Error statuses are read from the error stream, so a 4xx or 5xx answer returns its
            // body instead of throwing.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Unchecked, so that the lambdas passed to AppRun.until can call this.
            throw new UncheckedIOException(e);
        }
    }

    static JsonObject json(String pathAndQuery, String token) {
        // Throws if the answer is not a JSON object.
        return new JsonParser().parse(fetch(pathAndQuery, token)).getAsJsonObject();
    }
}
