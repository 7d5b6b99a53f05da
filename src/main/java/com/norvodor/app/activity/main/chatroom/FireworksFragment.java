/*
 * Runs a live betting round game shown in a FireWorksView, with a movable betting panel, a chat
 * panel and tabbed history lists. Game events reach the fireworksListener callbacks (login, round
 * created, bets, cash-outs, results, maintenance, errors). These update shared fields such as gp,
 * bettingOpen, cashOutPending, hasBet and the bettingUsers list, then refresh the buttons and the
 * HistoryAdapter on the UI thread. onViewCreated builds controllers before views, and onResume or
 * onDataChanged call restoreGameState, which checks the maintenance window before resuming the
 * game. onPause and clearData stop the game and the chat socket. A maintenance Timer calls
 * onDataChanged again once the window has run out.
 */
package com.norvodor.app.activity.main.chatroom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norvodor.app.R;
import com.norvodor.app.activity.betting.BettingAlertView;
import com.norvodor.app.activity.betting.BettingPresenter;
import com.norvodor.app.activity.betting.BettingView;
import com.norvodor.app.activity.main.MainView;
import com.norvodor.app.activity.main.adapter.HistoryAdapter;
import com.norvodor.app.application.AppState;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.chat.ChatSocketManager;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.manager.rest.callback.NMCallBack;
import com.norvodor.app.model.APIError;
import com.norvodor.app.model.FireworksBettingUser;
import com.norvodor.app.model.FireworksGameHistory;
import com.norvodor.app.model.FireworksGameOdds;
import com.norvodor.app.model.FireworksMaintenanceTimeResponse;
import com.norvodor.app.model.FireworksSeedCrashPointRequest;
import com.norvodor.app.model.FireworksUserHistory;
import com.norvodor.app.model.SocketMessageModel;
import com.norvodor.app.model.User;
import com.norvodor.app.util.ChatViewPresenter;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.util.SystemUtil;
import com.norvodor.app.widget.AlertDialogs;
import com.norvodor.app.widget.ChatApplyDialog;
import com.norvodor.app.widget.CustomEditText;
import com.norvodor.app.widget.FireWorksView;
import com.norvodor.app.widget.ItemDividerDecoration;
import com.norvodor.app.widget.ScrollCustomRecyclerView;
import com.norvodor.app.widget.fireworks.HashDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

/**
 * Implements MainView, so the host screen drives it through onDataChanged, clearData, showHistory,
 * showGameHistory and setLoading rather than only through the fragment lifecycle.
 */
public class FireworksFragment extends Fragment implements MainView {

