/*
 * While the activity is resumed, it listens to the EventHub push bus. It routes each FCMBus
 * message by category, URL and component to a snackbar, a blocking dialog or a silent counter
 * change on AppState.currentUser. onResume subscribes and onPause unsubscribes and clears the
 * field, so the pair can repeat without stacking subscribers. Snackbar actions open screens
 * directly or through openPushTarget, which picks the alarm box, a message detail or a web page.
 * Subclasses react through the empty hooks refreshNotificationBadge and onGiftPushReceived. One
 * ProgressDialog built in onCreate backs the progress helpers and is dismissed in onDestroy.
 */
package com.norvodor.app.activity.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norvodor.app.AlramActivity;
import com.norvodor.app.ItemRandomActivity;
import com.norvodor.app.MessageDetailActivity;
import com.norvodor.app.QnaDetailActivity;
import com.norvodor.app.R;
import com.norvodor.app.WebActivity;
import com.norvodor.app.activity.betting.RefreshableView;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.model.FCMBus;
import com.norvodor.app.model.FCMModel;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.EventHub;

import rx.Subscriber;

/**
 * Base activity that shows push messages from EventHub as snackbars or dialogs and updates unread
 * counters while it is in the foreground.
 */
public class PushNotificationActivity extends AppCompatActivity implements RefreshableView {
    /**
     * Non-null only between subscribePushBus and onPause; the null check in subscribePushBus
     * relies on this to avoid a second subscription when onResume runs again.
     */
    private Subscriber<FCMBus> busSubscriber;
    /**
     * Created in onCreate, so the progress helpers do nothing if called before then, because of
     * their null checks.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.app_loading_message_default));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRefresh() {

    }

    public void showProgress() {
        // The isShowing guard makes repeated showProgress calls harmless; one hideProgress closes
        // the dialog.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from subscribing is reported to Crashlytics instead of ending onResume.
        try {
            subscribePushBus();

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    private void subscribePushBus() {
        if (busSubscriber == null) {
            // The assignment is evaluated before subscribe runs, so the field already holds the
            // subscriber when events start arriving.
            EventHub.getInstance().observeBus().subscribe(busSubscriber = new Subscriber<FCMBus>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onNext(FCMBus event) {
                    final FCMModel message = event.getMessage();
                    String title = message.getTitle();
                    String body = message.getBody();
                    String notificationText = message.getNotificationText();
                    String category = message.getCategory();
                    // Messages without a category skip all routing and only reach the body-only
                    // snackbar at the end.
                    if (category != null) {
                        // A randomBox push is dropped entirely while this activity is an
                        // ItemRandomActivity.
                        if (FormatUtil.isSameText(message.getComponent(), "randomBox") && PushNotificationActivity.this instanceof ItemRandomActivity) {
                            //뽑기 화면에서는 randomBox 푸시를 처리하지 않는다
                            return;
                        }
                        //notificationText >body >title
                        String content = notificationText;
                        // Fallback example: notificationText "", body "Hi", title "T" gives "Hi";
                        // with body also blank it gives "T".
                        if (FormatUtil.isBlank(content)) {
                            if (FormatUtil.isBlank(body)) {
                                content = title;
                            } else {
                                content = body;
                            }
                        }
                        // URL pushes get a snackbar with an Open action and no badge refresh
                        // before showing. They then fall through to the counter update after this
                        // if/else, unlike the non-URL branches, which all return.
                        if (FormatUtil.isUrl(message.getUrl())) {
                            //url을 가지는 경우 버튼에 상세페이지로 이동
                            showSnackbar(content, false, view -> {
                                // Tapping Open dispatches on category in openPushTarget, then logs
                                // a PUSH/TOAST event with the category and refreshes the badge;
                                // failures there are swallowed so navigation is unaffected.
                                openPushTarget(message);

                                try {
                                    //버튼 이동시 이벤트를 처리합니다.
                                    NMApplication app = (NMApplication) getApplication();
                                    app.trackEvent("PUSH", "TOAST", category);
                                    refreshNotificationBadge();
                                } catch (Exception ex) {

                                }
                            });
                            // A gift push with a URL also fires the onGiftPushReceived hook; its
                            // counter is raised in the block below.
                            if (FormatUtil.isSameString(message.getCategory(), "gift")) {
                                onGiftPushReceived();
                            }
                        } else {
                            // A gift push without a URL raises the notification count and
                            // refreshes the badge. showSnackbar refreshes it again because
                            // isBadgePush is true, and its action opens AlramActivity with request
                            // code 1003, as openAlarmBox does.
                            if (FormatUtil.isSameString(message.getCategory(), "gift")) {
                                if (AppState.currentUser != null) {
                                    AppState.currentUser.setUnreadNotificationCount(AppState.currentUser.getUnreadNotificationCount() + 1);
                                }
                                runOnUiThread(() -> refreshNotificationBadge());

                                showSnackbar(content, true, view -> {
                                    Intent intent = new Intent(PushNotificationActivity.this, AlramActivity.class);
                                    startActivityForResult(intent, 1003);
                                });
                                return;
                            } else {
                                // bannedUser is handled only while an auth token exists: app
                                // services are re-initialised, then a non-cancelable dialog is
                                // shown whose OK closes every activity in the task via
                                // finishAffinity.
                                if (FormatUtil.isSameString(message.getComponent(), "bannedUser")) {
                                    if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
                                        AppConfig.initAppServices();
                                        runOnUiThread(()->{
                                            String contentMessage = title;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(PushNotificationActivity.this);
                                            builder.setTitle(getString(R.string.app_name));
                                            // Dialog text: a non-blank notificationText plus the
                                            // banned submessage; otherwise body if non-blank, else
                                            // title.
                                            if (FormatUtil.isBlank(notificationText)) {
                                                if (!FormatUtil.isBlank(body)) {
                                                    contentMessage = body;
                                                }
                                            } else {
                                                contentMessage = notificationText + getString(R.string.banned_user_submessage);
                                            }
                                            builder.setMessage(contentMessage);
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(getString(R.string.app_ok), (dialog, which) -> {

                                                dialog.dismiss();
                                                finishAffinity();
                                            });
                                            builder.show();
                                        });

                                    }
                                } else if (FormatUtil.isSameString(message.getComponent(), "notified")) {
                                    // notified pushes show nothing; they only raise the count and
                                    // refresh the badge, and only when a user is present.
                                    if (AppState.currentUser != null) {
                                        AppState.currentUser.setUnreadNotificationCount(AppState.currentUser.getUnreadNotificationCount() + 1);
                                        //안읽은 알림개수에 대한 처리
                                        runOnUiThread(() -> {
                                            refreshNotificationBadge();
                                        });
                                    }
                                    return;
                                } else if (FormatUtil.isSameString(message.getComponent(), "toastNoti")) {
                                    //toast용
                                    if (AppState.currentUser != null) {
                                        // toastNoti raises the count when a user exists, then
                                        // shows an action-less snackbar that refreshes the badge
                                        // first.
                                        AppState.currentUser.setUnreadNotificationCount(AppState.currentUser.getUnreadNotificationCount() + 1);
                                    }
                                    showSnackbar(content, true, null);
                                    return;
                                } else if (FormatUtil.isSameString(message.getComponent(), "qna")) {
                                   //1:1답변
                                    if (AppState.currentUser != null) {
                                        AppState.currentUser.setUnreadNotificationCount(AppState.currentUser.getUnreadNotificationCount() + 1);
                                    }
                                    showSnackbar(content, true, view -> {
                                        Intent intent = new Intent(PushNotificationActivity.this, QnaDetailActivity.class);
                                        // Long.parseLong requires componentId to be a decimal
                                        // number; the parse runs only when the user taps the
                                        // action.
                                        intent.putExtra("ID", Long.parseLong(message.getComponentId()));
                                        startActivityForResult(intent, 2000);
                                    });
                                    return;
                                } else {
                                    //component  별도 처리 없을 경우 일반 알림만
                                    showSnackbar(content, false, null);
                                    return;
                                }
                            }
                        }

                        // Reached only by URL pushes. Message categories raise the
                        // message count; the rest raise the notification count.
                        if (!FormatUtil.isBlank(AppSettings.getAuthToken()) && AppState.currentUser != null) {
                            if (FormatUtil.isSameString(category, "message") || FormatUtil.isSameString(category, "privateMessage")) {
                                AppState.currentUser.setUnreadConfirmMessageCount(AppState.currentUser.getUnreadConfirmMessageCount() + 1);
                            } else {
                                AppState.currentUser.setUnreadNotificationCount(AppState.currentUser.getUnreadNotificationCount() + 1);
                            }

                            runOnUiThread(() -> {
                                refreshNotificationBadge();
                            });
                        }
                    } else {
                        //without category
                        if (!FormatUtil.isBlank(body)) {
                            showSnackbar(body, false, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts all work to the UI thread. The snackbar is attached to the content root with white
     * text, and an Open action is added only when a listener is given; isBadgePush refreshes the
     * badge before showing.
     */
    private void showSnackbar(String message, boolean isBadgePush, View.OnClickListener action) {
        runOnUiThread(() -> {
            if (isBadgePush) {
                refreshNotificationBadge();
            }
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            if (action != null) {
                snackbar.setAction(R.string.open, action);
            }
            snackbar.show();
        });
    }

