/*
 * Drives one ladder-game page with an animated board, a countdown, background music and a tab
 * switching between live chat and round history. Time ticks from EventHub go through onTicUpdate.
 * It checks for a maintenance window, tracks a pending round, runs the countdown state machine,
 * requests the round result near second zero, then starts the ladder animation. Two state fields,
 * gameState and roundState, carry the round from READY through READY_COUNT to START and the result
 * request from NONE through READY and REQUEST to SUCCESS. The end of the animation calls
 * reloadRound, which resets both states for the next round. Subscriptions are opened in onResume
 * and closed in onPause, and the chat socket follows the selected tab.
 */
package com.norvodor.app.activity.main.chatroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.activity.betting.BettingAlertView;
import com.norvodor.app.activity.betting.BettingPresenter;
import com.norvodor.app.activity.betting.BettingView;
import com.norvodor.app.activity.main.MainView;
import com.norvodor.app.activity.main.adapter.HistoryAdapter2;
import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat.ChatSocketManager;
import com.norvodor.app.manager.connection.GameManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.GameScoreBoardModel;
import com.norvodor.app.model.GameTimeTic;
import com.norvodor.app.model.HistoryModel;
import com.norvodor.app.model.LadderHistoryItem;
import com.norvodor.app.model.LadderHistoryModel;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.ChatViewPresenter;
import com.norvodor.app.util.EventHub;
import com.norvodor.app.widget.ChatApplyDialog;
import com.norvodor.app.widget.CustomEditText;
import com.norvodor.app.widget.ItemDividerDecoration;
import com.norvodor.app.widget.NMCountDownView;
import com.norvodor.app.widget.NMLadderView;