    /**
     * Set true only in onLogin and back to false in clearBettingState; placeBet and
     * amountClickListener show the login-required dialog while it is false, and several callbacks
     * skip per-player work without it.
     */
    private boolean hasBet = false;
    /**
     * Captured in onAttach; used for dialogs, REST callbacks, the clipboard toast and the
     * maintenance timer's runOnUiThread, so it must be set before initControllers runs.
     */
    private Activity hostActivity;
    private Gson gson;
    private FireWorksView gameView;
    /**
     * Users who bet in the current round. onBetsReceived replaces it with a Gson-parsed list,
     * onUserBet and updateBettingUser change it in place, and clearBettingState empties it; the
     * index updateBettingUser returns refers to this list's order.
     */
    private ArrayList<FireworksBettingUser> bettingUsers;
    private RecyclerView chatRecycler;
    private ImageView rankingButton;
    private ImageView soundButton;
    private ImageView soundMuteButton;
    /**
     * The current player's id from onLogin; compared with the ids in socket events to decide which
     * bets, cash-outs and rewards belong to this player.
     */
    private String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; every view lookup happens later in
        // onViewCreated through initViews.
        return inflater.inflate(R.layout.fragment_sub_fireworks_new, container, false);
    }

    /**
     * At most one pending timer is kept, because updateMaintenanceView cancels the old one before
     * scheduleRefresh creates a new one.
     */
    private Timer maintenanceTimer;
    /**
     * The last maintenance response that had a positive remaining time; restoreGameState passes it
     * to updateMaintenanceView, and while it is null no maintenance is assumed.
     */
    private FireworksMaintenanceTimeResponse maintenanceTime;
    private TextView gameStopTimeText;
    private LinearLayout gameStopLayout;
    private TextView historyCheckingText;
    private RelativeLayout reconnectLayout;
    /**
     * Ranking data received in onInit; while it is null the ranking button is hidden and
     * showRankingDialog returns at once.
     */
    private JsonObject rankingInfo;

    /**
     * Called from onError to learn whether the connection loss is due to maintenance; a successful
     * response goes through applyMaintenanceTime, and a failure is ignored, so the reconnect
     * overlay from showStopState stays.
     */
    private void loadMaintenanceTime() {
        NMApplication.getInstance().getGameRestApi().getFireworksConfigMaintenanceTime()
                .enqueue(new NMCallBack<FireworksMaintenanceTimeResponse>(hostActivity, true, true) {
                    @Override
                    protected void onSuccess(Response<FireworksMaintenanceTimeResponse> response) {
                        FireworksMaintenanceTimeResponse result = response.body();
                        applyMaintenanceTime(result);
                    }

                    @Override
                    protected void onFailure(APIError error) {
                    }
                });
    }

    /**
     * Converts a maintenance response into absolute times and, only while the fragment is both
     * active and resumed, applies it to the screen; otherwise the response is dropped, because
     * maintenanceTime is stored only inside updateMaintenanceView.
     */
    private void applyMaintenanceTime(FireworksMaintenanceTimeResponse response) {
        // Stamps the local time of receipt so that updateMaintenanceView can later subtract the
        // time elapsed since the server reported its remaining time.
        response.setResponseLocalTime(System.currentTimeMillis());
        long endTimeMillis = FormatUtil.parseDateMillis("yyyy-MM-dd'T'HH:mm:ss", response.getEndTime());
        long startTimeMillis = FormatUtil.parseDateMillis("yyyy-MM-dd'T'HH:mm:ss", response.getStartTime());
        response.setMaintenanceStartTime(startTimeMillis);
        response.setMaintenanceEndTime(endTimeMillis);
        if (active && resumed) {
            updateMaintenanceView(response);
        }
    }

    /**
     * Returns true when the game may run and false while maintenance is still going on. Example:
     * remaining time 60000 ms, response received 15000 ms ago, so 45000 ms are left; the stop
     * panel shows and a refresh is scheduled in 45000 ms. If it was received 70000 ms ago, the
     * result is -10000, so the code falls through and returns true.
     */
    private boolean updateMaintenanceView(FireworksMaintenanceTimeResponse response) {
        boolean result = false;
        // Cancelled first, so that every path through this method leaves either no timer or
        // exactly the one scheduled below.
        cancelMaintenanceTimer();
        historyCheckingText.setVisibility(View.GONE);
        if (response != null && response.getAvailable()) {
            long remainingTime = response.getRemainingTime();
            if (remainingTime > 0) {
                this.maintenanceTime = response;
                // Remaining time is relative to the moment of receipt, so elapsed local time is
                // taken off before deciding.
                remainingTime -= (System.currentTimeMillis() - response.getResponseLocalTime());
                if (remainingTime > 0) {
                    // The start and end text is written only when the panel first appears, so
                    // repeated calls while it is visible do not reformat it.
                    if (gameStopLayout.getVisibility() == View.GONE) {
                        String startTime = FormatUtil.convertIsoDate(response.getStartTime(), FormatUtil.dateTimeFormat);
                        String endTime = FormatUtil.convertIsoDate(response.getEndTime(), FormatUtil.dateTimeFormat);
                        gameStopTimeText.setText(startTime + " ~ " + endTime);
                        gameStopLayout.setVisibility(View.VISIBLE);
                    }
                    historyCheckingText.setVisibility(View.VISIBLE);
                    // The betting panel is hidden for the whole maintenance window and shown again
                    // by the fall-through path below.
                    hideBettingLayout(View.GONE);
                    scheduleRefresh(remainingTime);
                    // result is still false here, telling restoreGameState to stop the game
                    // instead of resuming it.
                    return result;
                }
            }
        }

        if (gameStopLayout.getVisibility() == View.VISIBLE) {
            gameStopLayout.setVisibility(View.GONE);
        }
        hideBettingLayout(View.VISIBLE);
        return true;
    }

    /**
     * java.util.Timer runs the task on its own background thread, hence runOnUiThread. When it
     * fires, onDataChanged re-runs restoreGameState and so updateMaintenanceView, but only if no
     * round has started in the game view.
     */
    private void scheduleRefresh(long delay) {
        maintenanceTimer = new Timer();
        maintenanceTimer.schedule(new TimerTask() {
                                      @Override
                                      public void run() {
                                          try {
                                              if (hostActivity != null && !hostActivity.isFinishing()) {
                                                  hostActivity.runOnUiThread(() -> {
                                                      if (!gameView.isRoundStarted()) {
                                                          onDataChanged();
                                                      }
                                                  });
                                              }
                                          } catch (Exception e) {
                                              // An exception escaping run would end the Timer's
                                              // thread, so it is printed here instead.
                                              ThrowableExtension.printStackTrace(e);
                                          }
                                      }
                                  }
                , delay);
    }

    /**
     * Cancelling and then clearing the reference lets repeated calls from onPause, clearData and
     * onDestroyView do nothing once the timer is gone.
     */
    private void cancelMaintenanceTimer() {
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
        }
    }

    /**
     * Applies whatever visibility it is given, VISIBLE included, and touches the view only when
     * the value actually changes.
     */
    private void hideBettingLayout(int visibility) {
        if (bettingLayout.getVisibility() != visibility) {
            bettingLayout.setVisibility(visibility);
        }
    }

    private void setReconnectVisibility(int visibility) {
        if (reconnectLayout.getVisibility() != visibility) {
            reconnectLayout.setVisibility(visibility);
        }
    }

    /**
     * Prefers getActivity and otherwise casts getContext; a context that is not an Activity makes
     * the cast throw, which onAttach swallows, leaving hostActivity null.
     */
    public Activity getHostActivity() {
        Activity initialActivity = getActivity();
        if (initialActivity != null) {
            return initialActivity;
        }

        return (Activity) getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            hostActivity = getHostActivity();
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These override the field defaults before initViews reads them. Only two tabs are added,
        // chatting at position 0 and history at position 1, and the four indices are passed to
        // HistoryAdapter along with the selected position.
        gameHistoryTabIndex = 0;
        chatTabIndex = 0;
        myBetTabIndex = 4;
        gameTabIndex = 3;
        tabTitles = new int[2];
        tabTitles[0] = R.string.chatting;
        tabTitles[1] = R.string.history;
        // Controllers come first so that gson, the comparator and chatManager exist before the
        // game listener registered in initViews can deliver any callback.
        initControllers();
        initViews(view);
        // The superclass call comes after setup, so all view fields are bound by the time it
        // returns.
        super.onViewCreated(view, savedInstanceState);
    }

    private TextView totalGpText;
    private TextView bettingButton;
    private TextView cashOutButton;
    private LinearLayout bettingLayout;
    private LinearLayout bettingButtonsLayout;
    private HistoryAdapter historyAdapter;

    private ScrollCustomRecyclerView recyclerView;
    private TextView bettingAmountText;
    private CustomEditText chatInput;
    private Button chatSendButton;
    private RelativeLayout chatLayout;
    private RelativeLayout contentLayout;
    private BettingUserComparator bettingUserComparator;

    private void initControllers() {
        bettingUserComparator = new BettingUserComparator();
        gson = new Gson();
        // chatCallback receives the chat socket events that ChatSocketManager delivers; the
        // manager is connected and disconnected later through chatInputListener.
        chatManager = new ChatSocketManager(hostActivity, NMApplication.getInstance().getRestClient(), chatCallback);
    }

    private void initViews(View view) {
        // Starts with an empty list before the game listener is attached, so callbacks never see a
        // null list.
        bettingUsers = new ArrayList<>();
        gameView = (FireWorksView) view.findViewById(R.id.game_view);
        // From here on the game view can call fireworksListener, whose handlers use the views
        // bound below.
        gameView.setFireWorksMessageListener(fireworksListener);

        bettingButtonsLayout = (LinearLayout) view.findViewById(R.id.betting_btns_layout);
        totalGpText = (TextView) view.findViewById(R.id.betting_gp_total);

        View btn1000 = view.findViewById(R.id.betting_gp_1000);
        View btn5000 = view.findViewById(R.id.betting_gp_5000);
        View btn10000 = view.findViewById(R.id.betting_gp_10000);
        View btn100000 = view.findViewById(R.id.betting_gp_100000);
        View btnClear = view.findViewById(R.id.betting_gp_clear);

        bettingAmountText = (TextView) view.findViewById(R.id.betting_gp_edittext);
        // Starts at zero; onLogin later replaces it with the last bet amount stored in
        // AppSettings.
        bettingAmountText.setText("0");

        // All amount views share one click listener, which works out the step from the clicked
        // view's id.
        bettingAmountText.setOnClickListener(amountClickListener);
        btn1000.setOnClickListener(amountClickListener);
        btn5000.setOnClickListener(amountClickListener);
        btn10000.setOnClickListener(amountClickListener);
        btn100000.setOnClickListener(amountClickListener);
        btnClear.setOnClickListener(amountClickListener);

        // The shared touch listener passes touches that slide off a button to the drag listener,
        // so the panel can be dragged from its buttons too.
        bettingAmountText.setOnTouchListener(chatTouchListener);
        btn1000.setOnTouchListener(chatTouchListener);
        btn5000.setOnTouchListener(chatTouchListener);
        btn10000.setOnTouchListener(chatTouchListener);
        btn100000.setOnTouchListener(chatTouchListener);
        btnClear.setOnTouchListener(chatTouchListener);

        tabLayout = (TabLayout) view.findViewById(R.id.tab);
        for (int tabTitle : tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitle));
        }
        // The chat tab is selected before the tab listener is added, so this first selection does
        // not fire toggleChatMode; restoreGameState calls it later instead.
        TabLayout.Tab tab = tabLayout.getTabAt(chatTabIndex);
        if (tab != null) {
            tab.select();
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        recyclerView = (ScrollCustomRecyclerView) view.findViewById(R.id.content_recycler);
        // The adapter is given the selected tab position and a callback that opens a HashDialog
        // for a history row's crash point and hash.
        historyAdapter = new HistoryAdapter(
                getContext(), tabLayout.getSelectedTabPosition(), (crashPoint, hash) -> new HashDialog(
                hostActivity,
                crashPoint,
                hash, new HashDialog.HashListener() {
            @Override
            public void onSearch(HashDialog dialog, String seedHash) {
                // Sends the seed hash the user typed to the server and shows the returned crash
                // point in the dialog.
                FireworksSeedCrashPointRequest param =
                        new FireworksSeedCrashPointRequest();
                param.setServerSeed(seedHash);
                NMApplication.getInstance().getGameRestApi().getFireworksOddsCrashPoint(param)
                        .enqueue(new NMCallBack<FireworksSeedCrashPointRequest>(hostActivity, true, true) {
                            @Override
                            protected void onSuccess(Response<FireworksSeedCrashPointRequest> response) {
                                // The reply may arrive after the user has closed the dialog, so it
                                // is written only while the dialog is still showing.
                                if (dialog != null && dialog.isShowing()) {
                                    FireworksSeedCrashPointRequest seed = response.body();
                                    dialog.setRate(seed.getCrashPoint());
                                }
                            }

                            @Override
                            protected void onFailure(APIError error) {
                            }
                        });
            }

            @Override
            public void onCopy(String hash) {
                // Copies the hash to the clipboard as plain text labelled "hash" and confirms with
                // a short toast; nothing happens if the clipboard service is unavailable.
                Object systemService = getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (systemService != null) {
                    ClipboardManager clipboard = (ClipboardManager) systemService;
                    ClipData clip = ClipData.newPlainText("hash", hash);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(hostActivity, R.string.fireworks_hash_copy_message, Toast.LENGTH_SHORT).show();
                }
            }
        }).show(), gameTabIndex, gameHistoryTabIndex, chatTabIndex, myBetTabIndex);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.addItemDecoration(new ItemDividerDecoration(getContext(),
                R.drawable.divider_item_list_gray));

        recyclerView.setAdapter(historyAdapter);
        bettingLayout = (LinearLayout) view.findViewById(R.id.fireworks_betting_layout);
        // Restores the saved panel position; (0, 0) counts as nothing saved and keeps the layout's
        // own position. A saved (0, 240) passes the check, so both setX(0) and setY(240) are
        // applied.
        int x = AppSettings.getFireworksBettingUiX();
        int y = AppSettings.getFireworksBettingUiY();
        if (x > 0 || y > 0) {
            bettingLayout.setX(x);
            bettingLayout.setY(y);
        }
        // Added after the divider decoration, so the sticky headers are drawn over the dividers.
        com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration stickyHeader = new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(historyAdapter);
        recyclerView.addItemDecoration(stickyHeader);

        bettingButton = (TextView) view.findViewById(R.id.fireworks_betting_button);
        cashOutButton = (TextView) view.findViewById(R.id.fireworks_cashout_button);
        bettingButton.setOnClickListener(v -> placeBet());

        // The amount buttons slide away before the game view is asked to cash out; the outcome
        // comes back through onCashOut.
        cashOutButton.setOnClickListener(v -> {
            animateBettingButtons(false);
            gameView.tryCashOut();
        });

        bindDragListener();
        chatRecycler = (RecyclerView) view.findViewById(R.id.chat_recycler);
        LinearLayoutManager mChatLayoutManager = new LinearLayoutManager(getActivity());
        chatRecycler.setLayoutManager(mChatLayoutManager);
        chatRecycler.setHasFixedSize(true);

        chatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);

        chatInput = (CustomEditText) view.findViewById(R.id.chat_message_input_edit_text);
        chatSendButton = (Button) view.findViewById(R.id.chat_message_send_button);
        // The literal 4 given here is also passed to chatManager.changeChannel,
        // chatController.setSelected and chatController.showMessage elsewhere in this class.
        chatPanel =
                new ChatViewPresenter(
                        getActivity(), 4, chatRecycler, chatInput, chatSendButton, chatPanelListener, chatInputListener);

        rankingButton = (ImageView) view.findViewById(R.id.btn_ranking);

        rankingButton.setOnClickListener(v -> showRankingDialog());

        soundButton = (ImageView) view.findViewById(R.id.btn_sound);
        soundMuteButton = (ImageView) view.findViewById(R.id.btn_sound_mute);

        soundButton.setOnClickListener(v -> {
            chatController.showEmpty();
        });

        gameStopTimeText = (TextView) view.findViewById(R.id.game_stop_time);
        gameStopLayout = (LinearLayout) view.findViewById(R.id.game_stop_layout);
        historyCheckingText = (TextView) view.findViewById(R.id.history_checking);
        reconnectLayout = (RelativeLayout) view.findViewById(R.id.fireworks_reconnect_layout);
        View reconnectButton = view.findViewById(R.id.fireworks_reconnect_button);
        // Hides the overlay that showStopState shows, then asks the game view to resume.
        reconnectButton.setOnClickListener(v -> {
            setReconnectVisibility(View.GONE);
            gameView.resumeGame();
        });

        // The panel starts visible; updateMaintenanceView hides it again if a maintenance window
        // is active.
        hideBettingLayout(View.VISIBLE);
    }

    /**
     * Fills the dialog's fields after show(), because an AlertDialog's views and buttons exist
     * only once it has been created. A missing key or a type mismatch throws, and the catch below
     * swallows it, so the dialog can stay partly filled.
     */
    private void showRankingDialog() {
        try {
            if (rankingInfo == null || rankingInfo.isJsonNull()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity).setView(R.layout.dialog_ranking);
            builder.setPositiveButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.show();
            View nickView = dialog.findViewById(R.id.dialog_ranking_nick);
            if (nickView != null) {
                ((TextView) nickView).setText(rankingInfo.get("userName").getAsString()
                        + " - " + rankingInfo.get("roundId").getAsString() + "회차");
            }

            // cashOut is stored in hundredths: 235 becomes 2.35 and is shown as "2.35Km".
            float rate = rankingInfo.get("cashOut").getAsLong() / 100f;
            View rateView = dialog.findViewById(R.id.dialog_ranking_rate);
            if (rateView != null) {
                ((TextView) rateView).setText(String.format(
                        "%.2fKm", rate));
            }

            long betGp = rankingInfo.get("betAmount").getAsLong();
            View gpView = dialog.findViewById(R.id.dialog_ranking_gp);
            if (gpView != null) {
                ((TextView) gpView).setText(FormatUtil.formatNumber(betGp));
            }

            long rewardGp = rankingInfo.get("profit").getAsLong();
            View rewardView = dialog.findViewById(R.id.dialog_ranking_reward_gp);
            if (rewardView != null) {
                ((TextView) rewardView).setText(FormatUtil.formatNumber(rewardGp) + " GP");
            }

            // getButton returns a button only after show, so the colour is set last.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(hostActivity, R.color.color_2196f3));
        } catch (Exception e) {
        }
    }

    /**
     * Shows the last bet amount saved by placeBet, with grouping. It is posted to the UI thread
     * like the other listener-driven updates; a detached fragment makes getActivity null, and the
     * exception is printed.
     */
    private void updateBettingAmountText() {
        try {
            getActivity().runOnUiThread(() -> {
                String gp = FormatUtil.formatNumber(AppSettings.getFireworksLastBetting());
                bettingAmountText.setText(gp);
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Slides the amount buttons by their own height. Showing runs from height to 0 and only when
     * they are fully hidden; hiding runs from 0 to height and only when they sit at 0, then makes
     * them INVISIBLE. With a height of 120, the value 60 gives translationY 60 and alpha 0.5.
     */
    private void animateBettingButtons(boolean visible) {
        int height = bettingButtonsLayout.getHeight();
        ValueAnimator animator = new ValueAnimator();
        if (visible) {
            if (bettingButtonsLayout.getTranslationY() < height) {
                return;
            }
            animator.setIntValues(height, 0);
            bettingButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            if (bettingButtonsLayout.getTranslationY() > 0) {
                return;
            }
            animator.setIntValues(0, height);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bettingButtonsLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        animator.addUpdateListener(animation -> {
            int value = (Integer) animation.getAnimatedValue();
            bettingButtonsLayout.setTranslationY(value);
            bettingButtonsLayout.setAlpha(1f - (float) value / height);
        });
        animator.start();
    }


    /**
     * Checks login and certification first, then the amount taken from the text with its commas
     * removed. It must be positive and no more than gp. Example: "12,000" with gp 10,000 is too
     * much, and since gp is at least 1000 the lack_gp snackbar shows; with gp below 1000,
     * chatController.showError(0) is used instead.
     */
    private void placeBet() {
        SystemUtil.hideKeyboard(getActivity());

        if (!hasBet) {
            AlertDialogs.showLoginRequired(hostActivity);
            return;
        }

        if (!cashOutEnabled) {
            AlertDialogs.showCertifyDialog(hostActivity, null);
            return;
        }

        String betText = bettingAmountText.getText().toString().replaceAll(",", "");
        long amount;

        if (!FormatUtil.isBlank(betText)) {

            amount = Long.parseLong(betText);
            if (amount > 0) {
                if (amount <= gp) {
                    animateBettingButtons(false);
                    // Picks the path described by isServerBetMode: a bet message that is shown as
                    // a snackbar, or a direct bet on the game view.
                    boolean serverSeedBetting = isServerBetMode();
                    if (serverSeedBetting) {
                        String socketMessage = gameView.buildBetMessage(amount);
                        if (socketMessage != null) {
                            showSnackbar(socketMessage);
                        }
                    } else {
                        this.gameView.setBetting(amount);
                    }

                    // Saved on both paths, so the next onLogin prefills this amount.
                    AppSettings.setFireworksLastBetting(amount);
                } else {
                    if (gp < 1000) {
                        if (chatController != null) {
                            chatController.showError(0);
                        }
                    } else {
                        showSnackbar(NMApplication.getInstance().getString(R.string.lack_gp));
                    }
                }
            } else {
                showSnackbar(NMApplication.getInstance().getString(R.string.input_gp));
            }
        } else {
            showSnackbar(NMApplication.getInstance().getString(R.string.input_gp));
        }
    }

    // True when the bet goes out as a message instead of directly to the game view.
    private boolean isServerBetMode() {
        return (!hasBet || !cashOutPending) && !bettingOpen;
    }

    /**
     * Attaches the snackbar to the activity's content view on the UI thread; when the fragment is
     * detached getActivity is null and the message is dropped, with the exception printed.
     */
    private void showSnackbar(String message) {
        try {
            getActivity().runOnUiThread(() -> Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Stops the game, then shows the reconnect overlay unless the activity is finishing; its
     * button calls resumeGame again.
     */
    private void showStopState() {
        try {
            getActivity().runOnUiThread(() -> {
                gameView.stopGame(true);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setReconnectVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The mute icon follows the saved audio setting at every resume, but the game is restored only
     * after onDataChanged has marked the fragment active.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMuteIcon(AppSettings.isScreenAudio());
        if (active) {
            resumed = true;
            restoreGameState();
        }
    }

    /**
     * active is left unchanged, so the next onResume restores the game; the chat socket and
     * maintenance timer are shut down so nothing runs while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        gameView.stopGame(true);
        resumed = false;
        rankingButton.setVisibility(View.GONE);
        chatManager.disconnect();
        cancelMaintenanceTimer();
    }

    /**
     * Entry point from the host and from the maintenance timer; it marks the fragment ready, which
     * isReady reports to the game view, then restores the screen.
     */
    @Override
    public void onDataChanged() {
        active = true;
        resumed = true;
        restoreGameState();
    }

    /**
     * The reconnect overlay is cleared first. When no maintenance blocks play, the game resumes,
     * local betting state is cleared if resumeGame returns true, and the buttons are refreshed.
     * During maintenance the state is cleared and the game stopped. The chat socket is then
     * reconnected if the chat tab is selected.
     */
    private void restoreGameState() {
        if (reconnectLayout.getVisibility() != View.GONE) {
            reconnectLayout.setVisibility(View.GONE);
        }
        if (updateMaintenanceView(maintenanceTime)) {
            if (gameView.resumeGame()) {
                clearBettingState();
            }
            refreshBettingButtons();
        } else {
            clearBettingState();
            gameView.stopGame(true);
        }
        if (tabLayout.getSelectedTabPosition() == chatTabIndex) {
            chatInputListener.hideProgress();
            toggleChatMode(true);
        }
    }

    /**
     * Resets every per-session betting field and disables both buttons; they are enabled again
     * only by later onLogin, onReadyChanged and round events through refreshBettingButtons.
     */
    private void clearBettingState() {
        gp = 0;
        bettingUsers.clear();
        bettingOpen = false;
        cashOutPending = false;
        hasBet = false;
        cashOutEnabled = false;
        bettingButton.setEnabled(false);
        cashOutButton.setEnabled(false);
        bettingAmountText.setText("0");
    }

    /**
     * After this call active is false, so onResume does nothing until the host calls onDataChanged
     * again; showProgress on chatInputListener disconnects the chat socket.
     */
    @Override
    public void clearData() {
        cancelMaintenanceTimer();
        gameView.stopGame(false);
        chatPanel.resetMessages();
        active = false;
        resumed = false;
        chatInputListener.showProgress();
    }

    @Override
    public void onDestroyView() {
        // The game view is reset and the timer cancelled before the views go away, so no scheduled
        // task reaches detached views.
        gameView.reset();
        cancelMaintenanceTimer();
        super.onDestroyView();
    }

    @Override
    public void showBettingUsers() {
    }

    @Override
    public void showHistory() {
        // The host's showHistory call is turned into a bet cancel on the game view.
        gameView.cancelBet();
    }

    /**
     * The flag reaches the game view's resumeTimer only while resumed, but it always sets the mute
     * icon; true hides the icon.
     */
    @Override
    public void setLoading(boolean loading) {
        if (resumed) {
            setGameSound(loading);
        }
        setMuteIcon(loading);
    }

    private void setGameSound(boolean loading) {
        gameView.resumeTimer(loading);
    }

    private void setMuteIcon(boolean loading) {
        if (loading) {
            soundMuteButton.setVisibility(View.GONE);
        } else {
            soundMuteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders users who have not cashed out (cashOut 0) first, then the rest by descending cashOut.
     * For example, 0, 350 and 120 sort as 0, 350, 120. Two zero entries compare as equal, so
     * their relative order is kept.
     */
    public class BettingUserComparator implements Comparator {

        @Override
        public int compare(
                Object lhs, Object rhs) {

            // Casts both arguments without checking, so bettingUsers must hold only
            // FireworksBettingUser objects when it is sorted.
            return compareCashOut((FireworksBettingUser) lhs, (FireworksBettingUser) rhs);
        }

        public int compareCashOut(
                FireworksBettingUser lhs, FireworksBettingUser rhs) {

            int result;

            if (lhs.getCashOut() == 0) {
                if (rhs.getCashOut() > 0) {
                    result = -1;
                } else {
                    result = 0;
                }
            } else if (rhs.getCashOut() == 0) {

                // A cashed-out left side against a zero right side sorts after it, the mirror of
                // the first branch.
                result = 1;
            } else if (lhs.getCashOut() > rhs.getCashOut()) {
                result = -1;
            } else if (lhs.getCashOut() < rhs.getCashOut()) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
    }

    /**
     * Mirrors the fragment's gp into AppState.currentUser so other screens see the new balance;
     * does nothing when no user is stored.
     */
    private void updateGpBalance(long gp) {
        if (AppState.currentUser != null) {
            AppState.currentUser.setGp(gp);
        }
    }

    /**
     * Pushes bettingUsers to the adapter on the UI thread. It scrolls to cashOutIndex only when
     * the adapter returns true and the index is not -1, which callers pass when there is nothing
     * to scroll to.
     */
    private synchronized void updateBettingList(boolean resetHistoryScroll, int cashOutIndex) {
        try {
            getActivity().runOnUiThread(
                    () -> {
                        if (historyAdapter.setBettingUsers(bettingUsers, resetHistoryScroll)) {
                            if (cashOutIndex > -1) {
                                recyclerView.smoothScrollToPosition(cashOutIndex);
                            }
                        }
                    });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Works out the button states. With a live bet (hasBet and cashOutPending), betting is off and
     * cash-out is on only once betting has closed. Otherwise cash-out is off and betting follows
     * bettingOpen. Example: a bet is placed while betting is open, so both are off, and after
     * onReadyChanged(false) cash-out turns on.
     */
    private void refreshBettingButtons() {
        try {
            getActivity().runOnUiThread(() -> {
                // The local String gp hides the field, so this.gp is used for the balance.
                String gp = NMApplication.getInstance().getString(R.string.my_gp, FormatUtil.formatNumber(this.gp));
                totalGpText.setText(gp);

                if (hasBet && cashOutPending) {
                    bettingButton.setEnabled(false);

                    if (!bettingOpen) {
                        cashOutButton.setEnabled(true);
                    } else {
                        cashOutButton.setEnabled(false);
                    }
                } else {

                    cashOutButton.setEnabled(false);

                    if (bettingOpen) {
                        bettingButton.setEnabled(true);
                    } else {
                        bettingButton.setEnabled(false);
                    }
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Set only through setChatController; placeBet and chatCallback check it for null, but
     * onSecondChanged, the focus listener and the sound button use it directly.
     */
    private BettingView chatController;
    private ChatSocketManager chatManager;
    private int[] tabTitles;
    private TabLayout tabLayout;
    /**
     * resumed follows onResume and onPause, and active follows onDataChanged and clearData;
     * isReady needs both, and applyMaintenanceTime updates the screen only when both hold.
     */
    private boolean resumed = false;
    private boolean active = false;
    private int gameTabIndex = 0;
    private int gameHistoryTabIndex = 1;
    private int chatTabIndex = 2;
    private int myBetTabIndex = 3;
    private final boolean bettingClickListener = false;
    /**
     * Balance shown in the panel: set by onLogin and onBalance, lowered by onBetPlaced, raised by
     * onRoundResult and zeroed by clearBettingState.
     */
    private long gp;
    /**
     * True while the round accepts bets: set by onLogin and onReadyChanged, opened by
     * onRoundCreated, closed by clearBettingState.
     */
    private boolean bettingOpen;
    /**
     * True while this player has a bet in the round that has not yet been cashed out or settled;
     * it guards onBetPlaced and onCashOut against double handling.
     */
    private boolean cashOutPending;
    /**
     * Comes from onLogin; while it is false, placeBet and the amount buttons show the certify
     * dialog instead of taking an amount.
     */
    private boolean cashOutEnabled;

    private final FireWorksView.FireWorksListener fireworksListener = new FireWorksView.FireWorksListener() {
        @Override
        public void onMaintenance(boolean open, long notifyTime, String hashValue, String beginDate, String accountNo, String bankName) {
            try {
                getActivity().runOnUiThread(() -> {
                    gameView.stopGame(true);
                    clearBettingState();
                    FireworksMaintenanceTimeResponse response = new FireworksMaintenanceTimeResponse();
                    response.setAvailable(open);
                    response.setStartTime(hashValue);
                    response.setEndTime(beginDate);
                    response.setRemainingTime(notifyTime);
                    applyMaintenanceTime(response);
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onLogin(String userId, long gp, boolean bettingOpen, boolean cashOutEnabled, String serverSeedHash) {
            FireworksFragment.this.userId = userId;
            hasBet = true;
            FireworksFragment.this.cashOutEnabled = cashOutEnabled;
            FireworksFragment.this.gp = gp;
            updateGpBalance(FireworksFragment.this.gp);
            FireworksFragment.this.bettingOpen = bettingOpen;
            refreshBettingButtons();
            updateBettingAmountText();
        }

        @Override
        public void onReadyChanged(boolean bettingOpen) {
            FireworksFragment.this.bettingOpen = bettingOpen;
            refreshBettingButtons();
        }

        @Override
        public void onBalance(long gp) {
            FireworksFragment.this.gp = gp;
            refreshBettingButtons();
        }

        // Ignored while a bet is already pending, so the same round's bet is never taken off the
        // balance twice; it is also reached from onUserBet. Example: gp 50,000 and a bet of 5,000
        // leave 45,000.
        @Override
        public void onBetPlaced(long amount, String userId) {
            if (cashOutPending) {
                return;
            }

            cashOutPending = true;
            gp -= amount;
            updateGpBalance(gp);

            refreshBettingButtons();
            showSnackbar(
                    NMApplication.getInstance()
                            .getString(R.string.buy_gp_msg,
                                    FormatUtil.formatNumber(amount)));
        }

        @Override
        public void onBetRejected(String userId, long amount) {
            if (FireworksFragment.this.userId == null || !FireworksFragment.this.userId.equals(userId)) {
                return;
            }

            String message = NMApplication.getInstance()
                    .getString(R.string.fireworks_message_reserve_betting,
                            FormatUtil.formatNumber(amount));
            showSnackbar(message);
        }

        @Override
        public void onRoundResult(JsonArray users, long gameId, long roundId, int subRoundId, long crashOutAt, String serverSeed, String chartDrawingName, JsonObject config) {
            int len = users.size();

            for (int i = 0; i < len; i++) {
                JsonObject user = users.get(i).getAsJsonObject();
                String userId = user.get("userId").getAsString();
                long rewardGp = user.get("amount").getAsLong();
                long bonusReward = user.get("bonus").getAsLong();

                // The blank check keeps an unset local id from matching any result entry.
                if (!FormatUtil.isBlank(FireworksFragment.this.userId) && userId.equals(FireworksFragment.this.userId)) {
                    gp += rewardGp;
                    cashOutPending = false;
                    showSnackbar(
                            NMApplication.getInstance().getString(R.string.fireworks_message_reward_gp, FormatUtil.formatNumber(rewardGp)));
                }

                // Passing cashOut 0 leaves each user's stored cash-out unchanged, because
                // updateBettingUser writes only positive values.
                updateBettingUser(userId, rewardGp, 0, false, bonusReward);
            }

            if (cashOutPending) {
                showSnackbar(NMApplication.getInstance()
                        .getString(R.string.fireworks_message_cashout_fail));
            }

            cashOutPending = false;
            refreshBettingButtons();
            updateBettingList(true, -1);
            addCurrentUserGameHistory(gameId, roundId, subRoundId, serverSeed, crashOutAt, chartDrawingName);
        }

        // Records this player's round only when the seed, chart name, a non-zero crash point and a
        // login are all present, and only when their entry is found in bettingUsers; otherwise
        // nothing is added.
        private void addCurrentUserGameHistory(long gameId, long roundId, int subRoundId, String serverSeed, long crashOutAt, String chartDrawingName) {
            if (serverSeed == null || chartDrawingName == null || crashOutAt == 0 || !hasBet) {
                return;
            }

            for (FireworksBettingUser user : bettingUsers) {
                if (user.getUserId().equals(userId)) {
                    addUserBetHistory(gameId, roundId, subRoundId, user.getRewardAmount(), user.getBonusAmount(), serverSeed,
                            user.getCashOut(), crashOutAt, user.getBetAmount(), chartDrawingName);
                    break;
                }
            }
        }

        // A positive reward counts as WIN and anything else as LOSE; the entry is added to the
        // adapter's own-history list on the UI thread.
        private void addUserBetHistory(long gameId, long roundId, int subRoundId, long rewardAmount, long bonusAmount, String serverSeed, long cashOut, long crashOutAt, long betAmoun, String chartDrawingName) {
            try {
                getActivity().runOnUiThread(() -> {
                    FireworksUserHistory.BetResultStatus status =
                            rewardAmount > 0 ?
                                    FireworksUserHistory.BetResultStatus.WIN :
                                    FireworksUserHistory.BetResultStatus.LOSE;
                    FireworksUserHistory history =
                            new FireworksUserHistory(0,
                                    "", gameId, roundId, subRoundId,
                                    crashOutAt, betAmoun, cashOut, status,
                                    bonusAmount, rewardAmount, serverSeed, chartDrawingName);
                    historyAdapter.addMyHistory(history);
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // Updates the first entry whose id matches, writing reward, bonus and cash-out only when
        // they are positive. With sort set and more than one entry, the list is sorted and the
        // returned index becomes that of the first cashed-out user. Example: cash-outs [0, 150, 0,
        // 300] sort to [0, 0, 300, 150], returning 2. Unmatched and unsorted gives -1.
        private synchronized int updateBettingUser(String userId, long rewardAmount, long cashOut, boolean sort, long bonusAmount) {
            int len = bettingUsers.size();
            int index = -1;
            for (int i = 0; i < len; i++) {
                FireworksBettingUser user = bettingUsers.get(i);

                if (user.getUserId().equals(userId)) {
                    if (rewardAmount > 0) {
                        user.setRewardAmount(rewardAmount);
                        user.setBonusAmount(bonusAmount);
                    }
                    if (cashOut > 0) {
                        user.setCashOut(cashOut);
                    }
                    index = i;
                    break;
                }
            }

            if (sort && len > 1) {
                Collections.sort(bettingUsers, bettingUserComparator);

                for (int i = 0; i < len; i++) {
                    FireworksBettingUser user = bettingUsers.get(i);
                    if (user.getCashOut() > 0) {
                        index = i;
                        break;
                    }
                }
            }

            return index;
        }

        @Override
        public void onCashOut(String userId, long cashOutRate) {
            if (userId.equals(FireworksFragment.this.userId)) {
                if (!cashOutPending) {
                    // An own cash-out without a pending bet is not announced again, though the
                    // list is still updated below.
                    return;
                }

                cashOutPending = false;
                float rate = cashOutRate / 100f;
                int msg;

                if (rate <= 1.5) {
                    msg = R.string.fireworks_message_cashout2;
                } else if (rate <= 1.8) {
                    msg = R.string.fireworks_message_cashout3;
                } else if (rate <= 2.3) {
                    msg = R.string.fireworks_message_cashout4;
                } else if (rate <= 5.0) {
                    msg = R.string.fireworks_message_cashout5;
                } else if (rate <= 10.0) {
                    msg = R.string.fireworks_message_cashout6;
                } else if (rate <= 50.0) {
                    msg = R.string.fireworks_message_cashout7;
                } else if (rate <= 100.0) {
                    msg = R.string.fireworks_message_cashout8;
                } else if (rate <= 300.0) {
                    msg = R.string.fireworks_message_cashout9;
                } else {
                    msg = R.string.fireworks_message_cashout10;
                }
                showSnackbar(NMApplication.getInstance()
                        .getString(msg,
                                String.format("%.2fKm", cashOutRate / 100f)));
            }

            int index = updateBettingUser(userId, 0, cashOutRate, true, 0);
            updateBettingList(false, index);
            refreshBettingButtons();
        }

        // Replaces the round's user list with the server's array; if this player appears in it,
        // cashOutPending becomes true exactly when their cashOut is 0. An empty array leaves the
        // cleared list in place.
        @Override
        public void onBetsReceived(JsonArray users) {
            bettingUsers.clear();

            if (users.size() > 0) {
                // Assigns a new list object, so anything that held the old reference no longer
                // sees later changes to bettingUsers.
                bettingUsers = gson.fromJson(users.toString(),
                        new TypeToken<ArrayList<FireworksBettingUser>>() {
                        }.getType());

                int count = users.size();

                if (hasBet) {
                    for (int i = 0; i < count; i++) {
                        FireworksBettingUser user = bettingUsers.get(i);

                        if (user.getUserId().equals(userId)) {
                            cashOutPending = user.getCashOut() == 0;
                            refreshBettingButtons();
                            break;
                        }
                    }
                }
            }

            updateBettingList(false, -1);
        }

        @Override
        public void onInit(JsonArray bets, JsonObject rankingInfo) {
            // The ranking button shows while there is a ranking to show.
            FireworksFragment.this.rankingInfo = rankingInfo;
            try {
                getActivity().runOnUiThread(() -> {
                    rankingButton.setVisibility(FireworksFragment.this.rankingInfo != null ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            onBetsReceived(bets);
            loadGameHistory();
        }

        @Override
        public void onUserBet(String userId, String userName, long betAmount) {
            int count = bettingUsers.size();
            boolean addNew = true;
            FireworksBettingUser user;
            for (int i = 0; i < count; i++) {
                user = bettingUsers.get(i);

                if (user.getUserId().equals(userId)) {
                    user.setUserName(userName);
                    user.setBetAmount(betAmount);
                    addNew = false;
                }
            }
            if (hasBet && FormatUtil.isSameString(FireworksFragment.this.userId, userId)) {
                if (!cashOutPending) {
                    onBetPlaced(betAmount, userId);
                }
            }
            if (addNew) {
                user = new FireworksBettingUser();
                user.setUserId(userId);
                user.setUserName(userName);
                user.setBetAmount(betAmount);
                bettingUsers.add(0, user);
            }
            updateBettingList(false, -1);
        }

        @Override
        public boolean isReady() {
            return resumed && active;
        }

        @Override
        public void onRoundCreated(long gameId, int subRoundId) {
            try {
                getActivity().runOnUiThread(() -> historyAdapter.clearBettingUsers());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            bettingOpen = true;
            cashOutPending = false;
            refreshBettingButtons();
        }

        @Override
        public void onRoundEnd(long gameId, long roundId, int subRoundId, long crashOutAt, String serverSeed, String chartDrawingName) {
            addGameHistory(gameId, roundId, subRoundId, crashOutAt, serverSeed, chartDrawingName);
            updateBettingList(true, -1);
        }

        @Override
        public void onRoundCancelled(long gameId, long roundId, int subRoundId) {
            // The cancelled round is marked in both the game history and this player's history.
            updateRoundStatus(gameId, roundId, subRoundId);
        }

        @Override
        public void onSecondChanged() {
            // Each tick pushes the game view's status text to the chat controller under the same 4
            // used by the chat panel.
            chatController.showMessage(4, gameView.getGameStatusText());
        }

        @Override
        public void onUserBetHistory(String userBetHistory) {
            try {
                getActivity().runOnUiThread(() -> applyUserHistoryJson(userBetHistory));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onMessage(String message) {
            showSnackbar(message);
        }

        @Override
        public void onClosed() {
            try {
                // A closed connection empties every list in the adapter.
                getActivity().runOnUiThread(() -> historyAdapter.clearAll());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onError() {
            showStopState();
            try {
                getActivity().runOnUiThread(() -> {
                    historyAdapter.clearAll();
                    loadMaintenanceTime();
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    };
    private ChatViewPresenter chatPanel;
    /**
     * Moves the betting panel by the finger's movement in raw screen coordinates and keeps it
     * inside the fragment's root view. Example: the panel sits at x 100 and the finger moves from
     * raw x 500 to 520, so scrollX is -20 and newX is 120. With a root width of 1080 and a panel
     * width of 400, a newX of 700 is clamped to 680.
     */
    private View.OnTouchListener bettingDragListener = new View.OnTouchListener() {

        private float lastTouchX;
        private float lastTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float rawY = event.getRawY();
            float rawX = event.getRawX();
            float scrollX;
            float scrollY;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A DOWN only records the start point; the deltas on each MOVE are measured from
                // the last recorded point.
                lastTouchY = rawY;
                lastTouchX = rawX;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                scrollY = lastTouchY - rawY;
                scrollX = lastTouchX - rawX;

                lastTouchY = rawY;
                lastTouchX = rawX;

                float maxY = 0;
                float maxX = 0;
                View baseView = getView();

                if (baseView != null) {
                    maxY = baseView.getHeight();
                    maxX = baseView.getWidth();
                }

                float newX = bettingLayout.getX() - scrollX;
                float newY = bettingLayout.getY() - scrollY;

                if (newX < 0) {
                    newX = 0;
                } else if (bettingLayout.getWidth() + newX > maxX) {
                    newX = maxX - bettingLayout.getWidth();
                }

                if (newY < 0) {
                    newY = 0;
                } else if (bettingLayout.getHeight() + newY > maxY) {
                    newY = maxY - bettingLayout.getHeight();
                }

                bettingLayout.setY(newY);
                bettingLayout.setX(newX);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Saved as whole pixels on release; initViews reads these values back the next
                // time the view is created.
                AppSettings.setFireworksBettingUiX((int) bettingLayout.getX());
                AppSettings.setFireworksBettingUiY((int) bettingLayout.getY());
            }

            // Every touch is consumed, so the panel background itself never passes touches
            // through.
            return true;
        }
    };
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The adapter switches list type to the new position, and the chat panel is shown only
            // for the chat tab.
            historyAdapter.setHistoryType(tabLayout.getSelectedTabPosition(), true);
            boolean chatMode = tabLayout.getSelectedTabPosition() == chatTabIndex;
            toggleChatMode(chatMode);
            try {
                // Errors while logging the analytics event, including a tab without text, are
                // swallowed so tab switching goes on.
                NMApplication.getInstance().trackCategoryEvent("중간탭", "불꽃놀이", tab.getText().toString());
            } catch (Exception e) {
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    // Touches that leave the button bounds are handed to the drag listener so the betting panel can be moved.
    private View.OnTouchListener chatTouchListener = new View.OnTouchListener() {

        // True while the touch was last seen inside the view; the first event outside is rewritten
        // as ACTION_DOWN, so the drag listener records a start point there instead of jumping.
        boolean anchorTarget = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consume = false;
            // The names are swapped: scrollY holds the local x and scrollX the local y, and
            // together they form a bounds check against the view's width and height.
            float scrollY = event.getX();
            float scrollX = event.getY();

            // Example: on a button 200 wide, an x of -5 or 205 counts as outside and starts
            // dragging; inside, false is returned so the click listener still gets the tap.
            if (scrollY < 0 || scrollY > v.getWidth() || scrollX < 0 || scrollX > v.getHeight()) {

                consume = true;
                if (anchorTarget) {
                    anchorTarget = false;
                    event.setAction(MotionEvent.ACTION_DOWN);
                }

                bettingDragListener.onTouch(v, event);
            } else {

                anchorTarget = true;
            }
            return consume;
        }
    };
    /**
     * Uses the same login and certify checks as placeBet. It then adds the clicked step to the
     * current amount: clear leaves the new value at 0, and the amount text opens the buttons
     * instead.
     */
    private final View.OnClickListener amountClickListener = (View v) -> {
        long inputGp = 0;
        if (!hasBet) {
            AlertDialogs.showLoginRequired(hostActivity);
            return;
        }
        if (!cashOutEnabled) {
            AlertDialogs.showCertifyDialog(hostActivity, null);
            return;
        }
        String betText = bettingAmountText.getText().toString().replaceAll(",", "");
        long amount = 0;
        if (!FormatUtil.isBlank(betText)) {
            amount = Long.parseLong(betText);
        }

        switch (v.getId()) {

            case R.id.betting_gp_1000:
                inputGp = amount + 1000;
                break;

            case R.id.betting_gp_5000:
                inputGp = amount + 5000;
                break;

            case R.id.betting_gp_10000:
                inputGp = amount + 10000;
                break;

            case R.id.betting_gp_100000:
                inputGp = amount + 100000;
                break;

            case R.id.betting_gp_clear:
                break;


            case R.id.betting_gp_edittext:
                animateBettingButtons(true);
                return;
            default:
                inputGp = amount;
        }

        // When the balance is too low the previous amount is kept.
        if (inputGp > gp) {
            showSnackbar(NMApplication.getInstance().getString(R.string.lack_gp));
        } else if (inputGp > 100000) {
            showSnackbar(NMApplication.getInstance().getString(R.string.max_gp_fireworks));
            amount = 100000;
        } else {
            amount = inputGp;
        }

        bettingAmountText.setText(FormatUtil.formatNumber(amount));
    };
    /**
     * Posts the layout change to a Handler on the current thread so it runs after the focus change
     * finishes. While focused, the chat sits below temp_line instead of below the tab, and the
     * controller shows the game status.
     */
    private ChatViewPresenter.FocusListener chatPanelListener = new ChatViewPresenter.FocusListener() {
        @Override
        public void onFocusChanged(boolean focused) {
            new Handler().post(() -> {
                setChatBelowTab(focused);
                if (focused) {
                    chatController.setSelected(4, true);
                    chatController.showMessage(4, gameView.getGameStatusText());
                } else {
                    chatController.setSelected(4, false);
                }
                if (tabLayout.getSelectedTabPosition() == chatTabIndex) {
                    if (chatPanel != null) {
                        chatPanel.scrollToBottomDelayed();
                    }
                }
            });
        }
    };
    /**
     * Bridges the chat panel to the socket: showAlert sends a message on a channel, showProgress
     * disconnects, and hideProgress switches the socket to channel 4.
     */
    private BettingAlertView chatInputListener = new BettingAlertView() {
        @Override
        public void showAlert(String message, String channel) {
            chatManager.sendMessage(message, channel);
        }

        @Override
        public void showProgress() {
            chatManager.disconnect();
        }

        @Override
        public void hideProgress() {
            chatManager.changeChannel(4);
        }
    };
    /**
     * Receives chat socket events from ChatSocketManager and hands them to the chat panel or the
     * chat controller.
     */
    private BettingPresenter chatCallback = new BettingPresenter() {
        @Override
        public void showUser(User user) {
            if (!hostActivity.isFinishing() && chatPanel != null) {
                chatPanel.setUser(user);
            }
        }

        @Override
        public void showConfirmDialog(String message, String achievement, String point, ChatApplyDialog.OnChatApplyListener listener) {
            if (chatController != null) {
                chatController.showConfirmDialog(message, achievement, point, listener);
            }
        }

        @Override
        public void addMessage(final SocketMessageModel message) {
            if (!hostActivity.isFinishing()) {
                hostActivity.runOnUiThread(() -> {
                    if (chatPanel != null) {
                        chatPanel.onSocketMessage(message);
                    }
                });
            }
        }

        @Override
        public void clearList() {
            // Shows the app-wide loading dialog through the application object on the UI thread.
            hostActivity.runOnUiThread(() -> ((NMApplication) hostActivity.getApplication()).showLoadingDialog());
        }

        @Override
        public void hideLoading() {

        }
    };

    /**
     * addRule with BELOW replaces the previous anchor for that verb, so switching between
     * temp_line and tab never leaves both rules set.
     */
    private void setChatBelowTab(boolean below) {

        RelativeLayout.LayoutParams chatParams =
                (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();

        if (below) {
            chatParams.addRule(RelativeLayout.BELOW, R.id.temp_line);
            chatLayout.setLayoutParams(chatParams);
        } else {
            chatParams.addRule(RelativeLayout.BELOW, R.id.tab);
            chatLayout.setLayoutParams(chatParams);
        }
    }

    private void bindDragListener() {
        bettingLayout.setOnTouchListener(bettingDragListener);
    }

    /**
     * Must be called before any game tick or chat focus change, because those paths use
     * chatController without a null check.
     */
    public void setChatController(BettingView chatController) {
        this.chatController = chatController;
    }

    @Override
    public void showGameHistory() {
        // Only refreshes the chat panel when the chat tab is the one showing.
        if (tabLayout.getSelectedTabPosition() == chatTabIndex && chatPanel != null) {
            chatPanel.onDataChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reapplies the saved audio setting to the game view when returning from another activity,
        // without the resumed check that setLoading makes.
        setGameSound(AppSettings.isScreenAudio());
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Showing chat refreshes the panel and connects the socket on channel 4; hiding it clears the
     * panel, disconnects and shows the history content instead.
     */
    private void toggleChatMode(boolean chatMode) {
        if (chatMode) {
            chatPanel.onDataChanged();
            chatInputListener.hideProgress();
            chatLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {
            chatPanel.clearData();
            chatInputListener.showProgress();
            chatPanel.resetMessages();
            chatLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the JSON array with Gson into FireworksUserHistory objects and replaces the adapter's
     * own-history list with the result.
     */
    private void applyUserHistoryJson(String userBetHistory) {
        Type typeOfT = new TypeToken<ArrayList<FireworksUserHistory>>() {
        }.getType();
        ArrayList<FireworksUserHistory> histories =
                gson.fromJson(userBetHistory, typeOfT);

        historyAdapter.setMyHistories(histories);
    }

    private void loadGameHistory() {
        // Called from onInit; no progress dialog or error display is requested, and a failure
        // leaves the history list as it was.
        NMApplication.getInstance().getGameRestApi().getFireworksGameHistory(false).enqueue(new NMCallBack<List<List<FireworksGameHistory>>>(getActivity(), false, false) {
            @Override
            protected void onSuccess(Response<List<List<FireworksGameHistory>>> response) {
                List<List<FireworksGameHistory>> originHists = response.body();
                showGameHistory(originHists);
            }

            @Override
            protected void onFailure(APIError error) {

            }
        });
    }

    /**
     * Flattens the nested lists in order, so [[a, b], [c]] becomes [a, b, c], before giving them
     * to the adapter.
     */
    private void showGameHistory(List<List<FireworksGameHistory>> originHists) {
        ArrayList<FireworksGameHistory> fireworksGameHistories = new ArrayList<>();
        int len = originHists.size();
        for (int i = 0; i < len; i++) {
            for (FireworksGameHistory history : originHists.get(i)) {
                fireworksGameHistories.add(history);
            }
        }
        historyAdapter.setGameHistories(fireworksGameHistories);
    }

    /**
     * Runs on the UI thread because both adapter calls change visible rows for the round
     * identified by game, round and sub-round ids.
     */
    private void updateRoundStatus(long gameId, long roundId, int subRoundId) {
        try {
            getActivity().runOnUiThread(() -> {
                historyAdapter.cancelGameHistory(gameId, roundId, subRoundId);
                historyAdapter.cancelMyHistory(gameId, roundId, subRoundId);
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Builds a history row from the round-end event: the crash point and seed go into its odds
     * object and chartDrawingName becomes its fire colour, then the adapter adds it on the UI
     * thread.
     */
    private void addGameHistory(long gameId, long roundId, int subRoundId, long crashOutAt, String serverSeed, String chartDrawingName) {
        try {
            getActivity().runOnUiThread(() -> {
                FireworksGameHistory history = new FireworksGameHistory();
                history.setGameId(gameId);
                history.setRoundId(roundId);
                history.setSubRoundId(subRoundId);
                history.setFireColor(chartDrawingName);

                FireworksGameOdds odds = new FireworksGameOdds();
                odds.setCrashPoint(crashOutAt);
                odds.setSeed(serverSeed);

                history.setOdds(odds);
                historyAdapter.addGameHistory(history);
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
