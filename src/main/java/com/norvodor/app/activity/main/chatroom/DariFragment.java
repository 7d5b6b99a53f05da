/*
 * Runs one ladder-style game screen: a countdown, an NMDariView game animation, a chat tab backed
 * by a socket connection, and a results-history tab. Tics from EventHub flow through onTic and
 * onGameTime into onCountdownTick, which moves gameStatus from READY to READY_COUNT to START. In
 * the last countdown seconds, requestHistory fetches the round result and stores it in
 * GameManager, and a later tick starts the animation from that stored data. The host shows and
 * hides the screen through the MainView callbacks. Background music follows the countdown by
 * seeking a MediaPlayer to an offset derived from currentSecond.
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
import com.norvodor.app.manager.rest.RestClientV1;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.DariHistoryItem;
import com.norvodor.app.model.DariHistoryModel;
import com.norvodor.app.model.GameScoreBoardModel;
import com.norvodor.app.model.GameTimeTic;
import com.norvodor.app.model.HistoryModel;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.ChatViewPresenter;
import com.norvodor.app.util.EventHub;
import com.norvodor.app.widget.ChatApplyDialog;
import com.norvodor.app.widget.CustomEditText;
import com.norvodor.app.widget.ItemDividerDecoration;
import com.norvodor.app.widget.NMCountDownView;
import com.norvodor.app.widget.NMDariView;

import rx.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * The host drives visibility through onDataChanged and clearData; isShown mirrors those calls and
 * gates drawing and music.
 */
public class DariFragment extends Fragment implements MainView {

    /**
     * Taken from the application in onAttach and handed to ChatSocketManager; it stays null if
     * onAttach's lookup threw.
     */
    private RestClientV1 restClient;

    private HistoryAdapter2 historyAdapter;

    private RelativeLayout historyLayout;
    private RecyclerView historyRecycler;

    private RelativeLayout chatLayout;
    private TabLayout tabLayout;
    private RecyclerView contentRecycler;

    private CustomEditText chatInput;
    private Button sendButton;

    private ChatViewPresenter chatManager;
    /**
     * Several handlers below call this without a null check (the sound button, chat focus,
     * showRoundResult), so setMainListener has to run before the view gets taps, focus or shown
     * ticks.
     */
    private BettingView mainListener;

    private NMCountDownView countDownView;
    private RelativeLayout gameLayout;
    private NMDariView dariView;
    private ImageView soundButton;
    private ImageView soundMuteButton;

    private TextView stopTimeText;
    private TextView checkingText;
    private LinearLayout stopLayout;

    /**
     * Resolved in onAttach; every runOnUiThread call and isFinishing check goes through it.
     */
    private Activity activity;
    private ChatSocketManager dariManager;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;

    /**
     * Both subscribers are created in onResume and unsubscribed and nulled in onPause, so each
     * resume subscribes exactly once.
     */
    private Subscriber<GameTimeTic> ticSubscription;
    private Subscriber<Integer> countSubscription;

    /**
     * Null means the score board must be reloaded: onTic does nothing else until GameManager
     * returns one, and resetGameState nulls it.
     */
    private GameScoreBoardModel scoreBoard;
    /**
     * Kept so onDataChanged can redraw right away instead of waiting for the next tic.
     */
    private GameTimeTic lastTic;

    /**
     * Game time captured on the last reset tic; onGameTime compares it with the live second to
     * decide whether to add 180.
     */
    private int remainingSeconds = 0;
    /**
     * -1 means no carried-over round; updateRoundIndex sets it only when a reset tic arrives with
     * 10 or fewer seconds left.
     */
    private int roundIndex = -1;
    /**
     * Last countdown value from onGameTime, read by startCountdownMusic to pick the track offset.
     */
    private int currentSecond;
    private final int defaultMode = 0;

