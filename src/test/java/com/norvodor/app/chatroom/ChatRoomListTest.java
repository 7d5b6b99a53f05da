package com.norvodor.app.chatroom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.norvodor.app.AppRun;
import com.norvodor.app.R;
import com.norvodor.app.activity.main.MainActivity;
import com.norvodor.app.activity.main.NMRoomChatActivity;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.CommonApiManager;
import com.norvodor.app.widget.RoomPasswordDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

import static com.norvodor.app.chatroom.RoomRun.logIn;
import static com.norvodor.app.chatroom.RoomRun.row;
import static com.norvodor.app.chatroom.RoomRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the room list (MainActivity's first page), live through the lobby socket, and joining a room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ChatRoomListTest {
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppSettings.clearAuth();
        AppConfig.lastCheckTime = 0;
        CommonApiManager.INSTANCE.setAllUpdate();
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    @Test
    public void memberSeesLiveRoomListAndJoinsAPasswordRoom() throws Exception {
        logIn("tester@norvodor.test", "test1234!");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.room_recyclerview);
        assertTrue(AppRun.until(() -> row(list, "자유 수다방") != null, 8000));
        backend.rooms.openRoom("새로 연 방", "u1002", 0);
        assertTrue(AppRun.until(() -> row(list, "새로 연 방") != null, 8000));

        tap(row(list, "비밀 모임"));
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof RoomPasswordDialog, 8000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.edittext)).setText("4321");
        prompt.findViewById(R.id.dialog_button_positive).performClick();
        Intent room = AppRun.nextForResult(main, 8000);
        assertEquals(NMRoomChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("room-secret", room.getStringExtra("ID"));
    }
}
