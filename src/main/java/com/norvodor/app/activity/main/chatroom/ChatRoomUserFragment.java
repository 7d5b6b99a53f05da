/*
 * Shows the participant list of a chat room, with a room info header row on top. setup must run
 * before the view is created: it stores the room, the signed-in user, the REST client and the
 * click listener, and returns the SocketListener through which socket events edit the list or ask
 * for a reload. loadMore fetches users 30 per page through getRoomJoinUserList. reload starts it
 * at page 1, and checkLoadMore calls it when scrolling nears the end. The inner adapter keeps the
 * header at position 0 and merges REST pages and socket joins by user id.
 */
package com.norvodor.app.activity.main.chatroom;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norvodor.app.R;
import com.norvodor.app.activity.main.chat.ChatUserViewHolder;
import com.norvodor.app.activity.main.chat.RoomHeaderViewHolder;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.RestClientV1;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.ChatRoom;
import com.norvodor.app.model.ChatRoomJoinUser;
import com.norvodor.app.model.RoomChatUserModel;
import com.norvodor.app.model.SocketRoomNotifyModel;
import com.norvodor.app.model.SocketUserModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;

import java.util.ArrayList;

import retrofit2.Response;

public class ChatRoomUserFragment extends Fragment {
    private User user;
    private ChatRoom room;
    private RestClientV1 restClient;
    private String roomId;
    private RoomActionListener listener;

    /**
     * Next page to request, starting at 1; it advances only when a response body arrives.
     */
    private int page = 1;
    /**
     * Cleared by a page whose list is null or has fewer than 30 users; reload sets it back.
     */
    private boolean hasMore = true;
    /**
     * True when the fragment is recreated from saved state. initViews is then skipped, so
     * progressBar, userRecycler and userAdapter stay null.
     */
    private boolean restored = false;
    /**
     * Set in setup when the user's chat level is 3 or more, and passed to every user row's bind.
     */
    private boolean isHighLevel = false;