    /**
     * Formats the scheduled stop window shown by updateStopInfo.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.KOREA);

    /**
     * Moves READY to READY_COUNT (countdown reaches 5) to START (result fetched), and returns to
     * READY on reset, resume or restart.
     */
    private AppState.StartState gameStatus = AppState.StartState.READY;
    /**
     * Request progress for the current round: NONE, READY (may request), REQUEST (in flight), then
     * SUCCESS or back to READY.
     */
    private AppState.RequestState gamePhase = AppState.RequestState.NONE;

    private boolean isShown = false;
    /**
     * Set when a retried result fetch still finds nothing and the host reports it is not
     * available; onDataChanged then asks the host again instead of replaying lastTic.
     */
    private boolean pendingStart = false;

    /**
     * Falls back to the context when the fragment is not yet attached to an activity; the cast
     * throws if that context is not an Activity.
     */
    private Activity resolveActivity(){
        Activity activity = getActivity();
        if (activity == null) {
            activity = (Activity) getContext();
        }
        return activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any failure here is swallowed, leaving activity and restClient null for everything that
        // runs later.
        try {
            activity = resolveActivity();
            restClient = ((NMApplication)activity.getApplication()).getRestClient();
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_dari_new, container, false);

        // Order matters: initViews creates chatManager and the tabs, bindGameViews needs activity
        // for the media player, and dariManager is built last. Every chatCallback method
        // dereferences dariManager, so none may fire before createDariManager.
        initViews(rootView);
        bindGameViews(rootView);

        createDariManager();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reapplies the screen-audio setting on return from another activity, pausing the music
        // and restarting it only if audio is enabled.
        onSoundVisibilityChanged(AppSettings.isScreenAudio());
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        setSoundButtonVisible(AppSettings.isScreenAudio());

        // onPause disconnected the chat socket, so a visible, already-shown screen reconnects here
        // through hideProgress, which switches to channel 2.
        if (isShown && getUserVisibleHint()) {
            chatCallback.hideProgress();
        }

        // Tics restart from READY after a pause, because the round in progress may have ended
        // meanwhile.
        gameStatus = AppState.StartState.READY;
        gamePhase = AppState.RequestState.NONE;

        if(ticSubscription == null) {
            ticSubscription = new Subscriber<GameTimeTic>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable throwable) {}

                @Override
                public void onNext(GameTimeTic gameTimeTic) {
                    onTic(gameTimeTic);
                }
            };