    /**
     * push 메시지를 받았을때 카테고리에 따른 별도 처리합니다.
     */
    protected void openPushTarget(FCMModel message) {
        String category = message.getCategory();

        // Checks run in order: gift/post, then message types, then URL. A gift push that also
        // carries a URL therefore opens the alarm box, not the web page.
        if (FormatUtil.isSameString(category, "gift") || FormatUtil.isSameString(category, "post")) {
            openAlarmBox();
        } else if (FormatUtil.isSameString(category, "message") || FormatUtil.isSameString(category, "privateMessage")) {
            // A message push without a componentId does nothing when tapped.
            if (message.getComponentId() != null) {
                String title = getString(R.string.message_receive_box);
                openMessageDetail(Long.parseLong(message.getComponentId()), title);
            }
        } else if (FormatUtil.isUrl(message.getUrl())) {
            String title;
            // The web page title is notice, event or the generic alarm title, chosen by category.
            if (FormatUtil.isSameString(category, "notice")) {
                title = getString(R.string.notice_title_text);
            } else if (FormatUtil.isSameString(category, "event")) {
                title = getString(R.string.event_title);
            } else {
                title = getString(R.string.alram_title);
            }
            String url = message.getUrl();
            //첨부된 url이 있는 경우는 해당 페이지로 이동합니다.
            runOnUiThread(() -> WebActivity.Companion.start(PushNotificationActivity.this, url, title));
        }
    }


