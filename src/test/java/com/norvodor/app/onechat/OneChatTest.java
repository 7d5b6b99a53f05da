package com.norvodor.app.onechat;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvodor.app.AppRun;
import com.norvodor.app.OneChatActivity;
import com.norvodor.app.R;
import com.norvodor.app.SplashActivity;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat2.OneChatListManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.model.LoginRequest;
import com.norvodor.app.model.LoginResponse;
import com.norvodor.app.widget.ChatApplyDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One-to-one chat (J21, J22): invitation, accept or decline, the chat, the list of open chats, reporting. */
@RunWith(RobolectricTestRunner.class)
public class OneChatTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final List<Partner> partners = new ArrayList<>();
    private String origin;

    @Before
    public void startBackend() throws Exception {
        origin = backend.start();
        OneChatListManager.Companion.getInstance().clearChats();
        AppSettings.setChatSettingOne("Y");
        CommonApiManager.INSTANCE.setAllUpdate();
        // What LoginActivity keeps of the tester's login, the chat word filter among it.
        LoginRequest request = new LoginRequest();
        request.setEmail("tester@norvodor.test");
        request.setPassword("test1234!");
        LoginResponse r = NMApplication.getInstance().getCommonRestClient().login(request).execute().body();
        AppState.currentUser = r.getLoginUser();
        AppSettings.setAuthToken(r.getUserAccessToken());
        AppSettings.setUserInfo(r.getLoginUser());
        AppSettings.setChatWordFilter(r.getChatWordfilter());
    }

    @After
    public void stopBackend() throws Exception {
        for (Partner p : partners) p.close();
        backend.stop();
    }

    /** The app as its launcher starts it, with the tester's login stored: Splash, then MainActivity. */
    private static MainActivity start() {
        return (MainActivity) AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 8000);
    }

    private Partner partner(Partner p) {
        partners.add(p);
        return p;
    }

    /** Once the tester's chat socket is in the lobby (or a room), the friend invites; the dialog shown. */
    private Dialog invited(Partner[] friend, Class<? extends Dialog> type) {
        assertTrue(AppRun.until(() -> backend.onChat("u1001", false), 8000));
        friend[0] = partner(Partner.inviting(origin));
        assertTrue(AppRun.until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 8000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The texts of the chat's rows, messages and notices. */
    private static List<String> rows(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerview_chat);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textview_msg);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    @Test
    public void invitationDeclinedTellsTheInviterAndAcceptedOpensTheChat() {
        MainActivity main = start();
        Partner[] friend = new Partner[1];
        Dialog dialog = invited(friend, ChatApplyDialog.class);
        assertEquals("친구 님이 1:1 대화를 신청했습니다.", text(dialog, R.id.textview_title));
        dialog.findViewById(R.id.dialog_button_negative).performClick();
        assertTrue(AppRun.until(() -> friend[0].got("REJECT", null) != null, 8000));
        assertEquals("테스터", friend[0].got("REJECT", null).get("target_username").getAsString());

        dialog = invited(friend, ChatApplyDialog.class);
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        Activity chat = AppRun.follow(main, 5000);
        assertTrue(chat instanceof OneChatActivity);
        assertEquals("친구", ((TextView) chat.findViewById(R.id.textview_name)).getText().toString());
        assertTrue(AppRun.until(() -> backend.onChat("u1001", true), 8000));
        Partner date = partner(Partner.inDate(origin));
        date.send("DATE", "cmd", "MSG", "msg", "안녕하세요");
        assertTrue(AppRun.until(() -> rows(chat).contains("안녕하세요"), 8000));
    }
}
