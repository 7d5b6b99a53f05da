/*
 * Opens settings from Splash through the home menu against a local backend. Each test then taps
 * into one sub-screen and checks what AppSettings stores, what the backend receives or what the
 * screen shows. Before each test a login and fixed chat, sleep and push preferences are stored, so
 * every switch starts from a known value; the guest test clears the login again. One test changes
 * the remote config default for the latest version and restores it in a finally block.
 */
package com.norvodor.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvodor.app.AppRun;
import com.norvodor.app.AppVersionActivity;
import com.norvodor.app.DeviceSettingActivity;
import com.norvodor.app.PushSettingActivity;
import com.norvodor.app.R;
import com.norvodor.app.SettingActivity;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.WebActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.manager.chat.SocketMessageBuilder;
import com.norvodor.app.manager.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu (home menu row 설정) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppRun.loggedInToday("seed-token-tester");
        // Known starting values that single taps flip: whisper goes from Y to N, sleep from on to
        // off, and message push from off to on.
        AppSettings.setChatSettingOne("Y");
        AppSettings.setChatSettingWhisper("Y");
        AppSettings.setScreenSleep(true);
        AppSettings.setPushNotifyUser(true);
        AppSettings.setPushNotifyMessage(false);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /** The app from Splash, with the home menu's 설정 row tapped. */
    private static Activity settings() {
        // Follows Splash on to the main activity, waiting up to 8 s.
        Activity main = AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
        AppRun.click(AppRun.homeMenuRow(main, main.getString(R.string.setting)));
        Activity settings = AppRun.follow(main, 5000);
        // The menu row must open SettingActivity itself, not some other screen.
        assertTrue(settings instanceof SettingActivity);
        return settings;
    }

    private static Activity open(Activity settings, int row) {
        AppRun.click(settings.findViewById(row));
        return AppRun.follow(settings, 5000);
    }

    private static String title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    private static String loadedUrl(Activity web) {
        // The screen's WebView is the first child of its container.
        return shadowOf((WebView) ((FrameLayout) web.findViewById(R.id.webview_container)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void chatSettingsAreStoredAndCarriedByTheChatFrames() {
        Activity chat = open(settings(), R.id.chat_setting_body);
        assertTrue(chat instanceof DeviceSettingActivity);
        assertEquals("채팅 설정", title(chat));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_setting_body).getVisibility());

        AppRun.click(chat.findViewById(R.id.chat_setting_whisper_switch));
        assertEquals("N", AppSettings.getChatSettingWhisper());
        // The join frame is built after the tap, so it must carry the new whisper value while
        // allow_date keeps its Y.
        JsonObject body = new JsonParser().parse(SocketMessageBuilder.buildJoinLobby()).getAsJsonObject().getAsJsonObject("body");
        assertEquals("N", body.get("allow_whisper").getAsString());
        assertEquals("Y", body.get("allow_date").getAsString());
    }

    @Test
    public void deviceSettingsAreStoredAndTheChangeIsPassedOn() {
        Activity settings = settings();
        Activity device = open(settings, R.id.device_setting_body);
        assertEquals("기기 설정", title(device));
        assertEquals(View.VISIBLE, device.findViewById(R.id.game_setting_body).getVisibility());

        AppRun.click(device.findViewById(R.id.game_setting_sleep_switch));
        assertFalse(AppSettings.isScreenSleep());
        // The device screen records RESULT_OK once sleep is changed. Delivering that result to
        // settings must make settings set RESULT_OK too, passing the change on to the screen that
        // opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
        shadowOf(settings).receiveResult(device.getIntent(), Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void pushSettingsAreSavedOnTheUsersDevice() {
        Activity settings = settings();
        // With user push on from the setup, the settings row shows 받음.
        assertEquals("받음", ((TextView) settings.findViewById(R.id.frag_setting_push_value)).getText().toString());
        Activity push = open(settings, R.id.push_setting_body);
        assertTrue(push instanceof PushSettingActivity);

        // The backend's devices for u1001 are keyed by this push token, so a save from this device
        // lands under it.
        String token = FirebaseInstanceId.getInstance().getToken();
        Map<String, JsonObject> devices = backend.account("u1001").devices;
        // Each toggle saves all flags: the second tap comes after the first save, as a user's would.
        AppRun.click(push.findViewById(R.id.push_setting_message_switch));
        // The first tap turns message push on and waits for that save, so the next tap's save
        // starts from it.
        assertTrue(AppRun.until(() -> devices.containsKey(token) && devices.get(token).get("memoNotify").getAsBoolean(), 5000));
        AppRun.click(push.findViewById(R.id.push_setting_user_switch));
        assertTrue(AppRun.until(() -> !devices.get(token).get("notify").getAsBoolean(), 5000));
        // memoNotify is still true after the second save, which shows that every save carries all
        // the flags.
        assertTrue(devices.get(token).get("memoNotify").getAsBoolean());

        shadowOf(settings).receiveResult(push.getIntent(), Activity.RESULT_CANCELED, null);
        // After the push screen returns, the row reads the stored flag again; user push is now
        // off, so it shows 받지 않음.
        assertEquals("받지 않음", ((TextView) settings.findViewById(R.id.frag_setting_push_value)).getText().toString());
    }

    @Test
    public void appVersionComparesTheInstalledWithTheLatest() {
        Activity version = open(settings(), R.id.menu_nav_item_version_body);
        assertTrue(version instanceof AppVersionActivity);
        // The installed version as the screen shows it.
        assertEquals("현재 버전 0.82.7", ((TextView) version.findViewById(R.id.app_now_version_value)).getText().toString());
        TextView result = version.findViewById(R.id.result_value);
        assertEquals("최신 버전입니다.", result.getText().toString());
        // When the app is up to date the result is disabled, so tapping it opens no store page.
        assertFalse(result.isEnabled());
    }

    @Test
    public void termsOpenTheServicePage() {
        Activity web = open(settings(), R.id.item_setting_rl_term);
        assertTrue(web instanceof WebActivity);
        assertEquals("이용약관", title(web));
        assertEquals(AppConfig.getTermsWebURI().toString(), loadedUrl(web));
    }

    @Test
    public void openSourcePageIsTheShippedAsset() throws Exception {
        Activity web = open(settings(), R.id.item_setting_rl_open_source);
        // The page is loaded from the APK's assets, not from the network.
        assertEquals("file:///android_asset/OpenSourceNamed.html", loadedUrl(web));
        try (InputStream page = web.getAssets().open("OpenSourceNamed.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Retrofit") && html.contains("Apache License 2.0"));
        }
    }

    @Test
    public void guestSeesNoChatSettingsAndKeepsPushSettingsOnTheDevice() {
        // Cleared after the setup's login, so settings opens as a guest.
        AppSettings.clearAuth();
        Activity settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.chat_setting_body).getVisibility());

        Activity push = open(settings, R.id.push_setting_body);
        AppRun.click(push.findViewById(R.id.push_setting_message_switch));
        // For a guest the flag is still stored locally.
        assertTrue(AppSettings.isPushNotifyMessage());
        // Runs for 500 ms with no condition, so a request the tap might send would already have
        // reached the backend before the check.
        AppRun.until(() -> false, 500);
        assertFalse(backend.seen().stream().anyMatch(s -> s.method.equals("PUT") && s.path.equals("/named/v1/pushes/user/devices")));
    }

    @Test
    public void newerRemoteVersionOffersTheStore() throws Exception {
        Activity settings = settings();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The current value is kept so the finally block can put it back.
        String given = config.getString("app_version_control");
        config.setDefaults(java.util.Collections.<String, Object>singletonMap("app_version_control", "{\"lastest_version\":\"0.83.0\"}"));
        try {
            // Opened after the default changed, so the screen reads 0.83.0.
            Activity version = open(settings, R.id.menu_nav_item_version_body);
            TextView result = version.findViewById(R.id.result_value);
            assertEquals("업데이트가 있습니다.", result.getText().toString());
            assertTrue(result.isEnabled());
            AppRun.click(result);
            Intent store = shadowOf(version).getNextStartedActivity();
            // The enabled result opens the app's store listing through a market URI.
            assertEquals("market://details?id=com.norvodor.app", store.getDataString());

            // Segments compare as numbers: 0.9.10 is older than the installed 0.82.7.
            config.setDefaults(java.util.Collections.<String, Object>singletonMap("app_version_control", "{\"lastest_version\":\"0.9.10\"}"));
            // Segments compare one by one: both start with 0, then 9 < 82 decides, so 10 never
            // counts. A character-wise comparison of 9 against 8 would wrongly call 0.9.10 newer.
            assertEquals("최신 버전입니다.", ((TextView) open(settings, R.id.menu_nav_item_version_body).findViewById(R.id.result_value)).getText().toString());
        } finally {
            // Restored even when an assertion fails, so later tests read the original value.
            config.setDefaults(java.util.Collections.<String, Object>singletonMap("app_version_control", given));
        }
    }
}
