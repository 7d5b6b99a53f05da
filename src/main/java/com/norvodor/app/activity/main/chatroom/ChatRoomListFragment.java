/*
 * Shows the lobby list of chat rooms in a pull-to-refresh RecyclerView, and sends a tapped room to
 * joinChatRoom after checking guest access. loadRooms asks restClient.getChatRoomList() for the
 * rooms. showRooms copies the result into the adapter's list, giving each room a view rank and
 * adding placeholder rows. A ChatSocketManager built in onCreateView is switched to channel 6 on
 * resume for signed-in users and disconnected on pause; its callbacks show a loading dialog or
 * trigger a reload. The resumed flag, cleared by clearData and set again by onDataChanged, gates
 * every load, since all loads go through loadRooms.
 */
package com.norvodor.app.activity.main.chatroom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvodor.app.R;
import com.norvodor.app.activity.base.RoomJoinFragment;
import com.norvodor.app.activity.betting.BettingPresenter;
import com.norvodor.app.activity.betting.BettingView;
import com.norvodor.app.activity.main.MainView;
import com.norvodor.app.activity.main.adapter.RoomListAdapter;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat.ChatSocketManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.GlideCacheClearTask;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.widget.AlertDialogs;
import com.norvodor.app.widget.ChatApplyDialog;
import com.norvodor.app.widget.ItemDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class ChatRoomListFragment extends RoomJoinFragment implements MainView {
    private View rootView = null;
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Backing list handed to roomAdapter. showRooms clears and refills it, then passes it to
     * setRooms, so it holds the server rooms mixed with view-type-1 placeholder rows.
     */
    private ArrayList<ChatRoom> rooms = null;
    private RecyclerView roomRecycler;
    private RoomListAdapter roomAdapter = null;

    private ChatSocketManager roomSocket;
    private BettingView chatListener;
    /**
     * Gates loadRooms and the reload in onResume. clearData sets it to false and onDataChanged
     * sets it back to true. It starts true so that the first resume loads.
     */
    private boolean resumed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rooms = new ArrayList<>();
        // A view kept from an earlier call is detached from its old parent and reused, skipping
        // the setup and socket creation below; rooms is still replaced above on this path.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_room, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_container);
        refreshLayout.setProgressBackgroundColor(R.color.named_red);
        refreshLayout.setColorSchemeResources(R.color.named_white);
        // A pull reloads with the Glide cache cleared but without the progress dialog. The pull
        // spinner is stopped later in showRooms or in onFailure.
        refreshLayout.setOnRefreshListener(() -> loadRooms(false, true));

        roomRecycler = (RecyclerView) rootView.findViewById(R.id.room_recyclerview);
        roomRecycler.addItemDecoration(new ItemDividerDecoration(getContext(), R.drawable.divider_item_list_gray));
        roomRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        roomRecycler.setLayoutManager(layoutManager);

        roomAdapter = new RoomListAdapter(getActivity(), rooms);
        roomRecycler.setAdapter(roomAdapter);

        // A guest (no stored auth token) gets an alert instead of a join when the room asks for
        // join points above zero or a join level above zero. Other taps join the room and, for
        // rooms ranked below 10, record an analytics event with the list position and rank.
        roomAdapter.setRoomClickListener(
                (room, position) -> {
                    if (!AppSettings.hasAuthToken()) {
                        if (room.getJoinPoint() > 0) {
                            notifyShortPoint(getString(R.string.chatting_message_payment_room_guest));
                            return;
                        }
                        if (room.getJoinLevel() > 0) {
                            notifyShortPoint(getString(R.string.chatting_message_member_only_room));
                            return;
                        }
                    }
                    joinChatRoom(room);
                    if (room.getRank() < 10) {
                        NMApplication.getInstance().trackEvent("방채팅 로비"
                                , String.valueOf(position),
                                String.valueOf(room.getRank()));
                    }
                }
        );

        // Applies the same guest checks, join and tracking as the listener above, for clicks
        // reported through setBestRoomClickListener.
        roomAdapter.setBestRoomClickListener(
                (room, position) -> {
                    if (!AppSettings.hasAuthToken()) {
                        if (room.getJoinPoint() > 0) {
                            notifyShortPoint(getString(R.string.chatting_message_payment_room_guest));
                            return;
                        }
                        if (room.getJoinLevel() > 0) {
                            notifyShortPoint(getString(R.string.chatting_message_member_only_room));
                            return;
                        }
                    }
                    joinChatRoom(room);
                    if (room.getRank() < 10) {
                        NMApplication.getInstance().trackEvent("방채팅 로비"
                                , String.valueOf(position),
                                String.valueOf(room.getRank()));
                    }
                }
        );
        // The socket is created once per inflated view with roomListener as its callback; onResume
        // switches its channel and onPause disconnects it.
        initSocket();
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception here is swallowed and restClient keeps its earlier value.
        try {
            restClient = ((NMApplication) getActivityOrContext().getApplication()).getRestClient();
        } catch (Exception exp) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while clearData has cleared resumed. Otherwise the list reloads with progress
        // and a cache clear, and only users with a non-blank auth token are switched to channel 6.
        if (resumed) {
            loadRooms(true, true);
            if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
                roomSocket.changeChannel(6);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects on every pause, whatever the resumed flag says.
        roomSocket.disconnect();
    }

    private void initSocket() {
        roomSocket = new ChatSocketManager(getActivity(), restClient, roomListener);
    }

    public void setChatListener(BettingView chatListener) {
        this.chatListener = chatListener;
    }

    /**
     * Socket callbacks. User and message events are ignored; a confirm dialog is forwarded only
     * when chatListener has been set. clearList and hideLoading post to the UI thread and do
     * nothing when the activity is gone or finishing.
     */
    private final BettingPresenter roomListener = new BettingPresenter() {
        @Override
        public void showUser(User user) {

        }

        @Override
        public void showConfirmDialog(String title, String msg, String positive, ChatApplyDialog.OnChatApplyListener listener) {
            if (chatListener != null)
                chatListener.showConfirmDialog(title, msg, positive, listener);
        }

        @Override
        public void addMessage(SocketMessageModel model) {
        }

        @Override
        public void clearList() {
            final Activity activity = ChatRoomListFragment.this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    NMApplication app = (NMApplication) activity.getApplication();
                    app.showLoadingDialog();
                });
            }
        }

        @Override
        public void hideLoading() {
            final Activity activity = ChatRoomListFragment.this.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> {
                try {
                    // Reloads with progress but keeps the image cache; anything thrown is
                    // swallowed.
                    loadRooms(true, false);
                } catch (Exception exp) {
                }
            });
        }
    };

    /**
     * Reloads with progress and without clearing the image cache.
     */
    @Override
    public void onEmptyError() {
        loadRooms(true, false);
    }

    /**
     * Turns loading back on before the reload, undoing clearData.
     */
    @Override
    public void onDataChanged() {
        resumed = true;
        if (!FormatUtil.isBlank(AppSettings.getAuthToken())) {
            roomSocket.changeChannel(6);
        }
        loadRooms(true, false);
    }

    /**
     * Blocks further loads until onDataChanged, drops the socket and hides progress.
     */
    @Override
    public void clearData() {
        resumed = false;
        roomSocket.disconnect();
        hideProgress();
    }

    @Override
    public void showHistory() {
    }

    @Override
    public void showGameHistory() {
    }

    @Override
    public void showBettingUsers() {
    }

    /**
     * hasProgress shows the progress dialog before the request. clearCache, which needs a non-null
     * context, clears the Glide cache and stores today's stamp as the image caching day. Success
     * goes to showRooms; failure hides progress, stops the pull spinner and passes the error to
     * onErrorCheck. Any exception thrown while starting the call is swallowed.
     */
    private void loadRooms(boolean hasProgress, boolean clearCache) {
        try {
            if (!resumed) return;
            if (hasProgress) showProgress();
            Context context = getContext();
            if (context != null && clearCache) {
                new GlideCacheClearTask(context).clear();
                AppSettings.setImageCachingDay(SystemUtil.todayStamp());
            }
            restClient
                    .getChatRoomList()
                    .enqueue(new NMCallBack<List<ChatRoom>>(getActivity(), false, false) {
                        @Override
                        protected void onSuccess(Response<List<ChatRoom>> response) {
                            showRooms((ArrayList<ChatRoom>) response.body());
                        }

                        @Override
                        protected void onFailure(APIError error) {
                            if (isProgressShowing()) hideProgress();
                            refreshLayout.setRefreshing(false);
                            onErrorCheck(error, true, true, false);
                        }
                    });

        } catch (Exception exc) {
        }
    }

    /**
     * After onDestroy nulls roomRecycler, a late response only hides progress. Otherwise each
     * room's view rank is its index in the server order, taken before placeholders are inserted.
     * For example, the fourth room keeps view rank 3 while it sits at position 4.
     */
    private void showRooms(ArrayList<ChatRoom> rooms) {
        if (roomRecycler == null) {
            if (isProgressShowing()) hideProgress();
            return;
        }
        this.rooms.clear();

        // A null body still yields one row, because addPlaceholderRow appends a placeholder to any
        // list shorter than three.
        if (rooms != null) {
            final int size = rooms.size();
            for (int i = 0; i < size; i++) {
                ChatRoom room = rooms.get(i);
                room.setViewRank(i);
                this.rooms.add(room);
            }
        }
        addPlaceholderRow();
        refreshLayout.setRefreshing(false);
        roomAdapter.setRooms(this.rooms);
        if (isProgressShowing()) hideProgress();
    }

    // Inserts a row of view type 1 at the end of short lists, otherwise after the third room and every eleventh position.
    private void addPlaceholderRow() {
        // Without a recycler or an activity, no placeholder is added.
        if (roomRecycler == null || getActivity() == null) return;
        // This one instance is reused for every slot the loop below fills.
        ChatRoom placeholder = new ChatRoom();
        placeholder.setVIEW_TYPE(1);
        if (rooms.size() < 3) {
            rooms.add(placeholder);
        } else {
            // The bound is read again after each insert, so the list grows while the loop runs.
            // With 20 rooms, placeholders go in at 3 (size 21), at 11 (size 22) and at 22, the
            // end; then 33 exceeds 23 and the loop stops. With exactly 3 rooms, the only
            // placeholder lands at 3, the end.
            for (int i = 0; i <= rooms.size(); i += 11) {
                if (i == 0) {
                    rooms.add(3, placeholder);
                } else {
                    rooms.add(i, placeholder);
                }
            }
        }
    }

    /**
     * Shows the paid-room alert title with the given message and no button listener.
     */
    private void notifyShortPoint(String message) {
        AlertDialogs.showAlertTitled(getActivity()
                , getString(R.string.room_paid_alert_title)
                , message
                , null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the recycler makes responses that arrive later skip the list update in
        // showRooms.
        roomRecycler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
