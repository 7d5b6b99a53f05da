/*
 * Runs a snail-race game panel next to a chat tab and a history tab, driven by a shared tick
 * stream. After onResume subscribes to EventHub, each tick enters onGameTimeTic. Once a scoreboard
 * exists, updateSchedule either hides the game for a check window or, during game time, passes the
 * second to handleCountdown. handleCountdown moves startState and requestState from READY through
 * READY_COUNT to START, fetching the round result over REST and then showing it. Music playback
 * follows the same states through lastSecond and the active flag. Chat flows through
 * ChatSocketManager, which reports back to bettingPresenter, and through ChatViewPresenter, whose
 * bettingAlertView callbacks connect and disconnect the socket. onCreateView must run before
 * onResume and onPause, which use the views and the socket manager.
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
import com.norvodor.app.model.DariHistoryModel;
import com.norvodor.app.model.GameScoreBoardModel;
import com.norvodor.app.model.GameTimeTic;
import com.norvodor.app.model.HistoryModel;
import com.norvodor.app.model.SnailHistoryItem;
import com.norvodor.app.model.SnailHistoryModel;
import com.norvodor.app.model.SnailModel;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.ChatViewPresenter;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.EventHub;
import com.norvodor.app.widget.ChatApplyDialog;
import com.norvodor.app.widget.CustomEditText;
import com.norvodor.app.widget.ItemDividerDecoration;
import com.norvodor.app.widget.NMCountDownView;
import com.norvodor.app.widget.NMGameSnailView;

import rx.Subscriber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class SnailGameFragment extends Fragment implements MainView {

    /* Core references: activity, socket, presenter and betting integration */
    private Activity activity;
    /**
     * Supplied through setBettingView; the sound button, countdown updates and focus changes call
     * it without a null check, so it must be set before those paths run.
     */
    private BettingView bettingView;
    /**
     * Created in onCreateView through initChatSocket and disconnected in onPause, so it exists
     * only once the view has been built.
     */
    private ChatSocketManager chatSocketManager;
    private ChatViewPresenter chatPresenter;

    /* UI: content/history layers and tab switcher */
    private RelativeLayout gameLayout;
    private RelativeLayout chatLayout;
    private RelativeLayout historyLayout;
    private TabLayout tabLayout;
    private RecyclerView contentRecycler;
    private RecyclerView historyRecycler;
    private HistoryAdapter2 historyAdapter;

    /* Snail game UI & sound */
    private NMCountDownView countDownView;
    private NMGameSnailView playView;
    private ImageView soundButton;
    private ImageView soundMuteButton;
    private AudioManager audioManager;
    private MediaPlayer musicPlayer;
    private CustomEditText messageInput;
    private Button sendButton;

    /* Stop/history status labels */
    private TextView stopTimeText;
    private TextView historyCheckingText;

    /**
     * Non-null only between onResume and onPause; the null check in onResume keeps a second resume
     * from adding a duplicate subscription.
     */
    private Subscriber<GameTimeTic> ticSubscriber;
    private Subscriber<Integer> countSubscriber;
    private LinearLayout stopLayout;
    /**
     * Game-time second captured by updateRoundInfo on a reset tick; updateSchedule compares it
     * with later seconds and sets it back to initialValue once the pending round is settled.
     */
    private int secondsLeft = 0;
    /**
     * A value of -1 means no pending round; updateRoundInfo sets it only when a reset tick arrives
     * in the last ten seconds.
     */
    private int pendingRound = -1;
    /**
     * Last second seen by updateSchedule, including any +300 shift; playCountdownSound derives the
     * music seek offset from it, and onPause sets it to 300.
     */
    private int lastSecond;
    private final int initialValue = 0;

    /**
     * Formats the check-window start and end times in updateScheduleText.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss", Locale.KOREA);
    private AppState.StartState startState = AppState.StartState.READY;
    private AppState.RequestState requestState = AppState.RequestState.NONE;
    /**
     * Kept so onDataChanged can replay the most recent tick at once instead of waiting for the
     * next one.
     */
    private GameTimeTic latestTic;
    /**
     * Cached from GameManager; setting it to null makes the next tick load it again and redraw the
     * round.
     */
    private GameScoreBoardModel scoreBoard;
    /**
     * Set by onDataChanged and cleared by clearData; while false, countdown UI updates are skipped
     * and music is never started.
     */
    private boolean active = false;
    /**
     * Set when a synced result request returns the wrong round while bettingView reports game 3
     * unavailable; onDataChanged consumes it.
     */
    private boolean pendingSync = false;

    /**
     * Handed to ChatViewPresenter and also called directly here, so these callbacks drive the
     * socket: showAlert sends a message, showProgress disconnects, and hideProgress switches to
     * channel 3, which the chat tab uses to reconnect.
     */
    private final BettingAlertView bettingAlertView = new BettingAlertView() {
        @Override
        public void showAlert(String str, String str2) {
            chatSocketManager.sendMessage(str, str2);
        }

        @Override
        public void showProgress() {
            chatSocketManager.disconnect();
        }

        @Override
        public void hideProgress() {
            chatSocketManager.changeChannel(3);
        }
    };

    /**
     * Falls back to casting the context when getActivity returns null.
     */
    private Activity resolveActivity() {
        Activity current = getActivity();
        return current == null ? (Activity) getContext() : current;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the cast fails, activity stays null, and the later calls that use it would fail.
        try {
            activity = resolveActivity();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: bindHistoryViews creates chatPresenter, bindGameViews calls initSound,
        // which needs the activity from onAttach, and initChatSocket relies on bettingPresenter,
        // which is already set at construction.
        View root = inflater.inflate(R.layout.fragment_sub_snail_new, container, false);
        bindHistoryViews(root);
        bindGameViews(root);
        initChatSocket();
        return root;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Re-applies the screen-audio setting: music is paused and, if audio is enabled, restarted
        // at the current countdown offset.
        applyVisibility(AppSettings.isScreenAudio());
        super.onActivityResult(reqCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSoundMuteVisible(AppSettings.isScreenAudio());
        // Reconnects the chat channel only when the game has data and the fragment is visible to
        // the user.
        if (active && getUserVisibleHint()) bettingAlertView.hideProgress();
        // Both states go back to READY and NONE, so the countdown logic starts fresh from the next
        // tick.
        startState = AppState.StartState.READY;
        requestState = AppState.RequestState.NONE;

        if (ticSubscriber == null) {
            ticSubscriber = new Subscriber<GameTimeTic>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable th) {
                }

                @Override
                public void onNext(GameTimeTic gameTimeTic) {
                    onGameTimeTic(gameTimeTic);
                }
            };
            EventHub.getInstance().observeTic().subscribe(ticSubscriber);
        }

        if (countSubscriber == null) {
            countSubscriber = new Subscriber<Integer>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable th) {

                }

                @Override
                public void onNext(Integer count) {
                    // Only the value 3 refreshes the history; 3 is also the id this fragment
                    // passes to HistoryAdapter2, ChatViewPresenter and bettingView.
                    if (count == 3)
                        refreshHistory();
                }
            };
            EventHub.getInstance().observeNumber().subscribe(countSubscriber);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (ticSubscriber != null) {
            ticSubscriber.unsubscribe();
            ticSubscriber = null;
        }

        if (countSubscriber != null) {
            countSubscriber.unsubscribe();
            countSubscriber = null;
        }

        // Clears the round state and stops the music before the socket is dropped. With lastSecond
        // at 300, a later playCountdownSound seeks to (300-300+5)+1 = 6 seconds.
        resetGameState();
        chatSocketManager.disconnect();
        lastSecond = 300;
    }

    @Override
    public void onDestroy() {
        // Releases the player once; any exception is swallowed so super.onDestroy still runs.
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged() {
        // Marks the game active and resumes music at the offset matching lastSecond. It reconnects
        // chat if the chat tab is selected. Then it either retries the availability check left
        // over from a missed sync or replays the last tick so the panel catches up.
        active = true;
        playCountdownSound();
        if (tabLayout.getSelectedTabPosition() == 0)
            bettingAlertView.hideProgress();
        if (pendingSync && bettingView != null) {
            bettingView.isAvailable(3);
        } else if (latestTic != null)
            onGameTimeTic(latestTic);
        pendingSync = false;
    }

    @Override
    public void clearData() {
        // Reverse of onDataChanged: blocks music and countdown updates, disconnects the socket and
        // empties the chat list.
        active = false;
        pauseMusic();
        bettingAlertView.showProgress();
        chatPresenter.resetMessages();
    }

    public void setBettingView(BettingView bettingView) {
        this.bettingView = bettingView;
    }

    @Override
    public void showGameHistory() {

    }

    @Override
    public void showHistory() {
        // Only clears the chat input focus while the chat tab is selected.
        if (tabLayout.getSelectedTabPosition() == 0 && chatPresenter != null) {
            chatPresenter.clearInputFocus();
        }
    }

    private void bindHistoryViews(View root) {
        // Starts with an empty list; refreshHistory and tab selection fill it from GameManager.
        historyAdapter = new HistoryAdapter2(getActivity(), 3, new ArrayList<>());
        historyLayout = (RelativeLayout) root.findViewById(R.id.history_layout);
        historyRecycler = (RecyclerView) root.findViewById(R.id.history_recycler);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getActivity());
        historyRecycler.setLayoutManager(historyLayoutManager);
        historyRecycler.setHasFixedSize(true);
        historyRecycler.addItemDecoration(new ItemDividerDecoration(getContext(), R.drawable.divider_game_list));
        historyRecycler.setAdapter(historyAdapter);
        chatLayout = (RelativeLayout) root.findViewById(R.id.chat_layout);
        tabLayout = (TabLayout) root.findViewById(R.id.tab);
        tabLayout.addOnTabSelectedListener(tabListener);

        contentRecycler = (RecyclerView) root.findViewById(R.id.content_recycler);
        messageInput = (CustomEditText) root.findViewById(R.id.chat_message_input_edit_text);
        sendButton = (Button) root.findViewById(R.id.chat_message_send_button);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        contentRecycler.setLayoutManager(layoutManager);
        contentRecycler.setHasFixedSize(true);
        // The presenter gets focusListener and bettingAlertView, so input focus and socket control
        // come back into this fragment.
        chatPresenter = new ChatViewPresenter(getActivity(), 3, contentRecycler, messageInput, sendButton, focusListener, bettingAlertView);
        stopTimeText = (TextView) root.findViewById(R.id.game_stop_time);
        stopLayout = (LinearLayout) root.findViewById(R.id.game_stop_layout);
        historyCheckingText = (TextView) root.findViewById(R.id.history_checking);
    }

    private void bindGameViews(View root) {
        countDownView = (NMCountDownView) root.findViewById(R.id.game_snail_count_down);
        gameLayout = (RelativeLayout) root.findViewById(R.id.game_layout);
        playView = (NMGameSnailView) root.findViewById(R.id.game_view_snail);
        soundButton = (ImageView) root.findViewById(R.id.btn_sound);
        soundMuteButton = (ImageView) root.findViewById(R.id.btn_sound_mute);

        // After the result display hides itself, onAutoHide reloads the scoreboard and resets the
        // states so the next round can count down; onResultShown does nothing.
        playView.setOnNMGameSnailViewListener(new NMGameSnailView.OnNMGameSnailViewListener() {
            @Override
            public void onAutoHide() {
                reloadSnailGame();
            }

            @Override
            public void onResultShown() {

            }
        });

        soundButton.setOnClickListener(v -> {
            bettingView.showEmpty();
        });

        // Needs activity, which onAttach resolved earlier.
        initSound();
    }

    private void initChatSocket() {
        chatSocketManager = new ChatSocketManager(activity, NMApplication.getInstance().getRestClient(), bettingPresenter);
    }

    @Override
    public void setLoading(boolean loading) {
        // Music is restarted only while active, but the mute button visibility is always updated.
        if (active)
            applyVisibility(loading);
        setSoundMuteVisible(loading);
    }

    @Override
    public void showBettingUsers() {
        pauseIfPlaying();
    }

    private void updateScheduleText() {
        // Builds the text on the UI thread. While the game is open the labels are cleared and
        // hidden. Otherwise it takes the part of each check round string after index 8 and shows a
        // range only if the start and end differ, then adds the schedule line.
        activity.runOnUiThread(() -> {
            if (AppConfig.snailOpen) { // game time
                stopTimeText.setText("");
                stopLayout.setVisibility(View.GONE);
                historyCheckingText.setVisibility(View.GONE);
            } else {
                String roundText = "";
                try {
                    String round1 = AppConfig.snailCheckStartRound.substring(8);
                    String round2 = AppConfig.snailCheckEndRound.substring(8);
                    roundText = "회차 : " + round1 + "회차";
                    if (!round1.equals(round2))
                        roundText += " ~ " + round2 + "회차";
                } catch (Exception e) {
                    // A round string shorter than 8 characters (or null) lands here, so only the
                    // schedule line is shown.
                    roundText = null;
                }
                String schedule = "일정 : " + dateFormat.format(new Date(AppConfig.snailCheckStartTime)) + " ~ " + dateFormat.format(new Date(AppConfig.snailCheckEndTime));
                if (roundText != null)
                    roundText += "\r\n" + schedule;
                else
                    roundText = schedule;
                stopTimeText.setText(roundText);
                stopLayout.setVisibility(View.VISIBLE);
                historyCheckingText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The second argument is ignored: the view always starts and music plays from offset 0.
     */
    private void startCountdownView(int second) {
        activity.runOnUiThread(() -> {
            countDownView.start();
            playTickSound(0);
        });
    }

    /**
     * Seconds 1 to 5 form the pre-start window. Example: at 5, READY becomes READY_COUNT and the
     * countdown starts, but requestSnailResult returns because 5 > 1. At 1, the request goes out
     * and requestState becomes REQUEST, so it is not sent again. If it succeeds, the tick at 0 (or
     * any second above 5) switches to START and shows the stored result. If it has not succeeded
     * by 0, a synced request is sent at 0.
     */
    private void handleCountdown(int second) {
        if (second == 0 || second > 5) {
            if (requestState == AppState.RequestState.SUCCESS) {
                requestState = AppState.RequestState.NONE;
                startState = AppState.StartState.START;
                showSnailResult(GameManager.INSTANCE.getSnailGameData());
            } else if (second == 0 && scoreBoard != null && scoreBoard.getRound() != null) {
                requestSnailResult(scoreBoard.getRound(), true, second);
            }

        } else if (second <= 5) {
            if (startState == AppState.StartState.READY) {
                startState = AppState.StartState.READY_COUNT;
                requestState = AppState.RequestState.READY;
                startCountdownView(3);
            }

            if (requestState == AppState.RequestState.READY && scoreBoard != null && scoreBoard.getRound() != null) {
                requestSnailResult(scoreBoard.getRound(), false, second);
            }
        }
    }

    /**
     * Reads rank indexes 0 to 2 and three records, so the model must carry at least three ranks
     * and a record.
     */
    private void showSnailResult(final SnailModel snailModel) {
        activity.runOnUiThread(() -> playView.showResults(snailModel.getRound(), snailModel.getRank()[0], snailModel.getRank()[1], snailModel.getRank()[2], snailModel.getRecord().getP1(), snailModel.getRecord().getP2(), snailModel.getRecord().getP3()));
    }

    /**
     * A reset tick clears the round state, refreshes the history and records round info before
     * anything else. Without a scoreboard from GameManager, the tick stops here and the schedule
     * is not updated.
     */
    private void onGameTimeTic(GameTimeTic tic) {
        latestTic = tic;
        if (tic.isReset()) {
            pendingSync = false;
            resetGameState();
            refreshHistory();
            updateRoundInfo(tic.getCurrentSecond(), tic.getSnailGameTime());
        }
        if (scoreBoard == null) {
            scoreBoard = GameManager.INSTANCE.getSnailScoreBoard();
            if (scoreBoard == null) return;
            showRound(scoreBoard, true);
        }

        updateSchedule(tic.getSnailGameTime(), tic.getCurrentUnixTime());
    }

    /**
     * Receives the tick's current second as startTime and the game time as nowSecond. Example: 900
     * and 8 give diff 3, and since 8 <= 10, pendingRound becomes 4; with nowSecond 30,
     * pendingRound is left unchanged.
     */
    private void updateRoundInfo(long startTime, int nowSecond) {
        int diff = (int) (startTime / 300);
        secondsLeft = nowSecond;
        if (secondsLeft <= 10) {
            diff++;
            pendingRound = diff;
        }
    }

    /**
     * nowSecond is the game second and startTime the tick's unix time. The check window applies
     * only when a start time is set and startTime lies strictly between the start and the end.
     */
    private void updateSchedule(int nowSecond, long startTime) {
        if (AppConfig.snailCheckStartTime > 0 && startTime < AppConfig.snailCheckEndTime && AppConfig.snailCheckStartTime < startTime) {// checking progress.
            AppConfig.snailOpen = false;
            pauseIfPlaying();
            updateGameLayout(2, View.GONE);
            updateScheduleText();
        } else {// game time
            AppConfig.snailOpen = true;
            updateGameLayout(2, View.VISIBLE);
            updateScheduleText();
            // In START nothing is driven here; the game waits until onAutoHide reloads it.
            if (startState == AppState.StartState.READY || startState == AppState.StartState.READY_COUNT) {
                // Settles a pending round against the scoreboard round. Example: pending 4, round
                // 5, secondsLeft 8 and nowSecond 6: since 8 is not below 6, nowSecond becomes 306,
                // which skips handleCountdown. In any other case the pending mark is cleared. A
                // non-numeric round makes parseInt throw.
                if (pendingRound > -1 && scoreBoard != null && scoreBoard.getRound() != null) {
                    int roundNo = Integer.parseInt(scoreBoard.getRound());
                    if (pendingRound < roundNo || (roundNo == 1 && pendingRound != 1)) {
                        if (secondsLeft < nowSecond) {
                            pendingRound = -1;
                            secondsLeft = initialValue;
                        } else {
                            nowSecond += 300;
                        }
                    } else {
                        pendingRound = -1;
                        secondsLeft = initialValue;
                    }
                }

                if (nowSecond < 300)
                    handleCountdown(nowSecond);

                // Once the count has started, the timer shows 0 for any second above 5.
                if (startState == AppState.StartState.READY_COUNT && nowSecond > 5)
                    updateCountdown(0, scoreBoard);
                else
                    updateCountdown(nowSecond, scoreBoard);

            }
        }
        lastSecond = nowSecond;
    }

    /**
     * Skipped when inactive or without a scoreboard. In START, the status text shows the play
     * round, and bettingView always receives the current status text.
     */
    private void updateCountdown(final int second, final GameScoreBoardModel model) {
        if (!active || model == null) return;

        activity.runOnUiThread(() -> {
            playView.setCountdownTimer(second);
            if (startState == AppState.StartState.START) {
                playView.setGameStatusText(getString(R.string.game_status_inprogress_snail, playView.getPlayRound()));
            }
            bettingView.showMessage(3, playView.getGameStatusText());
        });
    }

    private void refreshHistory() {
        // Loads only while the history tab is selected and posts to the UI thread, because it is
        // also called from the subscriber callbacks.
        if (tabLayout.getSelectedTabPosition() == 1) // history tab
            activity.runOnUiThread(() -> historyAdapter.setItems(toHistoryModels(GameManager.INSTANCE.getSnailHistory())));
    }

    private void updateGameLayout(final int mask, final int visibility) {
        activity.runOnUiThread(() -> {
            if (gameLayout.getVisibility() != visibility) {
            }
        });
    }

    /**
     * Clearing scoreBoard makes the next tick reload it; countDownView must already be bound, so
     * this must not run before onCreateView.
     */
    private void resetGameState() {
        startState = AppState.StartState.READY;
        requestState = AppState.RequestState.NONE;
        pendingRound = -1;
        secondsLeft = 0;
        scoreBoard = null;
        countDownView.reset();
        pauseIfPlaying();
    }

    /**
     * The argument is the screen-audio flag: true hides the mute button.
     */
    private void setSoundMuteVisible(boolean muted) {
        if (muted)
            soundMuteButton.setVisibility(View.GONE);
        else
            soundMuteButton.setVisibility(View.VISIBLE);
    }

    private void showRound(final GameScoreBoardModel scoreBoard, boolean reset) {
        if (scoreBoard == null || scoreBoard.getRound() == null) return;
        activity.runOnUiThread(() -> playView.showRound(scoreBoard.getRound(), reset));
    }

    /**
     * Goes back to READY and NONE so the next round's ticks can start a new countdown.
     */
    private void reloadSnailGame() {
        pauseIfPlaying();
        scoreBoard = GameManager.INSTANCE.getSnailScoreBoard();
        showRound(scoreBoard, true);
        startState = AppState.StartState.READY;
        requestState = AppState.RequestState.NONE;
        refreshHistory();
    }

    private void requestSnailResult(String round, boolean sync, int second) {
        // Ignores any second above 1. Setting REQUEST before enqueueing keeps handleCountdown from
        // sending the request again while it is in flight.
        if (activity.isFinishing() || second > 1) return;
        requestState = AppState.RequestState.REQUEST;
        NMApplication.getInstance().getCommonRestClient().getGameSnailData().enqueue(new NMCallBack<SnailModel>(activity, false, false) {
            @Override
            protected void onSuccess(Response<SnailModel> response) {
                SnailModel model = response.body();
                // The round is compared with the one captured at call time. A match stores the
                // model in GameManager for handleCountdown. A mismatch returns to READY so a later
                // tick retries. A failure leaves REQUEST, so no new request is sent until the
                // state is reset.
                if (model != null && model.getRound() != null && model.getRound().equals(round)) {
                    requestState = AppState.RequestState.SUCCESS;
                    GameManager.INSTANCE.setSnailGameData(model);
                } else {
                    requestState = AppState.RequestState.READY;
                    if (sync && !bettingView.isAvailable(3))
                        pendingSync = true;
                }
            }

            @Override
            protected void onFailure(APIError error) {
            }
        });
    }

    private void initSound() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        musicPlayer = MediaPlayer.create(activity, R.raw.snail_music);
    }

    private void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying())
            musicPlayer.pause();
    }

    /**
     * Seeks into the music to match the countdown. Example: lastSecond 3 gives 5-3+1 = 3 seconds,
     * and lastSecond 290 gives 300-290+5+1 = 16 seconds. Nothing plays in READY.
     */
    private void playCountdownSound() {
        if (startState == AppState.StartState.READY_COUNT || startState == AppState.StartState.START) {
            int second = lastSecond <= 5 ? 5 - lastSecond : 300 - lastSecond + 5;
            ++second;
            playTickSound(second);
        }
    }

    private void playTickSound(int second) {
        // Plays only in normal ringer mode with screen audio enabled.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && AppSettings.isScreenAudio())
            startMusicAt(2, second);
    }

    private void startMusicAt(int mask, int second) {
        // Never restarts a player that is already playing, and never starts while inactive.
        if (musicPlayer != null && !musicPlayer.isPlaying() && active) {
            musicPlayer.seekTo(second * 1000);
            musicPlayer.start();
        }
    }

    /**
     * Always pauses first so the restart seeks to a fresh offset instead of continuing.
     */
    private void applyVisibility(boolean isVisible) {
        pauseIfPlaying();
        if (isVisible)
            playCountdownSound();
    }

    private void pauseIfPlaying() {
        if (musicPlayer != null && musicPlayer.isPlaying())
            musicPlayer.pause();
    }

    /**
     * Tab 0 shows chat: the presenter resumes and the socket switches to channel 3. Any other tab
     * shows history: the presenter is cleared, the socket is disconnected, messages are reset and
     * the history is loaded from GameManager. Each selection also reports an analytics event with
     * fixed labels and the tab text.
     */
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                chatPresenter.onDataChanged();
                bettingAlertView.hideProgress();

                chatLayout.setVisibility(View.VISIBLE);
                historyLayout.setVisibility(View.GONE);
            } else {
                chatPresenter.clearData();
                bettingAlertView.showProgress();

                chatPresenter.resetMessages();
                historyAdapter.setItems(toHistoryModels(GameManager.INSTANCE.getSnailHistory()));
                chatLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
            }
            ((NMApplication) activity.getApplication()).trackCategoryEvent("중간탭", "달팽이", tab.getText().toString());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    /**
     * Passed to ChatSocketManager. Its message and list callbacks post to the UI thread, and
     * clearList shows the application's loading dialog.
     */
    private final BettingPresenter bettingPresenter = new BettingPresenter() {
        @Override
        public void showUser(User user) {
            if (!activity.isFinishing() && chatPresenter != null)
                chatPresenter.setUser(user);
        }

        @Override
        public void hideLoading() {

        }

        @Override
        public void showConfirmDialog(String left, String right, String msg, ChatApplyDialog.OnChatApplyListener listener) {
            if (bettingView != null)
                bettingView.showConfirmDialog(left, right, msg, listener);
        }

        @Override
        public void addMessage(final SocketMessageModel message) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    if (chatPresenter != null)
                        chatPresenter.onSocketMessage(message);
                });
            }
        }

        @Override
        public void clearList() {
            activity.runOnUiThread(()-> ((NMApplication) activity.getApplication()).showLoadingDialog());
        }
    };

    /**
     * addRule replaces the earlier BELOW anchor, so the chat layout sits below temp_line while the
     * input has focus and below the tab strip otherwise.
     */
    private void updateChatLayoutRule(boolean isTempLine) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();

        if (isTempLine) {
            params.addRule(RelativeLayout.BELOW, R.id.temp_line);
            chatLayout.setLayoutParams(params);

        } else {
            params.addRule(RelativeLayout.BELOW, R.id.tab);
            chatLayout.setLayoutParams(params);
        }

    }

    private final ChatViewPresenter.FocusListener focusListener = new ChatViewPresenter.FocusListener() {
        @Override
        public void onFocusChanged(boolean isFocused) {
            // new Handler() binds to the calling thread's looper; posting defers the layout change
            // and the betting selection until the current focus dispatch finishes.
            final Handler handler = new Handler();
            handler.post(() -> {
                updateChatLayoutRule(isFocused);
                if (isFocused) {
                    bettingView.setSelected(3, true);
                    bettingView.showMessage(3, playView.getGameStatusText());
                } else
                    bettingView.setSelected(3, false);

                if (tabLayout.getSelectedTabPosition() == 0 && chatPresenter != null)
                    chatPresenter.scrollToBottomDelayed();
            });
        }
    };

    /**
     * Returns null for null input, and setItems receives that null. READY, CANCEL and COMPLETE map
     * to statuses, ROLLBACK uses the canceled status from DariHistoryModel, and any other state
     * keeps the model's default status.
     */
    private ArrayList<HistoryModel> toHistoryModels(List<SnailHistoryItem> snailHistoryList) {
        if (snailHistoryList == null) return null;
        ArrayList<HistoryModel> historyModels = new ArrayList<>();
        SnailHistoryModel model;
        for (SnailHistoryItem item : snailHistoryList) {
            model = new SnailHistoryModel();
            model.setMDate(item.getReg_dt());
            model.setMRound(item.getRound_no());
            if (item.getState().equalsIgnoreCase("READY")) {
                model.setMStatus(SnailHistoryModel.Companion.getSTATUS_READY());
            } else if (item.getState().equalsIgnoreCase("CANCEL")) {
                model.setMStatus(SnailHistoryModel.Companion.getSTATUS_CANCELED());
            } else if (item.getState().equalsIgnoreCase("COMPLETE")) {
                try {
                    // The result is split into characters 0–6, 8–14 and 16–22, one seven-character
                    // name per place. A shorter result or unparsable record throws, so the row is
                    // marked canceled and an exception is logged.
                    model.setMSnail1(toSnailNumber(item.getResult().substring(0, 7)));
                    model.setMSnail2(toSnailNumber(item.getResult().substring(8, 15)));
                    model.setMSnail3(toSnailNumber(item.getResult().substring(16, 23)));
                    model.setMSnail1Record(FormatUtil.parseFloat(item.getPlayer1_record()));
                    model.setMSnail2Record(FormatUtil.parseFloat(item.getPlayer2_record()));
                    model.setMSnail3Record(FormatUtil.parseFloat(item.getPlayer3_record()));
                    model.setMStatus(SnailHistoryModel.Companion.getSTATUS_COMPLETED());
                } catch (Exception e) {
                    model.setMStatus(SnailHistoryModel.Companion.getSTATUS_CANCELED());

                    com.crashlytics.android.Crashlytics.logException(new Exception("Snail History result error"));
                }
            } else if (item.getState().equalsIgnoreCase("ROLLBACK")) {
                model.setMStatus(DariHistoryModel.Companion.getSTATUS_CANCELED());
            }
            historyModels.add(model);
        }
        return historyModels;
    }

    /**
     * Case-insensitive; any other text maps to SNAIL_NONE.
     */
    private int toSnailNumber(String name) {
        if (name.equalsIgnoreCase("PLAYER1")) {
            return SnailHistoryModel.Companion.getSNAIL_RED();
        } else if (name.equalsIgnoreCase("PLAYER2")) {
            return SnailHistoryModel.Companion.getSNAIL_BLUE();
        } else if (name.equalsIgnoreCase("PLAYER3")) {
            return SnailHistoryModel.Companion.getSNAIL_GREEN();
        } else {
            return SnailHistoryModel.Companion.getSNAIL_NONE();
        }
    }

}