    /**
     * Hook called for gift pushes that carry a URL; the default does nothing.
     */
    protected void onGiftPushReceived() {

    }

    /**
     * 갱신이 필요할때 활성화 가능한 부분
     */
    protected void refreshNotificationBadge() {

    }

    private void openMessageDetail(long messageId, String title) {
        //메시지를 열었을때는 클리어 시키자
        CommonApiManager.INSTANCE.setLoggedInUpdate(true);
        Intent intent = new Intent(PushNotificationActivity.this, MessageDetailActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE_ID", messageId);
        intent.putExtra("RESULT", true);
        // Both branches use request code 2000, the same code the QnA detail uses; on Lollipop and
        // newer the start goes through ActivityCompat with no options bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityCompat.startActivityForResult(PushNotificationActivity.this, intent, 2000, null);
        } else {
            startActivityForResult(intent, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribing here means only the foreground activity reacts to pushes; clearing the
        // field lets the next onResume subscribe again.
        if (busSubscriber != null) {
            busSubscriber.unsubscribe();
            busSubscriber = null;
        }
    }

    private void openAlarmBox() {
        // Skipped when the current screen already is the alarm activity, so tapping does not stack
        // a second copy.
        if (!(this instanceof AlramActivity)) {
            //이미 알림함이 아니면
            runOnUiThread(() -> {
                Intent intent = new Intent(this, AlramActivity.class);
                startActivityForResult(intent, 1003);
            });
        }
    }
}
