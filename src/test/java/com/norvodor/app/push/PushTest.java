/*
 * Drives the app's push handling by handing FCMService crafted MESSAGING_EVENT intents and then
 * checks what the app did through Robolectric shadows: posted notifications, snackbars, started
 * activities, dialogs, saved settings, Firebase topics and the device records of a local backend.
 * Before each test, startBackend starts the backend and resets the login, the push-token settings,
 * the topics and the loaded user, so every test begins logged in with no registered token. Most
 * effects are asynchronous, so tests poll with AppRun.until rather than asserting at once. Helpers
 * build the pushes, put the app in the background and find the snackbar, activity or dialog a push
 * produced.
 */
package com.norvodor.app.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.norvodor.app.AlramActivity;
import com.norvodor.app.AppRun;
import com.norvodor.app.MessageDetailActivity;
import com.norvodor.app.QnaDetailActivity;
import com.norvodor.app.R;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.WebActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.application.AppState;
import com.norvodor.app.manager.firebase.FCMInstanceIdService;
import com.norvodor.app.manager.firebase.FCMService;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.model.FCMBus;
import com.norvodor.app.util.EventHub;
import com.norvodor.app.util.SystemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes: shown in the background or the foreground and routed; silent commands; token refresh; install referrer. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Account id of the logged-in tester in the backend's records; the device checks in the ban
     * and token tests read this account's devices.
     */
    private static final String TESTER = "u1001";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own backend,
     * started in startBackend and stopped in stopBackend.
     */
    private final BackendStandIn backend = new BackendStandIn();
    private Application app;
    private String origin;

    @Before
    public void startBackend() throws Exception {
        // Base URL of the running backend; the pushes embed it in their url values, so the URL a
        // screen opens can be compared exactly.
        origin = backend.start();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        // Emptied so the topic assertions in the token-refresh test see only the subscriptions
        // made during that test.
        FirebaseMessaging.getInstance().getTopics().clear();
        // Logs the tester in with a seeded token dated today, with no saved push token and no user
        // registration, so a token refresh has to register the device from scratch.
        AppSettings.setAuthToken("seed-token-tester");
        AppSettings.setFirstLoginDate(SystemUtil.todayStamp());
        AppSettings.setPushToken("");
        AppSettings.setPushTokenUserDelete("");
        AppSettings.setPushTokenUserRegistered(false);
        // Cleared so that main() waits for the user to be loaded again from this test's backend
        // rather than finding one left from an earlier test.
        AppState.currentUser = null;
        CommonApiManager.INSTANCE.setLoggedInUpdate(true);
        // Earlier tests' activities stay resumed, subscribed to EventHub: an empty event ends their
        // subscriptions (their handler fails on it).
        EventHub.getInstance().sendBus(new FCMBus());
    }

    @After
    public void stopBackend() throws Exception {
        // Removes the value silentCommandsClearImagesAndRefreshTheConfig publishes and activates
        // the result, so has_onechat_new_ui does not carry into the next test.
        FirebaseRemoteConfig.getInstance().publish("has_onechat_new_ui", null);
        FirebaseRemoteConfig.getInstance().activateFetched();
        backend.stop();
    }

    /** The push host hands FCMService a message: its notification and data keys as intent extras. */
    private static void push(String... extras) {
        // This action is the one a Firebase messaging service handles; calling handleIntent on a
        // created service sends the message down the same path as one delivered by Firebase.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras come as key, value pairs: keys under gcm.notification form the notification part
        // and the rest are data keys; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(FCMService.class, intent).create().get().handleIntent(intent);
    }

    /** No process of the app runs in the foreground. */
    private void inBackground() {
        // With no running processes listed, the app does not count as foreground, so a push is
        // posted as a system notification instead of a snackbar.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String text(View shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    private File cachedImage() throws IOException {
        // An empty file is enough: the image-cache test only checks that the file is gone
        // afterwards.
        File image = new File(app.getCacheDir(), "thumb.0");
        new FileOutputStream(image).close();
        return image;
    }

    private MainActivity main() {
        // setup runs the activity through create, start and resume; the wait then gives the app up
        // to 5 s to load the current user, whose counters the tests read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppRun.until(() -> AppState.currentUser != null, 5000));
        return main;
    }

    /** The action button of the snackbar showing this text, once it shows. */
    private static View snackbarAction(Activity a, String text) {
        // A one-element array lets the lambda record the view it found, since a lambda cannot
        // assign a local variable.
        View[] action = new View[1];
        assertTrue(AppRun.until(() -> (action[0] = findSnackbar(a.getWindow().getDecorView(), text)) != null, 3000));
        return action[0];
    }

    private static View findSnackbar(View v, String text) {
        // A match is the snackbar's text view with exactly this text; its action button is a
        // sibling, so it is looked up from the parent.
        if (v.getId() == R.id.snackbar_text && ((TextView) v).getText().toString().equals(text))
            return ((View) v.getParent()).findViewById(R.id.snackbar_action);
        // Depth-first search; the instanceof check in the condition skips the loop for views with
        // no children, and null comes back when nothing matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findSnackbar(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Intent started(Activity a, Class<?> screen) {
        // Takes the next recorded start off the shadow's queue, so calls in a row check starts in
        // the order they happened.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static AlertDialog dialog() {
        // Waits up to 6 s for the latest dialog to be a showing AlertDialog.
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 6000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backgroundPushNotifiesAndItsTapOpensThePage() {
        inBackground();
        String url = origin + "/notice/7";
        push("gcm.notification.title", "새 공지", "gcm.notification.body", "점검 안내입니다.",
                "category", "notice", "componentId", "7", "url", url);

        Notification shown = notifications().get(0);
        // The custom layout is inflated into a throwaway parent so its title and body text views
        // can be read.
        View views = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("새 공지", text(views, R.id.title));
        assertEquals("점검 안내입니다.", text(views, R.id.body));
        // The tap goes through SplashActivity with the push data as extras; the category must
        // survive so the main screen can route after start-up.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notice", tap.getStringExtra("category"));

        // The saved tap intent is replayed into a real SplashActivity, and the screen it ends on
        // within 8 s must be MainActivity, which then opens the notice page.
        Activity main = AppRun.follow(Robolectric.buildActivity(SplashActivity.class, tap).setup().get(), 8000);
        assertTrue(main instanceof MainActivity);
        Intent page = started(main, WebActivity.class);
        assertEquals(url, page.getStringExtra("URL"));
        assertEquals("공지사항", page.getStringExtra("TITLE"));
    }

    @Test
    public void notificationFollowsThePushType() {
        inBackground();
        // Neither push posts anything: the first has the toast type, and the second has no
        // notification keys at all.
        push("gcm.notification.title", "이벤트", "notificationType", "toast", "category", "event");
        push("category", "event");
        assertTrue(notifications().isEmpty());

        push("gcm.notification.title", "사다리 결과", "gcm.notification.body", "42회차 결과가 나왔습니다.",
                "notificationType", "big_text", "category", "game", "componentId", "42");
        // Looked up under id 42, the push's componentId, so the notification id is taken from that
        // value.
        Notification game = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        assertEquals(R.layout.notification_custom_big_text, game.contentView.getLayoutId());
        View views = game.contentView.apply(app, new FrameLayout(app));
        assertEquals("42회차 결과가 나왔습니다.", text(views, R.id.body));
        // No image came with the push, so the image view of the big-text layout stays hidden.
        assertEquals(View.GONE, views.findViewById(R.id.imageview).getVisibility());
    }

    @Test
    public void foregroundPushShowsASnackbarWhoseActionOpensItsTarget() {
        MainActivity main = main();
        // Counters are read before the pushes: a message push should add one to the unread
        // messages and a gift push one to the unread notifications.
        int messages = AppState.currentUser.getUnreadConfirmMessageCount();
        int notices = AppState.currentUser.getUnreadNotificationCount();

        push("gcm.notification.body", "친구님의 쪽지가 도착했습니다.", "category", "message", "componentId", "12", "url", origin + "/message/12");
        AppRun.click(snackbarAction(main, "친구님의 쪽지가 도착했습니다."));
        Intent detail = started(main, MessageDetailActivity.class);
        // componentId arrives as the string "12" and has to reach the detail screen as the long
        // extra 12.
        assertEquals(12L, detail.getLongExtra("MESSAGE_ID", 0));
        assertEquals(messages + 1, AppState.currentUser.getUnreadConfirmMessageCount());

        push("gcm.notification.body", "선물이 도착했습니다.", "category", "gift");
        AppRun.click(snackbarAction(main, "선물이 도착했습니다."));
        started(main, AlramActivity.class);
        assertEquals(notices + 1, AppState.currentUser.getUnreadNotificationCount());

        // This push has a title but no body, and the title becomes the snackbar text; the board
        // category with the qna component opens the Q&A detail for componentId 5.
        push("gcm.notification.title", "문의에 답변이 등록되었습니다.", "category", "board", "component", "qna", "componentId", "5");
        AppRun.click(snackbarAction(main, "문의에 답변이 등록되었습니다."));
        assertEquals(5L, started(main, QnaDetailActivity.class).getLongExtra("ID", 0));

        // notificationText, when present, is what the snackbar shows in place of the body.
        push("gcm.notification.body", "봄맞이 이벤트", "notificationText", "봄맞이 이벤트를 확인하세요", "category", "event", "url", origin + "/event/3");
        AppRun.click(snackbarAction(main, "봄맞이 이벤트를 확인하세요"));
        Intent page = started(main, WebActivity.class);
        assertEquals(origin + "/event/3", page.getStringExtra("URL"));
        assertEquals("이벤트", page.getStringExtra("TITLE"));
        // In the foreground every one of these pushes showed only a snackbar, so no system
        // notification was posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notifiedPushCountsAndBannedUserIsLoggedOut() {
        MainActivity main = main();
        int notices = AppState.currentUser.getUnreadNotificationCount();
        // The notified component only raises the unread-notification count, with no snackbar to
        // wait for.
        push("category", "notice", "component", "notified");
        assertEquals(notices + 1, AppState.currentUser.getUnreadNotificationCount());

        String token = FirebaseInstanceId.getInstance().getToken();
        // Links the current Firebase token to the tester's account so that the device removal done
        // by the logout can be observed.
        backend.account(TESTER).devices.put(token, new JsonObject());
        push("gcm.notification.title", "이용 제한", "category", "notice", "component", "bannedUser", "notificationText", "욕설 신고 누적");
        // The auth token is already cleared when handleIntent returns, before the dialog shows.
        assertFalse(AppSettings.hasAuthToken());
        AlertDialog banned = dialog();
        // The dialog text is the push's notificationText followed by the banned-user submessage
        // resource.
        assertEquals("욕설 신고 누적" + main.getString(R.string.banned_user_submessage),
                ((TextView) banned.findViewById(android.R.id.message)).getText().toString());
        // The logout also removes this device from the tester's account on the backend, up to 5 s
        // later.
        assertTrue(AppRun.until(() -> backend.account(TESTER).devices.isEmpty(), 5000));
        AppRun.click(banned.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppRun.until(main::isFinishing, 2000));
    }

    @Test
    public void silentCommandsClearImagesAndRefreshTheConfig() throws Exception {
        File image = cachedImage();
        // imageCacheClear is a silent command: it posts nothing and deletes the cached files
        // asynchronously.
        push("category", "func", "notificationType", "imageCacheClear");
        assertTrue(AppRun.until(() -> !image.exists(), 3000));

        // The chat room list clears Glide's memory too as it shows (GlideCacheClearTask).
        Glide.get(app).getBitmapPool().put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        main();
        // Null means the pool no longer holds the 8×8 bitmap put there before the main screen was
        // shown.
        assertNull(Glide.get(app).getBitmapPool().get(8, 8, Bitmap.Config.ARGB_8888));

        // The config the console published since is fetched and made active.
        FirebaseRemoteConfig.getInstance().publish("has_onechat_new_ui", "false");
        // remoteConfigClear makes the app fetch and activate the config, so the value published
        // just before becomes the one getBoolean reads.
        push("category", "func", "notificationType", "remoteConfigClear");
        assertTrue(AppRun.until(() -> !FirebaseRemoteConfig.getInstance().getBoolean("has_onechat_new_ui"), 3000));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tokenRefreshSubscribesTopicsAndRegistersTheDevice() {
        // Called directly, as Firebase would call it when it issues a token.
        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(AppRun.until(AppSettings::isPushTokenUserRegistered, 5000));
        assertEquals(token, AppSettings.getPushToken());
        assertTrue(backend.devices.containsKey(token));
        assertTrue(backend.account(TESTER).devices.containsKey(token));
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();
        // A logged-in tester gets the general and the logged-in topics, and the topic for users
        // who are not logged in must not be among them.
        assertTrue(topics.containsAll(Arrays.asList("dev_game_android", "named", "named_login_user", "named_game_login_user")));
        assertFalse(topics.contains("named_notlogin_user"));
    }

    @Test
    public void changedOrLostTokenIsRegisteredAgain() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Firebase handed out a new token: the old device record takes it, the old user link goes.
        backend.devices.put("fcm-old", new JsonObject());
        backend.account(TESTER).devices.put("fcm-old", new JsonObject());
        AppSettings.setPushToken("fcm-old");
        // The app now believes fcm-old is saved and linked to the user.
        AppSettings.setPushTokenUserRegistered(true);
        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        // The wait ends only when the new token is linked and the pending deletion of the old link
        // has been cleared.
        assertTrue(AppRun.until(() -> backend.account(TESTER).devices.containsKey(token) && AppSettings.getPushTokenUserDelete().isEmpty(), 5000));
        assertEquals(Collections.singleton(token), backend.devices.keySet());
        assertEquals(Collections.singleton(token), backend.account(TESTER).devices.keySet());

        // The server lost the device: the user link is refused and the next sync registers it afresh.
        backend.devices.clear();
        backend.account(TESTER).devices.clear();
        // First refresh: the backend refuses the user link for an unknown device, and the app
        // clears its saved push token; the second refresh then registers the token again.
        AppSettings.setPushTokenUserRegistered(false);
        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        assertTrue(AppRun.until(() -> AppSettings.getPushToken().isEmpty(), 5000));
        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        assertTrue(AppRun.until(() -> backend.account(TESTER).devices.containsKey(token), 5000));
    }

    @Test
    public void installReferrerReachesAnalytics() {
        // The Android id set here is the value expected later as the Install event's action.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=naver&utm_campaign=spring"));
        // The condition is never true, so this is a plain 200 ms wait for the broadcast to be
        // handled; the false result is ignored.
        AppRun.until(() -> false, 200);
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).sentHits();
        // &ec and &ea are the Measurement Protocol keys for event category and event action.
        assertTrue(hits.stream().anyMatch(h -> "Event".equals(h.get("&ec")) && "utm_source=naver&utm_campaign=spring".equals(h.get("&ea"))));
        assertTrue(hits.stream().anyMatch(h -> "Install".equals(h.get("&ec")) && "a1b2c3d4".equals(h.get("&ea"))));
    }
}