    private RecyclerView userRecycler;
    private ProgressBar progressBar;
    /**
     * Progress bar visibility also acts as the in-flight guard: VISIBLE while a page request runs,
     * GONE otherwise.
     */
    private UserListAdapter userAdapter = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roomchat_right, container, false);
        if (!restored) initViews(view);
        return view;
    }

    /**
     * When no pages remain, it only hides the progress bar, which reopens the guard in
     * checkLoadMore. Otherwise it requests the current page with 30 per page, and both outcomes
     * end in onUsersLoaded.
     */
    private void loadMore() {
        if (!hasMore) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        restClient
                .getRoomJoinUserList(roomId, page, 30)
                .enqueue(new NMCallBack<ChatRoomJoinUser>(getActivity(), true, true) {
                    @Override
                    protected void onSuccess(Response<ChatRoomJoinUser> response) {
                        onUsersLoaded(response.body());
                    }

                    @Override
                    protected void onFailure(APIError error) {
                        onUsersLoaded(null);
                    }
                });
    }

    private void onUsersLoaded(ChatRoomJoinUser response) {
        progressBar.setVisibility(View.GONE);
        // A null body or a failed call leaves hasMore and the page number unchanged, so another
        // scroll near the end requests the same page again.
        if (response == null) return;
        // The page counts as used before its list is checked, so a null list still moves page
        // forward.
        page++;
        ArrayList<RoomChatUserModel> list = response.getList();
        if (list == null) {
            hasMore = false;
            return;
        }
        // A short page, for example 12 of 30, is taken as the last one.
        if (list.size() < 30) hasMore = false;
        // totalCount becomes the room's current user count shown in the header.
        userAdapter.addUsers(response.getTotalCount(), list);
    }

    // Loads the next page once the scroll position is within three screens of the end.
    private synchronized void checkLoadMore() {
        // Scroll measures are pixel values, not item counts.
        if (progressBar.getVisibility() == View.GONE && hasMore) {
            int visibleThreshold = 3;
            int visibleItemCount = userRecycler.computeVerticalScrollExtent();
            int totalItemCount = userRecycler.computeVerticalScrollRange();
            int pastItemCount = userRecycler.computeVerticalScrollOffset();
            // With an extent of 800 and a range of 4000, a load starts once the offset passes 4000
            // - 2400 = 1600, that is, when less than two screens remain below the visible area.
            if (totalItemCount - visibleItemCount * visibleThreshold < pastItemCount) {
                // Checked again just before loading, and the method is synchronized, so two scroll
                // events cannot both start a request.
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMore();
                }
            }
        }
    }

    private void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        userRecycler = (RecyclerView) view.findViewById(R.id.roomchat_right_recycler);
        userRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        userRecycler.setLayoutManager(layoutManager);
        // The adapter starts from an empty list, and its constructor adds the header row, so the
        // list first shows only the header.
        userAdapter = new UserListAdapter(
                getActivity(),
                new ArrayList<>(),
                room,
                listener);
        userRecycler.setAdapter(userAdapter);
        userRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checks only when scrolling stops or a fling settles, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE ||
                        RecyclerView.SCROLL_STATE_SETTLING == newState) {
                    checkLoadMore();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }


    /**
     * Events driven from the socket side. The implementation below forwards each one to the
     * adapter or to reload, so initViews must have run before any arrives.
     */
    public interface SocketListener {
        void onUserChanged(boolean isConnected, boolean isJoined, SocketUserModel userModel);

        void onRoomNotify(SocketRoomNotifyModel notifyModel);

        void onSubtitleChanged(String subtitle);

        void onReloadRequested(boolean forceReload);
    }

    /**
     * Given to both row view holder types, which report clicks through it.
     */
    public interface RoomActionListener {
        void onUserClicked(String userId);

        void onWhisperRequested(String nick, String userId);

        void onMenuRequested(String nick);
    }

    private final SocketListener socketListener = new SocketListener() {
        @Override
        public void onUserChanged(boolean isConnected, boolean isJoined, SocketUserModel userModel) {
            // Passes along the current paging flag with the change.
            userAdapter.applyUserChange(isConnected, hasMore, isJoined, userModel);
        }

        @Override
        public void onRoomNotify(SocketRoomNotifyModel notifyModel) {
            userAdapter.applyRoomNotify(notifyModel);
        }

        @Override
        public void onSubtitleChanged(String subtitle) {
            userAdapter.updateSubtitle(subtitle);
        }

        @Override
        public void onReloadRequested(boolean forceReload) {
            reload(forceReload);
        }
    };

    /**
     * user must be non-null because its chat level is read here. Returns the single socketListener
     * instance held by this fragment.
     */
    public SocketListener setup(String roomId, ChatRoom room, User user, RestClientV1 restClient, RoomActionListener listener) {
        this.room = room;
        this.user = user;
        this.isHighLevel = user.getChatLevel() >= 3;
        this.restClient = restClient;
        this.roomId = roomId;
        this.listener = listener;
        return socketListener;
    }

    /**
     * Clears the list back to the header alone, restarts at page 1 and fetches at once. The
     * progress bar is shown first, so checkLoadMore will not start a second request in the
     * meantime.
     */
    private void reload(boolean forceReload) {
        progressBar.setVisibility(View.VISIBLE);
        // The adapter is notified here, and refreshed again when the first page arrives
        // through addUsers.
        userAdapter.resetUsers(true);
        page = 1;
        hasMore = true;
        loadMore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Rows are SocketUserModel items. View type 1 is the room info header, bound to room and the
     * signed-in user; any other type is a user row. The list passed in is kept and edited in
     * place.
     */
    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context context;
        final ArrayList<SocketUserModel> users;
        final LayoutInflater inflater;
        final RoomActionListener listener;
        final ChatRoom room;

        public UserListAdapter(Context context, ArrayList<SocketUserModel> models, ChatRoom room, RoomActionListener listener) {
            this.context = context;
            this.users = models;
            inflater = LayoutInflater.from(context);
            this.room = room;
            // Copies the locally stored whisper and join preferences into the room's user settings
            // before the first bind.
            this.room.getUserSetting().setAllowWhisper(AppSettings.getChatSettingWhisper());
            this.room.getUserSetting().setAllowJoin(AppSettings.getChatSettingJoin());
            this.listener = listener;
            ensureHeader(false);
        }

        // Keeps the room info header (view type 1) as the first row.
        private void ensureHeader(boolean notify) {
            // Adds a header at 0 to an empty list, or in front of a first row of view type 0; a
            // list already headed by a type-1 row is left as it is. With a null room nothing is
            // added, though notify still refreshes.
            if (room != null)
                if (users.size() > 0) {

                    if (users.get(0).getViewType() == 0) {
                        SocketUserModel head = new SocketUserModel();
                        head.setViewType(1);
                        users.add(0, head);
                    }
                } else {
                    SocketUserModel head = new SocketUserModel();
                    head.setViewType(1);
                    users.add(0, head);
                }
            if (notify) notifyDataSetChanged();
        }

        /**
         * The header is always row 0, so only that row is redrawn.
         */
        public void updateSubtitle(String subtitle) {
            room.setSubtitle(subtitle);
            notifyItemChanged(0);
        }

        public void applyRoomNotify(SocketRoomNotifyModel notifyModel) {
            try {
                // NOTIFY carries absolute totals as strings; they are applied and the header
                // redrawn only when one of them differs. Other types carry a recommendation delta:
                // recomSum 5 with recom_count "2" gives 7. All parsing happens before any field is
                // set, so a parse error or null value is swallowed and leaves the room unchanged.
                if (notifyModel.getType() == SocketRoomNotifyModel.TYPE.NOTIFY) {
                    int pointSum = Integer.parseInt(notifyModel.getPoint_sum());
                    int recSum = Integer.parseInt(notifyModel.getRecom_sum());
                    int joinCount = Integer.parseInt(notifyModel.getJoin_user_count());

                    if (pointSum != room.getPointSum() ||
                            recSum != room.getRecomSum() ||
                            joinCount != room.getJoinUserCount()
                            ) {
                        room.setPointSum(pointSum);
                        room.setRecomSum(recSum);
                        room.setJoinUserCount(joinCount);
                        notifyItemChanged(0);

                    }
                } else {
                    room.setRecomSum(
                            room.getRecomSum() +
                                    Integer.parseInt(notifyModel.getRecom_count()));
                    notifyItemChanged(0);
                }
            } catch (Exception exc) {
            }
        }

        private void resetUsers(boolean notify) {
            this.users.clear();
            ensureHeader(notify);
        }

        /**
         * Scans user rows only. For isMe it returns the slot just after the first "ME" row;
         * otherwise it returns the index of the first "MEMBER" row, so the new user lands ahead of
         * members. With no match it returns the size, which appends. For [header, ME, MEMBER,
         * MEMBER], both cases give 2.
         */
        private int findGroupPosition(boolean isMe) {
            final int userCount = users.size();
            for (int i = 0; i < userCount; i++) {
                SocketUserModel user = users.get(i);
                if (user.getViewType() == 0) {
                    if (isMe && user.getUser_group().equals("ME")) return i + 1;
                    if (!isMe && user.getUser_group().equals("MEMBER")) return i;
                }
            }
            return userCount;
        }

        /**
         * A leave removes the first user row with the same id. On a join, "OPER" goes after the ME
         * row and "MANAGER" before the first member; other groups are appended only when
         * isConnected. Someone already listed just gets the new group in place. Every path except
         * the dropped unconnected join ends in a full refresh.
         */
        private void applyUserChange(boolean isConnected, boolean hasMore, boolean isJoined, SocketUserModel user) {
            int insertIndex = -1;
            if (!isJoined) {
                final int userCount = users.size();
                for (int i = 0; i < userCount; i++) {
                    SocketUserModel current = users.get(i);
                    if (current != null && current.getViewType() != 1) {
                        if (current.getUserid() != null
                                && current.getUserid().equals(user.getUserid())) {
                            users.remove(i);
                            break;
                        }
                    }
                }
            } else {
                switch (user.getUser_group()) {
                    case "OPER":
                        insertIndex = findGroupPosition(true);
                        break;

                    case "MANAGER":
                        insertIndex = findGroupPosition(false);
                        break;

                    default:
                        if (!isConnected) return;
                        break;
                }
                upsertUser(insertIndex, user);
            }
            notifyDataSetChanged();
        }

        /**
         * newList must be non-null; onUsersLoaded returns early on a null list. Whisper is set to
         * "N" for the signed-in user and for nicknames starting with the guest prefix, and to "Y"
         * otherwise. Ids already present only have their group updated, so a page that overlaps
         * socket joins adds no second row.
         */
        public void addUsers(int totalCount, ArrayList<RoomChatUserModel> newList) {
            for (RoomChatUserModel newUser : newList) {
                SocketUserModel user = new SocketUserModel();
                user.setUsername(newUser.getNick());
                user.setProfile_img(newUser.getProfileImageUrl());
                user.setUserid(newUser.getUserId());
                user.setUser_group(newUser.getUserGroup());
                user.setFace_icon(newUser.getGradeIcon());
                if (FormatUtil.isSameString(ChatRoomUserFragment.this.user.getId(), newUser.getUserId()) ||
                        newUser.getNick().startsWith(getString(R.string.guest_prefix))
                ) {
                    user.setAllow_whisper("N");
                } else
                    user.setAllow_whisper("Y");

                upsertUser(-1, user);
            }
            if (room != null)
                room.setCurrentUserCount(String.valueOf(totalCount));
            // Refreshes the whole list, including the header's new user count.
            ensureHeader(true);
        }

        /**
         * Matches by user id, and a match only takes the new group without moving. insertIndex -1
         * appends; any other value must lie within 0 and the current size.
         */
        private void upsertUser(int insertIndex, SocketUserModel user) {
            for (SocketUserModel current : users) {
                if (current.getUserid() != null &&
                        current.getUserid().equals(user.getUserid())) {
                    current.setUser_group(user.getUser_group());
                    return;
                }
            }
            if (insertIndex == -1) {
                users.add(user);
            } else {
                users.add(insertIndex, user);
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder holder;
            // Type 1 inflates the room info header; every other type gets a user row.
            if (type == 1) {
                View view = inflater.inflate(R.layout.header_roomchat_info, viewGroup, false);
                holder = new RoomHeaderViewHolder(view, listener);
            } else {
                View view = inflater.inflate(R.layout.header_roomchat_row, viewGroup, false);
                holder = new ChatUserViewHolder(view, listener);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SocketUserModel user = users.get(position);
            if (user.getViewType() == 1) {
                RoomHeaderViewHolder viewHolder1 = (RoomHeaderViewHolder) viewHolder;
                viewHolder1.bind(room, ChatRoomUserFragment.this.user);
            } else {
                ChatUserViewHolder holder = (ChatUserViewHolder) viewHolder;
                holder.bind(user, isHighLevel);
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * The row's own view type picks the holder, so a header model must keep type 1 or the cast
         * in onBindViewHolder fails.
         */
        @Override
        public int getItemViewType(int position) {
            return users.get(position).getViewType();
        }
    }
}