import rx.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class LadderFragment extends Fragment implements MainView {

    private Activity hostActivity;

    private RelativeLayout gameLayout;
    private NMLadderView ladderView;
    private NMCountDownView countDown;

    private ImageView soundButton;
    private ImageView muteButton;

    private TextView stopTimeText;
    private TextView checkingText;
    private LinearLayout stopLayout;

    private RecyclerView contentRecycler;
    private CustomEditText chatInput;
    private Button sendButton;

    private TabLayout tabLayout;

    private RelativeLayout chatLayout;
    private RelativeLayout historyLayout;

    private RecyclerView historyRecycler;

    /**
     * Seconds captured when a reset tic fell at or under 10 seconds; compared with later tick
     * seconds to decide whether the pending round is still running.
     */
    private int secondsLeft = 0;
    /**
     * Round number expected after a late reset, or -1 when none is pending.
     */
    private int pendingRound = -1;
    /**
     * Cached score board; null makes the next tick fetch it again from GameManager, and a null
     * fetch stops that tick early.
     */
    private GameScoreBoardModel scoreBoard;
    private final int baseValue = 0;

    private MediaPlayer player;
    private AudioManager audioManager;

    /**
     * Both subscribers are created in onResume only when null and are nulled in onPause, so a
     * resume never stacks a second subscription.
     */
    private Subscriber<Integer> countSubscription;
    private Subscriber<GameTimeTic> ticSubscription;

    /**
     * Formats the maintenance start and end passed to new Date(...) in updateStopText; it runs
     * only inside UI-thread runnables.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.KOREA);

    /**
     * Round state: READY, then READY_COUNT once the countdown starts, then START once the ladder
     * animation begins.
     */
    private AppState.StartState gameState = AppState.StartState.READY;
    /**
     * Result request state: NONE, READY while counting down, REQUEST while the call is in flight,
     * SUCCESS once a finished result is stored.
     */
    private AppState.RequestState roundState = AppState.RequestState.NONE;

    private ChatSocketManager ladderManager;
    /**
     * Last tick second seen by handleTimeUpdate; scheduleMusic turns it into a music seek
     * position, and onPause sets it to 300.
     */
    private int elapsedSeconds;
    /**
     * Kept so onDataChanged can replay the latest tick when the page becomes selected again.
     */
    private GameTimeTic lastTic;

    private ChatViewPresenter chatController;
    private BettingView gameController;

    private HistoryAdapter2 historyAdapter;

    /**
     * True while this page is the selected one; board drawing and music playback are skipped while
     * it is false.
     */
    private boolean tabSelected = false;
    /**
     * Set when a result was not ready and the game controller reported unavailable; onDataChanged
     * then re-queries availability instead of replaying the last tick.
     */
    private boolean resumeOnSelect = false;

    /**
     * Routes these callbacks to the chat socket: showAlert sends a chat message, showProgress
     * disconnects and hideProgress switches to channel 1.
     */
    private final BettingAlertView chatListener = new BettingAlertView() {
        @Override
        public void showAlert(String sender, String message) {
            ladderManager.sendMessage(sender, message);
        }

        @Override
        public void showProgress() {
            ladderManager.disconnect();
        }

        @Override
        public void hideProgress() {
            // Channel 1 is the same number this page passes to the chat presenter, history adapter
            // and game controller calls.
            ladderManager.changeChannel(1);
        }
    };

    /**
     * Falls back to casting the context when getActivity() is still null; a non-Activity context
     * throws ClassCastException here.
     */
    private Activity resolveActivity() {
        Activity resolved = getActivity();
        if (resolved == null) {
            resolved = (Activity) getContext();
        }
        return resolved;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any exception is swallowed, so hostActivity can stay null, and every later hostActivity
        // call depends on this succeeding.
        try {
            hostActivity = resolveActivity();
        } catch (Exception ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local LinearLayoutManagers below shadow the historyLayout and chatLayout fields; the
        // fields are still assigned from findViewById first.
        View root = inflater.inflate(R.layout.fragment_sub_ladder_new, container, false);

        // region Bind History Adapter
        historyAdapter = new HistoryAdapter2(getActivity(), 1, new ArrayList<HistoryModel>());

        historyLayout = (RelativeLayout) root.findViewById(R.id.history_layout);
        historyRecycler = (RecyclerView) root.findViewById(R.id.history_recycler);
        LinearLayoutManager historyLayout = new LinearLayoutManager(getActivity());
        historyRecycler.setLayoutManager(historyLayout);
        historyRecycler.setHasFixedSize(true);
        historyRecycler.addItemDecoration(new ItemDividerDecoration(getContext(), R.drawable.divider_game_list));

        historyRecycler.setAdapter(historyAdapter);
        // endregion

        // region Bind Chat Adapter
        chatLayout = (RelativeLayout) root.findViewById(R.id.chat_layout);
        tabLayout = (TabLayout) root.findViewById(R.id.tab);
        // The listener is attached before the chat presenter and socket manager exist; it
        // dereferences both, so a tab selection during view creation would fail.
        tabLayout.addOnTabSelectedListener(tabListener);

        contentRecycler = (RecyclerView) root.findViewById(R.id.content_recycler);
        chatInput = (CustomEditText) root.findViewById(R.id.chat_message_input_edit_text);
        sendButton = (Button) root.findViewById(R.id.chat_message_send_button);
        LinearLayoutManager chatLayout = new LinearLayoutManager(getActivity());
        contentRecycler.setLayoutManager(chatLayout);
        contentRecycler.setHasFixedSize(true);
        // The presenter owns the chat list, input and send button; it reports focus changes
        // through chatCallback and outgoing actions through chatListener.
        chatController = new ChatViewPresenter(getActivity(), 1, contentRecycler, chatInput
                , sendButton, chatCallback, chatListener);
        // endregion

        stopTimeText = (TextView) root.findViewById(R.id.game_stop_time);
        stopLayout = (LinearLayout) root.findViewById(R.id.game_stop_layout);
        checkingText = (TextView) root.findViewById(R.id.history_checking);

        // Ladder views must be bound before createLadderManager, and both need hostActivity, which
        // onAttach has already set.
        bindLadderViews(root);
        createLadderManager();

        return root;
    }

    // 중간탭
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                chatController.onDataChanged();
                chatListener.hideProgress();
                chatLayout.setVisibility(View.VISIBLE);
                historyLayout.setVisibility(View.GONE);
            } else {
                // Leaving the chat tab clears the chat, disconnects the socket and empties
                // messages before history is loaded from the GameManager cache.
                chatController.clearData();
                chatListener.showProgress();
                chatController.resetMessages();

                // A null cached history becomes null here, so setItems gets null rather than an
                // empty list.
                historyAdapter.setItems(toHistoryModels(GameManager.INSTANCE.getLadderHistory()));

                chatLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
            }

            ((NMApplication) hostActivity.getApplication()).trackCategoryEvent("중간탭", "사다리", tab.getText().toString());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // 예외처리 불필요, 모든 처리는 onTabSelected에서 처리.
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // 예외처리 불필요, 모든 처리는 onTabSelected에서 처리.
        }
    };

    // 채팅 소켓 리스너
    private final BettingPresenter socketListener = new BettingPresenter() {
        @Override
        public void showUser(User user) {
            // Socket callbacks can arrive after the activity starts finishing, so UI work is
            // skipped once isFinishing() is true.
            if (!hostActivity.isFinishing() && chatController != null)
                chatController.setUser(user);
        }

        @Override
        public void showConfirmDialog(String title, String message, String confirm, ChatApplyDialog.OnChatApplyListener listener) {
            if (gameController != null) {
                gameController.showConfirmDialog(title, message, confirm, listener);
            }
        }

        @Override
        public void hideLoading() {
            // do not delete (interface method)
        }

        @Override
        public void addMessage(final SocketMessageModel model) {
            if (!hostActivity.isFinishing()) {
                // Socket messages arrive off the UI thread; posting to runOnUiThread keeps the
                // RecyclerView updates on the main thread.
                hostActivity.runOnUiThread(() -> {
                    if (chatController != null)
                        chatController.onSocketMessage(model);
                });
            }
        }

        @Override
        public void clearList() {
            // Shows the application's loading dialog on the UI thread; the chat list itself is not
            // touched here.
            hostActivity.runOnUiThread(() ->
                    ((NMApplication) hostActivity.getApplication()).showLoadingDialog());
        }
    };

    // 사다리 객체 초기화
    private void bindLadderViews(View root) {
        countDown = (NMCountDownView) root.findViewById(R.id.game_ladder_count_down);

        gameLayout = (RelativeLayout) root.findViewById(R.id.game_layout);
        ladderView = (NMLadderView) root.findViewById(R.id.game_view_ladder);
        soundButton = (ImageView) root.findViewById(R.id.btn_sound);
        muteButton = (ImageView) root.findViewById(R.id.btn_sound_mute);

        // 사다리 애니메이션이 끝나면 게임정보 리로드
        ladderView.setOnNMLadderListener(this::reloadRound);

        // The sound button only forwards to the game controller, which must be set through
        // setGameController before any click.
        soundButton.setOnClickListener(v -> gameController.showEmpty());

        // The media player is created once per view; onDestroy releases it and nulls the field.
        initAudio();
    }

    // 채팅 커넥션 매니저 생성
    private void createLadderManager() {
        // Uses the listener above for user, message and dialog events from the socket.
        ladderManager = new ChatSocketManager(hostActivity, NMApplication.getInstance().getRestClient(), socketListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from another activity pauses music, then restarts it at the computed position
        // only if screen audio is enabled.
        resumeMusicIfVisible(AppSettings.isScreenAudio());

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The mute icon shows only while screen audio is off, because setMuteVisible(true) hides
        // it.
        setMuteVisible(AppSettings.isScreenAudio());

        // 프레그먼트가 보이고 있을 경우에만 채팅 소켓 체널 재연결
        if (tabSelected && getUserVisibleHint()) {
            // Reconnects the chat channel only when this page is both selected and visible;
            // onPause has disconnected it.
            chatListener.hideProgress();
        }

        // States are reset on every resume, so any round in progress restarts from READY with the
        // next tick.
        gameState = AppState.StartState.READY;
        roundState = AppState.RequestState.NONE;

        if (ticSubscription == null) {
            EventHub.getInstance().observeTic().subscribe(ticSubscription = new Subscriber<GameTimeTic>() {

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(GameTimeTic timeTic) {
                    onTicUpdate(timeTic);
                }
            });
        }

        if (countSubscription == null) {
            EventHub.getInstance().observeNumber().subscribe(countSubscription = new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Integer count) {
                    // A count of 1 from the number stream refreshes the history list, which
                    // reloadHistoryAdapter does only while the history tab is shown.
                    if (count == 1) {
                        reloadHistoryAdapter();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribing and nulling both subscribers lets onResume subscribe afresh.
        if (ticSubscription != null) {
            ticSubscription.unsubscribe();
            ticSubscription = null;
        }

        if (countSubscription != null) {
            countSubscription.unsubscribe();
            countSubscription = null;
        }

        // Clears round state and cached board, stops the countdown and animation and drops the
        // chat socket while the page is hidden.
        resetState();
        ladderView.stop();
        ladderManager.disconnect();

        // Sets elapsedSeconds to 300, so a scheduleMusic call before the next tick seeks to second
        // 6 (300 - 300 + 5 + 1).
        elapsedSeconds = (5 * 60);
    }

    @Override
    public void onDestroy() {
        // stop() and release() are wrapped because MediaPlayer throws IllegalStateException in
        // some states; the field is nulled only when both succeed.
        if (player != null) {
            try {
                player.stop();
                player.release();
                player = null;
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    /*
    *   Screen Action Methods
    */

    @Override
    public void onDataChanged() {
        // Called when this page becomes active; music positioning and board drawing both check
        // tabSelected, so it is set first.
        tabSelected = true;

        // Music resumes only when a countdown or game is already running.
        scheduleMusic();

        if (tabLayout.getSelectedTabPosition() == 0)
            chatListener.hideProgress();

        // Scores
        if (resumeOnSelect && gameController != null)
            gameController.isAvailable(1);
        else if (lastTic != null)
            onTicUpdate(lastTic);

        // The flag is consumed on every selection, so the re-query happens at most once per
        // pending result.
        resumeOnSelect = false;
    }

    @Override
    public void clearData() {
        // Page deselected: music pauses, the chat socket disconnects and chat messages are
        // cleared.
        tabSelected = false;

        pauseMusic();

        chatListener.showProgress();
        chatController.resetMessages();
    }

    @Override
    public void setLoading(boolean isLoading) {
        // The isLoading value doubles as the audio-enabled flag; music is only rescheduled while
        // this page is selected.
        if (tabSelected)
            resumeMusicIfVisible(isLoading);

        // A true value hides the mute icon, a false value shows it.
        setMuteVisible(isLoading);
    }

    /*
     *   History methods
     */

    // 히스토리 설정
    private void reloadHistoryAdapter() {
        // Only refreshes while the history tab, position 1, is selected; setItems is posted to the
        // UI thread because callers come from event threads.
        if (tabLayout.getSelectedTabPosition() == 1) {
            hostActivity.runOnUiThread(() ->
                    historyAdapter.setItems(toHistoryModels(GameManager.INSTANCE.getLadderHistory())));
        }
    }

    @Override
    public void showGameHistory() {
        // EMPTY
    }

    @Override
    public void showBettingUsers() {
        // Opening the betting user list only pauses music; it is not rescheduled here.
        pauseAudio();
    }

    @Override
    public void showHistory() {
        // Drops chat input focus when history is shown while the chat tab is active, which also
        // runs chatCallback.
        if (tabLayout.getSelectedTabPosition() == 0 && chatController != null)
            chatController.clearInputFocus();
    }

    /*
    *   Game Controller Methods
    */

    public void setGameController(BettingView controller) {
        gameController = controller;
    }

    // 시간 업데이트 이벤트
    private void onTicUpdate(GameTimeTic tic) {
        // Every tick is remembered before any early return, so onDataChanged can replay it.
        lastTic = tic;

        // 새로운 데이터가 들어오면 업데이트됨
        if (tic.isReset()) {
            // A reset tick starts a new round: state is cleared, history refreshed and a possible
            // pending round computed.
            resumeOnSelect = false;
            resetState();
            reloadHistoryAdapter();
            // The first argument feeds the round number and the second the seconds-left check in
            // updateRoundFromTime.
            updateRoundFromTime(tic.getCurrentSecond(), tic.getLadderGameTime());
        }

        // 현재 스코어보드 로드
        if (scoreBoard == null) {
            // Fetched lazily once per round because resetState nulls it; with no board yet, the
            // tick is dropped and time handling is skipped.
            scoreBoard = GameManager.INSTANCE.getLadderScoreBoard(false, false);

            if (scoreBoard == null) {
                return;
            }

            updateRoundView(scoreBoard);
        }

        // 현재 회차 업데이트
        handleTimeUpdate(tic.getLadderGameTime(), tic.getCurrentUnixTime());
    }

    /**
     * Derives a round number by dividing the first argument by 300 (60 then 5). For example 1234
     * gives 1234 / 60 = 20, then 20 / 5 = 4. If the second argument is 10 or less, say 8, the
     * round becomes 5 and is stored as pendingRound with secondsLeft 8; otherwise nothing is
     * pending.
     */
    private void updateRoundFromTime(long time, int currentSecond) {
        int currentRound = (int) ((time / 60L) / 5L);
        secondsLeft = currentSecond;
        if (secondsLeft <= 10) {
            currentRound += 1;
            pendingRound = currentRound;
        }
    }

    // 게임 중단 기간인지 확인하고, 아니면 카운트다운과 보드를 갱신
    private void handleTimeUpdate(int currentSecond, long unixTime) {
        // The window counts as closed only when a start is configured (above 0) and unixTime lies
        // strictly between start and end; otherwise the game is open.
        if (AppConfig.ladderCheckStartTime > 0 && unixTime < AppConfig.ladderCheckEndTime && (AppConfig.ladderCheckStartTime < unixTime)) {
            // Game Down
            AppConfig.ladderOpen = false;
            pauseAudio();
            setStopLayoutVisible(3, View.GONE);
            updateStopText();
        } else {
            // Game Start
            AppConfig.ladderOpen = true;
            setStopLayoutVisible(3, View.VISIBLE);
            updateStopText();

            // Countdown and board updates run only before the animation starts; in START the tick
            // only records elapsedSeconds.
            if (gameState == AppState.StartState.READY || gameState == AppState.StartState.READY_COUNT) {
                // Pending round check
                if (pendingRound > -1 && scoreBoard != null && scoreBoard.getRound() != null) {
                    // getRound() must parse as an integer; a non-numeric round throws
                    // NumberFormatException here.
                    int scoreBoardRound = Integer.parseInt(scoreBoard.getRound());

                    // The board still shows an earlier round than the pending one, or has wrapped
                    // to round 1 while the pending round is not 1.
                    if ((pendingRound < scoreBoardRound) || ((scoreBoardRound == 1) && pendingRound != 1)) {
                        // While the tick second has not passed the saved secondsLeft, adding 300
                        // pushes it to 300 or more. The countdown is then skipped and the board
                        // draws that inflated time. For example, 8 seconds saved with a tick
                        // second of 3 gives 303.
                        if (secondsLeft >= currentSecond) {
                            // Fix the time for calculations.
                            currentSecond += 5 * 60;
                        } else {
                            // Once the tick second passes the saved value, or the board has caught
                            // up, the pending round is dropped and normal timing resumes.
                            pendingRound = -1;
                            secondsLeft = 0;
                        }
                    } else {
                        pendingRound = -1;
                        secondsLeft = 0;
                    }
                }

                // Countdown handling only runs within one 300-second round.
                if (currentSecond < 5 * 60) {
                    handleCountdown(currentSecond);
                }

                // During the 1 to 5 second countdown the real time is drawn; past second 5 in
                // READY_COUNT the board is drawn at time 0.
                if (gameState == AppState.StartState.READY_COUNT && currentSecond > 5) {
                    updateBoard(0, scoreBoard);
                } else {
                    updateBoard(currentSecond, scoreBoard);
                }
            }
        }

        // Holds the possibly inflated second, so scheduleMusic sees the same value the board used.
        elapsedSeconds = currentSecond;
    }

    private void updateRoundView(GameScoreBoardModel model) {
        // Without a board or round number the ladder view is left as it is.
        if (model == null || model.getRound() == null)
            return;

        hostActivity.runOnUiThread(() -> {
            ladderView.reset();
        });
    }

    private void updateBoard(int time, GameScoreBoardModel scoreboard) {
        // Drawing is skipped while another page is selected; onDataChanged replays the last tick
        // to catch up.
        if (tabSelected && scoreboard != null) {
            hostActivity.runOnUiThread(() -> {
                ladderView.showResult(scoreboard.getRound(), scoreboard.getStart(),
                        scoreboard.getLine(), scoreboard.getPreRank(), scoreboard.getStatus());

                // The in-progress status text is set only after START; in other states the view
                // keeps the text it already has.
                ladderView.showTime(time, true);

                if (gameState == AppState.StartState.START)
                    ladderView.setGameStatusText(getString(R.string.game_status_inprogress_dari, ladderView.getPlayRound()));

                // Mirrors the ladder status text to the game controller on channel 1, so
                // setGameController must have been called before any tick.
                gameController.showMessage(1, ladderView.getGameStatusText());
            });
        }
    }

    private void handleCountdown(int currentSecond) {
        // Outside the 1~5 second countdown: start the game once the result is ready,
        // otherwise request the result at second zero.
        if (currentSecond == 0 || currentSecond > 5) {
            // A stored result is consumed once: roundState returns to NONE and the animation
            // starts with the game data saved by requestLadderHistory.
            if (roundState == AppState.RequestState.SUCCESS) {
                roundState = AppState.RequestState.NONE;
                gameState = AppState.StartState.START;

                hostActivity.runOnUiThread(() -> {
                    // This is the item the request stored with setLadderGameData; a null value is
                    // passed to startGame unchanged.
                    LadderHistoryModel currentGame = GameManager.INSTANCE.getLadderGameData();
                    ladderView.startGame(currentGame);
                });
            } else if (currentSecond == 0) {
                // At second zero without a result, another request is made with showMessage true;
                // requestLadderHistory sends it because 0 is at most 1.
                if (scoreBoard != null && scoreBoard.getRound() != null) {
                    requestLadderHistory(scoreBoard.getRound(), true, currentSecond);
                }
            }
        } else {
            // Entering seconds 1 to 5 from READY starts the countdown once, since gameState
            // changes to READY_COUNT.
            if (gameState == AppState.StartState.READY) {
                gameState = AppState.StartState.READY_COUNT;
                roundState = AppState.RequestState.READY;
                startCountdown();
            }

            // Make sure the request is over and that we are currently waiting for it to start.
            if (roundState == AppState.RequestState.READY) {
                // Called on each second from 1 to 5 while READY, but requestLadderHistory sends
                // only at second 1. The REQUEST state then stops repeats until a reply returns.
                if (scoreBoard != null && scoreBoard.getRound() != null) {
                    requestLadderHistory(scoreBoard.getRound(), false, currentSecond);
                }
            }
        }
    }

    private void startCountdown() {
        // The countdown view and the music start together, with music seeked to position 0.
        hostActivity.runOnUiThread(() -> {
            countDown.start();
            playTick(0);
        });
    }

    private void updateStopText() {
        // 게임 중단 기간이면 중단 회차와 일정을 표시
        hostActivity.runOnUiThread(() -> {
            // When open, all maintenance UI is cleared and hidden.
            if (AppConfig.ladderOpen) {
                stopTimeText.setText("");
                stopLayout.setVisibility(View.GONE);
                checkingText.setVisibility(View.GONE);
                return;
            }

            String count = null;
            try {
                // Both round strings lose their first eight characters; a null or shorter string
                // throws, count stays null and only the schedule line is shown.
                String start = AppConfig.ladderCheckStartRound.substring(8);
                String end = AppConfig.ladderCheckEndRound.substring(8);

                count = "회차 : " + start + "회차";
                if (!start.equals(end)) {
                    count += " ~ " + end + "회차";
                }
            } catch (Exception ignored) {
            }

            // Start and end are passed to new Date(...) unchanged and formatted with the
            // Korean-locale pattern above.
            String time = "일정 : " + dateFormat.format(new Date(AppConfig.ladderCheckStartTime))
                    + " ~ " + dateFormat.format(new Date(AppConfig.ladderCheckEndTime));

            // The round line, when present, goes above the schedule, separated by a carriage
            // return and line feed.
            if (count != null) time = count + "\r\n" + time;

            stopTimeText.setText(time);
            stopLayout.setVisibility(View.VISIBLE);
            checkingText.setVisibility(View.VISIBLE);
        });
    }

    // 게임 리셋
    private void resetState() {
        // Returns both state machines to their starting values and drops any pending round.
        gameState = AppState.StartState.READY;
        roundState = AppState.RequestState.NONE;

        pendingRound = -1;
        secondsLeft = 0;

        // Nulling the board forces onTicUpdate to fetch a fresh one on the next tick.
        scoreBoard = null;
        countDown.stop();

        pauseAudio();
    }

    private void setStopLayoutVisible(int type, int visible) {
        hostActivity.runOnUiThread(() -> {
            if (gameLayout.getVisibility() != visible) {
            }
        });
    }

    /**
     * Shows the mute icon only when the flag is false.
     */
    private void setMuteVisible(boolean show) {
        if (show) {
            muteButton.setVisibility(View.GONE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
        }
    }

    /*
    *   API Methods
    */

    private void reloadRound() {
        // Listener for the end of the ladder animation: music stops and the next round's board is
        // loaded and drawn.
        pauseAudio();

        scoreBoard = GameManager.INSTANCE.getLadderScoreBoard(false, false);

        updateRoundView(scoreBoard);

        // Resetting to READY and NONE lets handleCountdown start the next round's countdown and
        // result request.
        gameState = AppState.StartState.READY;
        roundState = AppState.RequestState.NONE;

        reloadHistoryAdapter();
    }

    private void requestLadderHistory(final String round, boolean showMessage, int currentSecond) {
        // No request once the activity is finishing.
        if (hostActivity.isFinishing())
            return;

        // Sends only at second 0 or 1. The REQUEST state set first makes the countdown branch stop
        // asking until onSuccess sets READY or SUCCESS. If the call fails, roundState stays
        // REQUEST.
        if (currentSecond <= 1) {
            roundState = AppState.RequestState.REQUEST;

            NMApplication.getInstance().getCommonRestClient().getGameLadderHistory().enqueue(new NMCallBack<List<LadderHistoryItem>>(hostActivity, false, false) {
                @Override
                protected void onSuccess(Response<List<LadderHistoryItem>> response) {
                    boolean isCheckingFinished = false;

                    List<LadderHistoryItem> historyList = response.body();

                    // The loop handles at most one item for this round. Items whose date does not
                    // carry the round after its first hyphen are skipped. The first matching item
                    // ends the loop whether or not its answer is ready.
                    for (LadderHistoryItem nextItem : historyList) {
                        String[] temp = nextItem.getDate().split("-");
                        // The round is compared with the date's second hyphen-separated part; a
                        // date without a hyphen throws ArrayIndexOutOfBoundsException.
                        if (!temp[1].equals(round)) {
                            continue;
                        }

                        // Only an answer other than the literal shown counts as a finished result;
                        // a matching item with that literal leaves the request in READY.
                        if (!nextItem.getAnswerString().equals("대기중")) {
                            isCheckingFinished = true;

                            LadderHistoryModel item = new LadderHistoryModel();
                            item.setDate(nextItem.getDate());

                            // ODD and EVEN, in any case, set completed status with the parity;
                            // CANCEL sets canceled; any other answer sets ready.
                            if (nextItem.getAnswer().equalsIgnoreCase("ODD")) {
                                item.setMIsOdd(true);
                                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_COMPLETED());
                            } else if (nextItem.getAnswer().equalsIgnoreCase("EVEN")) {
                                item.setMIsOdd(false);
                                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_COMPLETED());
                            } else if (nextItem.getAnswer().equalsIgnoreCase("CANCEL")) {
                                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_CANCELED());
                            } else {
                                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_READY());
                            }

                            // A line of "3" and a start of "0" set the three-line and left-start
                            // flags; every other value clears them.
                            if (nextItem.getLine().equals("3")) {
                                item.setMIsThree(true);
                            } else {
                                item.setMIsThree(false);
                            }

                            if (nextItem.getStart().equals("0")) {
                                item.setMIsLeft(true);
                            } else {
                                item.setMIsLeft(false);
                            }

                            // Store game data
                            GameManager.INSTANCE.setLadderGameData(item);
                            // The full response replaces the cached ladder history, and the board
                            // returned by GameManager becomes the current board.
                            scoreBoard = GameManager.INSTANCE.replaceLadderHistory(historyList);

                            break;
                        }

                        break;
                    }

                    // SUCCESS lets the next tick at second 0 or past 5 start the animation; READY
                    // lets another request go out at second 0.
                    if (isCheckingFinished) {
                        roundState = AppState.RequestState.SUCCESS;
                    } else {
                        roundState = AppState.RequestState.READY;

                        // Only the second-zero request, where showMessage is true, can set
                        // resumeOnSelect, and only when the controller reports channel 1
                        // unavailable.
                        if (showMessage && !gameController.isAvailable(1)) {
                            resumeOnSelect = true;
                        }
                    }
                }

                @Override
                protected void onFailure(APIError error) {

                }
            });
        }
    }

    /*
    *   Audio Methods
    */

    private void initAudio() {
        audioManager = (AudioManager) hostActivity.getSystemService(Context.AUDIO_SERVICE);

        // MediaPlayer.create returns null on failure; every audio method checks player for null
        // first.
        player = MediaPlayer.create(hostActivity, R.raw.dari_music);
    }

    private void pauseMusic() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    private void scheduleMusic() {
        // Music is only positioned while a countdown or game is running.
        if (gameState == AppState.StartState.READY_COUNT || gameState == AppState.StartState.START) {
            int currentSecond;

            // Maps the tick second to a seek position in seconds. A value up to 5 gives 5 minus
            // it, so 3 gives 2. A larger value gives 305 minus it, so 100 gives 205. One more
            // second is added, giving 3 or 206.
            if (elapsedSeconds <= 5)
                currentSecond = 5 - elapsedSeconds;
            else
                currentSecond = (5 * 60) - elapsedSeconds + 5;

            currentSecond += 1;

            playTick(currentSecond);
        }
    }

    private void playTick(int forwardRate) {
        // AUDIO PLAYS ONLY IN NORMAL RINGER MODE
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }

        // The screen-audio setting must be on as well as the normal ringer mode checked above.
        if (!AppSettings.isScreenAudio()) {
            return;
        }

        seekAndPlay(2, forwardRate);
    }

    private void seekAndPlay(int flagPlaySound, int forwardRate) {
        // Playback only starts if the player exists, is not already playing and this page is
        // selected, so an active track is never re-seeked.
        if (player != null && !player.isPlaying() && tabSelected) {
            // The seek value is in seconds and MediaPlayer.seekTo takes milliseconds, so 206
            // becomes 206000.
            player.seekTo(forwardRate * 1000);
            player.start();
        }
    }

    private void resumeMusicIfVisible(boolean audio) {

        // Always pauses first, so the restart below seeks to a freshly computed position rather
        // than continuing.
        pauseAudio();

        if (audio) {
            scheduleMusic();
        }
    }

    private void pauseAudio() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /*
    *   Game History Methods
    */

    // HistoryModel 변경
    private ArrayList<HistoryModel> toHistoryModels(List<LadderHistoryItem> items) {
        // A null list gives null, not an empty list.
        if (items == null) {
            return null;
        }

        ArrayList<HistoryModel> models = new ArrayList<>();

        // Produces one model per entry, skipping null entries and entries with a null answer.
        for (LadderHistoryItem nextItem : items) {
            LadderHistoryModel item = new LadderHistoryModel();
            if (nextItem == null || nextItem.getAnswer() == null)
                continue;

            item.setDate(nextItem.getDate());

            if (nextItem.getAnswer().equalsIgnoreCase("ODD")) {
                item.setMIsOdd(true);
                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_COMPLETED());
            } else if (nextItem.getAnswer().equalsIgnoreCase("EVEN")) {
                item.setMIsOdd(false);
                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_COMPLETED());
            } else if (nextItem.getAnswer().equalsIgnoreCase("CANCEL")) {
                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_CANCELED());
            } else {
                item.setMStatus(LadderHistoryModel.Companion.getSTATUS_READY());
            }

            // Line and start flags are only read for completed results; canceled and ready entries
            // leave them unset.
            if (item.getMStatus() == LadderHistoryModel.Companion.getSTATUS_COMPLETED()) {
                if (nextItem.getLine().equals("3")) {
                    item.setMIsThree(true);
                } else {
                    item.setMIsThree(false);
                }

                if (nextItem.getStart().equals("0")) {
                    item.setMIsLeft(true);
                } else {
                    item.setMIsLeft(false);
                }

            }

            models.add(item);
        }
        return models;
    }

    /*
    *   Chat Methods
    */

    // 채팅창 포커스 콜백
    private final ChatViewPresenter.FocusListener chatCallback = hasFocus -> {
        // The Handler binds to the calling thread's looper; posting defers the layout change and
        // controller calls to a later pass of that loop.
        Handler handler = new Handler();
        handler.post(() -> {
            // Focus puts the chat area below temp_line; losing focus puts it back below the tab
            // bar.
            layoutChatBelowLine(hasFocus);

            if (hasFocus) {
                gameController.setSelected(1, true);
                gameController.showMessage(1, ladderView.getGameStatusText());
            } else {
                gameController.setSelected(1, false);
            }

            // Scrolling is limited to the chat tab, position 0, when the presenter exists.
            if (tabLayout.getSelectedTabPosition() == 0 && chatController != null) {
                chatController.scrollToBottomDelayed();
            }
        });
    };

    // 채팅 입력창 레이아웃 조절
    private void layoutChatBelowLine(boolean isBelow) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();

        // addRule for BELOW replaces any earlier BELOW anchor, and setLayoutParams applies the
        // change.
        if (isBelow) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.temp_line);
            chatLayout.setLayoutParams(layoutParams);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.tab);
            chatLayout.setLayoutParams(layoutParams);
        }
    }
}