            EventHub.getInstance().observeTic().subscribe(ticSubscription);
        }

        if(countSubscription == null) {
            countSubscription = new Subscriber<Integer>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable throwable) {}

                @Override
                public void onNext(Integer i) {
                    // Only the value 2 from the number stream triggers a history refresh; other
                    // values are ignored.
                    if(i == 2){
                        refreshHistory();
                    }
                }
            };

            EventHub.getInstance().observeNumber().subscribe(countSubscription);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(ticSubscription != null) {
            ticSubscription.unsubscribe();
            ticSubscription = null;
        }

        if(countSubscription != null) {
            countSubscription.unsubscribe();
            countSubscription = null;
        }

        // Clears round state, stops the animation and the socket, and sets currentSecond to 180.
        // With that value, startCountdownMusic would compute an offset of 180 - 180 + 5 + 1 = 6
        // seconds.
        resetGameState();
        dariView.stopGame();
        dariManager.disconnect();
        currentSecond = 180;
    }

    @Override
    public void onDestroy() {
        // The player is nulled after release so the null checks in the pause and play helpers turn
        // later calls into no-ops.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    // ---------- MainView callbacks ----------

    @Override
    public void onDataChanged() {
        // isShown must be set before startCountdownMusic, because seekAndPlay refuses to start
        // while it is false.
        isShown = true;
        startCountdownMusic();

        if (tabLayout.getSelectedTabPosition() == 0) {
            chatCallback.hideProgress();
        }

        // A pending start takes priority over replaying the last tic; either way the flag is
        // cleared afterwards.
        if (pendingStart && mainListener != null) {
            mainListener.isAvailable(2);
        } else if (lastTic != null) {
            onTic(lastTic);
        }

        pendingStart = false;
    }

    @Override
    public void clearData() {
        // Hiding the screen pauses the music and, through showProgress, disconnects the chat
        // socket before clearing its messages.
        isShown = false;
        pauseMusicIfPlaying();
        chatCallback.showProgress();
        chatManager.resetMessages();
    }

    public void setMainListener(BettingView mainListener) {
        this.mainListener = mainListener;
    }

    @Override
    public void showGameHistory() {
    }

    @Override
    public void showBettingUsers() {
        pauseMusic();
    }

    @Override
    public void showHistory() {
        if (tabLayout.getSelectedTabPosition() == 0 && chatManager != null) {
            chatManager.clearInputFocus();
        }
    }

    @Override
    public void setLoading(boolean visible) {
        // Music is only re-evaluated while shown, but the mute icon is updated either way.
        if (isShown) {
            onSoundVisibilityChanged(visible);
        }

        setSoundButtonVisible(visible);
    }

    // ---------- UI setup ----------

    private void initViews(View view) {
        // Starts empty; the history tab fills it from GameManager when selected or refreshed.
        historyAdapter = new HistoryAdapter2(getActivity(), 2, new ArrayList<HistoryModel>());

        historyLayout = view.findViewById(R.id.history_layout);
        historyRecycler = view.findViewById(R.id.history_recycler);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getActivity());
        historyRecycler.setLayoutManager(historyLayoutManager);
        historyRecycler.setHasFixedSize(true);
        historyRecycler.addItemDecoration(new ItemDividerDecoration(getContext(),R.drawable.divider_game_list));
        historyRecycler.setAdapter(historyAdapter);

        chatLayout = view.findViewById(R.id.chat_layout);

        tabLayout = view.findViewById(R.id.tab);
        tabLayout.addOnTabSelectedListener(tabListener);

        contentRecycler = view.findViewById(R.id.content_recycler);

        chatInput = view.findViewById(R.id.chat_message_input_edit_text);
        sendButton = view.findViewById(R.id.chat_message_send_button);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        contentRecycler.setLayoutManager(layoutManager);
        contentRecycler.setHasFixedSize(true);

        // The presenter receives chatListener for input focus and chatCallback, whose methods
        // send, disconnect and switch channels on dariManager.
        chatManager = new ChatViewPresenter(getActivity(), 2, contentRecycler, chatInput, sendButton, chatListener, chatCallback);

        stopTimeText = view.findViewById(R.id.game_stop_time);
        stopLayout = view.findViewById(R.id.game_stop_layout);
        checkingText = view.findViewById(R.id.history_checking);
    }

    private void bindGameViews(View view) {
        countDownView = view.findViewById(R.id.game_dari_count_down);
        gameLayout = view.findViewById(R.id.game_layout);
        dariView = view.findViewById(R.id.game_view_dari);
        soundButton = view.findViewById(R.id.btn_sound);
        soundMuteButton = view.findViewById(R.id.btn_sound_mute);

        // The game view calls back here when a round's animation finishes, which returns the
        // fragment to READY.
        dariView.setOnNMDariListener(DariFragment.this::onDariRestart);

        soundButton.setOnClickListener(view1 -> mainListener.showEmpty());

        // Needs activity from onAttach for the audio service and the media player.
        initMedia();
    }

    private void createDariManager() {
        dariManager = new ChatSocketManager(activity, restClient, socketListener);
    }

    // ---------- Tab / chat interaction ----------

    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab 0 is chat: it rejoins channel 2 and shows the chat layout. Any other tab
            // disconnects the chat, clears its messages and loads the cached history.
            if (tabLayout.getSelectedTabPosition() == 0) {
                chatManager.onDataChanged();
                chatCallback.hideProgress();
                chatLayout.setVisibility(View.VISIBLE);
                historyLayout.setVisibility(View.GONE);
            } else {
                chatManager.clearData();
                chatCallback.showProgress();
                chatManager.resetMessages();
                // toHistoryModels returns null when GameManager has no history list, and that null
                // is what setItems receives.
                historyAdapter.setItems(toHistoryModels(GameManager.INSTANCE.getDariHistory()));
                chatLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
            }
            ((NMApplication) activity.getApplication()).trackCategoryEvent("중간탭", "다리다리",tab.getText().toString());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * addRule with the same verb replaces the earlier anchor, so the chat layout sits below
     * temp_line while input is focused and below the tab strip otherwise.
     */
    private void updateChatLayout(boolean values) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();

        if (values) {
            params.addRule(RelativeLayout.BELOW, R.id.temp_line);
            chatLayout.setLayoutParams(params);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.tab);
            chatLayout.setLayoutParams(params);
        }
    }

    private final BettingPresenter socketListener = new BettingPresenter() {
        @Override
        public void showUser(User user) {
            if (!activity.isFinishing() && chatManager != null) {
                chatManager.setUser(user);
            }
        }

        @Override
        public void addMessage(SocketMessageModel message) {
            if (!activity.isFinishing()) {
                // Socket messages are posted to the UI thread, and chatManager is rechecked inside
                // the posted block.
                activity.runOnUiThread(() -> {
                    if (chatManager != null) {
                        chatManager.onSocketMessage(message);
                    }
                });
            }
        }

        @Override
        public void clearList() {
            activity.runOnUiThread(() -> ((NMApplication)activity.getApplication()).showLoadingDialog());
        }

        @Override
        public void hideLoading() {

        }

        @Override
        public void showConfirmDialog(String message, String callBack, String type, ChatApplyDialog.OnChatApplyListener listener) {
            if (mainListener != null) mainListener.showConfirmDialog(message, callBack, type, listener);
        }
    };

    /**
     * Despite the method names, these calls drive the socket: showAlert sends a chat message,
     * showProgress disconnects, and hideProgress joins channel 2.
     */
    private final BettingAlertView chatCallback = new BettingAlertView() {
        @Override
        public void showAlert(String room, String message) {
            dariManager.sendMessage(room, message);
        }

        @Override
        public void showProgress() {
            dariManager.disconnect();
        }

        @Override
        public void hideProgress() {
            dariManager.changeChannel(2);
        }
    };

    private final ChatViewPresenter.FocusListener chatListener = new ChatViewPresenter.FocusListener() {
        @Override
        public void onFocusChanged(boolean values) {
            // Posted so the layout change and host updates run after the current focus event has
            // finished on this thread's looper.
            new Handler().post(() -> {
                updateChatLayout(values);
                if (values) {
                    // While typing, the host is told the game is selected and receives the current
                    // status text so it can show it elsewhere.
                    mainListener.setSelected(2, true);
                    mainListener.showMessage(2, dariView.getGameStatusText());
                } else {
                    mainListener.setSelected(2, false);
                }

                if (tabLayout.getSelectedTabPosition() == 0 && chatManager != null) {
                    chatManager.scrollToBottomDelayed();
                }
            });
        }
    };

    // ---------- tic / state ----------

    private void onTic(GameTimeTic tic) {
        lastTic = tic;

        // A reset tic starts a new cycle: it clears state and the cached score board, refreshes
        // history, and records whether the round rolls over.
        if (tic.isReset()) {
            pendingStart = false;
            resetGameState();
            refreshHistory();
            updateRoundIndex(tic.getCurrentSecond(), tic.getDariGameTime());
        }

        // Every tic after a reset reloads the score board; if GameManager still has none, the tic
        // is dropped without touching the timer.
        if (scoreBoard == null) {
            scoreBoard = GameManager.INSTANCE.getDariScoreBoard(false, false);

            if (scoreBoard == null) {
                return;
            }

            showGameResult(scoreBoard);
        }

        onGameTime(tic.getDariGameTime(), tic.getCurrentUnixTime());
    }

    private void updateRoundIndex(long daySecond, int gameTime) {
        // Integer division gives the 180-second round number of the day, e.g. daySecond 3605 gives
        // 20. With gameTime 8 (10 or less), roundIndex becomes 21; with gameTime 40 it is left as
        // it was, which is -1 after a reset.
        int baseRoundIndex = (int) (daySecond / 180);
        remainingSeconds = gameTime;

        if (remainingSeconds <= 10) {
            roundIndex = baseRoundIndex + 1;
        }
    }

    private void onGameTime(final int second, long unixTime) {
        int nextSecond = second;

        // inside the scheduled stop period the game is paused
        if (AppConfig.dariCheckStartTime > 0
                && unixTime < AppConfig.dariCheckEndTime
                && AppConfig.dariCheckStartTime < unixTime) {
            AppConfig.dariOpen = false;
            pauseMusic();
            setGameLayoutVisibility(1, View.GONE);
            updateStopInfo();
        } else {
            AppConfig.dariOpen = true;
            setGameLayoutVisibility(1, View.VISIBLE);
            updateStopInfo();

            // Countdown handling runs only before the game starts; during START the animation runs
            // on its own.
            if (gameStatus == AppState.StartState.READY || gameStatus == AppState.StartState.READY_COUNT) {
                if (roundIndex > -1 && scoreBoard != null && scoreBoard.getRound() != null) {
                    // A non-numeric round string makes parseInt throw NumberFormatException out of
                    // the tic handler.
                    int maxRound = Integer.parseInt(scoreBoard.getRound());
                    // The carry-over is dropped once roundIndex reaches the board's round, except
                    // that a board at round 1 drops it only when roundIndex is also 1. Example:
                    // roundIndex 21 with round "20" is cleared, but with round "25",
                    // remainingSeconds 8 and second 6, the second becomes 186.
                    if (roundIndex >= maxRound && (maxRound != 1 || roundIndex == 1)) {
                        roundIndex = -1;
                        remainingSeconds = 0;
                    } else if (remainingSeconds < nextSecond) {
                        roundIndex = -1;
                        remainingSeconds = 0;
                    } else {
                        nextSecond += 180;
                    }
                }

                // Only values under 180 drive the countdown, so a second pushed up by 180 just
                // updates the display.
                if (nextSecond < 180) {
                    onCountdownTick(nextSecond);
                }

                // While the countdown has fired but no result has arrived yet, any second above 5
                // is shown as 0, e.g. 179 after the timer wraps.
                if (gameStatus == AppState.StartState.READY_COUNT && nextSecond > 5) {
                    showRoundResult(0, scoreBoard);
                } else {
                    showRoundResult(nextSecond, scoreBoard);
                }
            }
        }

        // Stored even during the stop window, so the music offset uses the raw second there.
        currentSecond = nextSecond;
    }

    private void updateStopInfo() {
        activity.runOnUiThread(() -> {
            if (AppConfig.dariOpen) {
                stopTimeText.setText("");
                stopLayout.setVisibility(View.GONE);
                checkingText.setVisibility(View.GONE);
            } else {
                String roundText = null;
                try {
                    // The first eight characters of each round id are dropped. A null or shorter
                    // id throws, leaving roundText null so only the dates are shown. A single
                    // round is shown when start and end match.
                    String start = AppConfig.dariCheckStartRound.substring(8);
                    String last = AppConfig.dariCheckEndRound.substring(8);
                    roundText = "회차 : " + start + "회차";
                    if (!start.equals(last)) {
                        roundText += " ~ " + last + "회차";
                    }
                } catch (Exception ignored) {

                }

                // The check times are passed to new Date, so they are read as milliseconds since
                // the epoch.
                String dateInfo = "일정 : " + dateFormat.format(new Date(AppConfig.dariCheckStartTime)) + " ~ " + dateFormat.format(new Date(AppConfig.dariCheckEndTime));
                if(roundText != null){
                    dateInfo = roundText + "\r\n" + dateInfo;
                }
                stopTimeText.setText(dateInfo);

                stopLayout.setVisibility(View.VISIBLE);
                checkingText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showRoundResult(final int second, final GameScoreBoardModel scoreBoard) {
        // Nothing is drawn while the screen is hidden or before a score board exists.
        if (isShown && scoreBoard != null) {
            activity.runOnUiThread(() -> {
                dariView.setPlayerInfo(scoreBoard.getRound(), scoreBoard.getStart(), scoreBoard.getLine(), scoreBoard.getPreRank(),scoreBoard.getStatus());
                dariView.updateTimeText(second, true);
                if (gameStatus == AppState.StartState.START) {
                    // Once started, the status text is replaced with the in-progress text for the
                    // view's play round and pushed to the host.
                    dariView.setGameStatusText(getString(R.string.game_status_inprogress_dari, dariView.getPlayRound()));
                }
                mainListener.showMessage(2, dariView.getGameStatusText());
            });
        }
    }

    private void showGameResult(GameScoreBoardModel scoreBoard) {
        if (scoreBoard != null && scoreBoard.getRound() != null) {
            activity.runOnUiThread(() -> {
                dariView.clearState();
            });
        }
    }

    private void resetCountDown() {
        activity.runOnUiThread(() -> {
            // Starts the countdown animation and plays the track from its beginning, which
            // startCountdownMusic's offsets are measured against.
            countDownView.start();
            playSoundAt(0);
        });
    }

    private void onCountdownTick(final int second) {
        // At 0 or above 5 the countdown is not running. A fetched result (SUCCESS) starts the
        // animation from the data requestHistory stored. Otherwise, at exactly 0, the fetch is
        // retried with retry set.
        if (second == 0 || second > 5) {
            if (gamePhase == AppState.RequestState.SUCCESS) {
                gamePhase = AppState.RequestState.NONE;
                gameStatus = AppState.StartState.START;

                activity.runOnUiThread(() -> {
                    DariHistoryModel dariHistoryModel = GameManager.INSTANCE.getDariGameData();
                    dariView.startGame(dariHistoryModel);
                });
            } else if (second == 0 && scoreBoard != null && scoreBoard.getRound() != null) {
                requestHistory(scoreBoard.getRound(), true, second);
            }
        } else if (second <= 5) {
            // The first tick at 5 or below starts the countdown, once per round, because
            // gameStatus leaves READY.
            if (gameStatus == AppState.StartState.READY) {
                gameStatus = AppState.StartState.READY_COUNT;
                gamePhase = AppState.RequestState.READY;
                resetCountDown();
            }

            // Called on every tick from 5 down, but requestHistory ignores seconds above 1, so the
            // first real request happens at 1. It sets REQUEST, which blocks repeats while the
            // call is in flight.
            if (gamePhase == AppState.RequestState.READY && scoreBoard != null && scoreBoard.getRound() != null) {
                requestHistory(scoreBoard.getRound(), false, second);
            }
        }
    }

    private void setGameLayoutVisibility(int requestCode, final int visible) {
        activity.runOnUiThread(() -> {
            switch (requestCode) {
                case 1: {
                    if (gameLayout.getVisibility() != visible) {
                    }
                    break;
                }
            }
        });
    }

    /**
     * Also called from onPause and on reset tics; nulling scoreBoard forces onTic to reload it.
     */
    private void resetGameState() {
        gameStatus = AppState.StartState.READY;
        gamePhase = AppState.RequestState.NONE;
        roundIndex = -1;
        remainingSeconds = 0;
        scoreBoard = null;
        countDownView.stop();
        pauseMusic();
    }

    private void setSoundButtonVisible(boolean visible) {
        // Only the mute icon is toggled: it is hidden when audio is on and shown when it is off.
        if(visible) {
            soundMuteButton.setVisibility(View.GONE);
        }else{
            soundMuteButton.setVisibility(View.VISIBLE);
        }
    }

    private void onDariRestart() {
        pauseMusic();
        // Reloads the board and clears the view so the next countdown starts from the latest
        // round.
        scoreBoard = GameManager.INSTANCE.getDariScoreBoard(false, false);
        showGameResult(scoreBoard);
        gameStatus = AppState.StartState.READY;
        gamePhase = AppState.RequestState.NONE;
        refreshHistory();
    }

    private void refreshHistory(){
        // Only the history tab (position 1) is refreshed; the chat tab leaves the adapter stale
        // until the history tab is selected.
        if (tabLayout.getSelectedTabPosition() == 1) {
            activity.runOnUiThread(() -> historyAdapter.setItems(toHistoryModels(GameManager.INSTANCE.getDariHistory())));
        }
    }

    private void requestHistory(final String round, final boolean retry, int second) {
        // Only seconds 1 and below may request, and never after the activity starts finishing.
        if (activity.isFinishing() || second > 1) {
            return;
        }

        gamePhase = AppState.RequestState.REQUEST;
        NMApplication.getInstance().getCommonRestClient().getGameDariHistory().enqueue(new NMCallBack<List<DariHistoryItem>>(activity, false, false) {
            @Override
            protected void onSuccess(Response<List<DariHistoryItem>> response) {
                boolean isSuccess = false;
                List<DariHistoryItem> histories = response.body();
                // Only the first entry matching the round is examined. A match still marked READY
                // ends the search without a result, so gamePhase returns to READY and a later tick
                // retries.
                for(DariHistoryItem item : histories) {
                    if(item.getRound().equals(round)) {
                        if(!item.getStatus().equals("READY")) {
                            DariHistoryModel game = new DariHistoryModel();
                            game.setMDate(item.getRegDate());
                            game.setMRound(item.getRound());

                            if (item.getAnswer().equalsIgnoreCase("ODD")) {
                                game.setMIsOdd(true);
                                game.setMStatus(DariHistoryModel.Companion.getSTATUS_COMPLETED());
                            } else if (item.getAnswer().equalsIgnoreCase("EVEN")) {
                                game.setMIsOdd(false);
                                game.setMStatus(DariHistoryModel.Companion.getSTATUS_COMPLETED());
                            } else if (item.getAnswer().equalsIgnoreCase("CANCEL")) {
                                game.setMStatus(DariHistoryModel.Companion.getSTATUS_CANCELED());
                            } else {
                                game.setMStatus(DariHistoryModel.Companion.getSTATUS_READY());
                            }

                            // Unlike toHistoryModels, line and start are set here whatever the
                            // answer, and a CANCEL status is not checked, only a CANCEL answer.
                            if (item.getLine().equals("row3")) {
                                game.setMIsThree(true);
                            } else {
                                game.setMIsThree(false);
                            }

                            if (item.getStart().equals("left")) {
                                game.setMIsLeft(true);
                            } else {
                                game.setMIsLeft(false);
                            }

                            GameManager.INSTANCE.setDariGameData(game);
                            // The whole fetched list replaces GameManager's history, and the board
                            // it returns becomes the fragment's score board for showRoundResult.
                            scoreBoard = GameManager.INSTANCE.replaceDariHistory(histories);
                            isSuccess = true;
                            break;
                        }
                        break;
                    }
                }

                if (isSuccess) {
                    gamePhase = AppState.RequestState.SUCCESS;
                } else {
                    gamePhase = AppState.RequestState.READY;

                    // Chain example: at second 1 the result is still READY, so the phase goes back
                    // to READY; at second 0 the retry runs; if it also fails and the host reports
                    // it is not available, pendingStart defers the start to onDataChanged.
                    if (retry && !mainListener.isAvailable(2)) {
                        pendingStart = true;
                    }
                }
            }

            @Override
            protected void onFailure(APIError anError) {
            }
        });
    }

    // ---------- history parsing ----------

    private ArrayList<HistoryModel> toHistoryModels(List<DariHistoryItem> items) {
        // A null list gives null, not an empty list; null items or items without an answer are
        // skipped.
        if (items == null)
            return null;

        ArrayList<HistoryModel> games = new ArrayList<>();

        for (DariHistoryItem item : items) {
            DariHistoryModel game = new DariHistoryModel();
            if (item == null || item.getAnswer() == null) {
                continue;
            }
            game.setMDate(item.getRegDate());
            game.setMRound(item.getRound());
            // A CANCEL status wins over any answer. Otherwise the answer decides: ODD or EVEN
            // means completed, CANCEL means canceled, and anything else means ready. Line and
            // start are read only for completed rounds; for example, an EVEN answer with a line
            // other than row3 and a start other than left gives isOdd, isThree and isLeft all
            // false.
            if (item.getStatus().equalsIgnoreCase("CANCEL")) { //  무효
                game.setMStatus(DariHistoryModel.Companion.getSTATUS_CANCELED());
            } else {
                if (item.getAnswer().equalsIgnoreCase("ODD")) {
                    game.setMIsOdd(true);
                    game.setMStatus(DariHistoryModel.Companion.getSTATUS_COMPLETED());
                } else if (item.getAnswer().equalsIgnoreCase("EVEN")) {
                    game.setMIsOdd(false);
                    game.setMStatus(DariHistoryModel.Companion.getSTATUS_COMPLETED());
                } else if (item.getAnswer().equalsIgnoreCase("CANCEL")) {
                    game.setMStatus(DariHistoryModel.Companion.getSTATUS_CANCELED());
                } else {
                    game.setMStatus(DariHistoryModel.Companion.getSTATUS_READY());
                }

                if (game.getMStatus() == DariHistoryModel.Companion.getSTATUS_COMPLETED()) {
                    if (item.getLine().equals("row3")) {
                        game.setMIsThree(true);
                    } else {
                        game.setMIsThree(false);
                    }

                    if (item.getStart().equals("left")) {
                        game.setMIsLeft(true);
                    } else {
                        game.setMIsLeft(false);
                    }
                }
            }

            games.add(game);
        }

        return games;
    }

    // ---------- audio ----------

    private void initMedia() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // MediaPlayer.create returns null when the resource cannot be prepared; the null checks in
        // the play and pause helpers cover that.
        mediaPlayer = MediaPlayer.create(activity, R.raw.dari_music);
    }

    private void pauseMusicIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void startCountdownMusic() {
        // Music is resumed only once the countdown has begun or the game is running.
        if (gameStatus == AppState.StartState.READY_COUNT || gameStatus == AppState.StartState.START) {
            int second;
            // The offset is the time since the countdown hit 5, plus one second. For example,
            // currentSecond 3 gives 5 - 3 + 1 = 3 seconds, and 170, after the wrap, gives 180 -
            // 170 + 5 + 1 = 16 seconds.
            if (currentSecond <= 5) {
                second = 5 - currentSecond;
            } else {
                second = 180 - currentSecond + 5;
            }

            second = second + 1;

            playSoundAt(second);
        }
    }

    private void playSoundAt(int second) {
        // Playback also requires the ringer in normal mode and screen audio enabled in settings.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && AppSettings.isScreenAudio()) {
            seekAndPlay(2, second);
        }
    }

    private void seekAndPlay(int mode, int second) {
        // A track that is already playing is not re-seeked, and nothing plays while the screen is
        // hidden; seekTo takes milliseconds.
        if(mediaPlayer != null && !mediaPlayer.isPlaying() && isShown){
            mediaPlayer.seekTo(second * 1000);
            mediaPlayer.start();
        }
    }

    private void onSoundVisibilityChanged(boolean visible) {
        // Always pauses first, so toggling audio on restarts the track at the offset for the
        // current second.
        pauseMusic();

        if (visible) {
            startCountdownMusic();
        }
    }

    private void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
}
