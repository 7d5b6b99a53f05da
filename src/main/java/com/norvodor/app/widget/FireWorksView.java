/*
 * Runs a live crash-style fireworks betting round and draws it, with socket messages driving all
 * game state. The socket listener set up in initialize either logs in or asks for the initial
 * state. Each text frame is parsed to JSON and passed to handleMessage, which updates the game,
 * round and draw state fields, keeps the local clock aligned with server timestamps and forwards
 * results to the FireWorksListener. While a round runs, a 15 ms Timer calls tick, which turns
 * elapsed time into an exponential multiplier, a pixel offset and display text. AnimationDriver's
 * frame callback calls invalidate, so draw reads those shared fields every frame and hands the
 * drawing and sound to FireworksRenderer and FireworksSound. resumeGame connects and starts the
 * frames; stopGame and reset tear them down. Three threads touch the fields (the timer thread, the
 * socket callbacks and the UI thread), and only handleMessage is synchronized.
 */
package com.norvodor.app.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvodor.app.R;
import com.norvodor.app.application.AppState;
import com.norvodor.app.manager.connection.FireWorksSocket;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.util.FormatUtil;
import com.norvodor.app.widget.fireworks.AnimationDriver;
import com.norvodor.app.widget.fireworks.FireworksRenderer;
import com.norvodor.app.widget.fireworks.FireworksSound;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class FireWorksView extends View {

    /**
     * 초기준비
     * 로그인 성공
     * 데이터 준비 종료
     */
    public enum GameState {
        /**
         * Connection progress: onConnected sets CONNECT (guest) or LOGIN, a LOG_IN response sets
         * LOGIN_SUCCESS, an INIT response sets READ, and a socket error sets FAIL. draw only
         * renders the game itself in READ.
         */
        NONE, LOGIN, LOGIN_SUCCESS, READ, FAIL, CONNECT
    }

    /**
     * 라운드 준비
     * 진행 라운드 시작
     * 진행 라운드 종료
     */
    public enum RoundState {
        /**
         * Set by handleMessage from server events. INIT yields READY or ROUND_START, then the
         * events move through ROUND_CREATED, ROUND_START, ROUND_BLOCKING and ROUND_END. NONE
         * follows a stop, a failed connect or an error.
         */
        NONE, READY, ROUND_START, ROUND_BLOCKING, ROUND_END, ROUND_CREATED
    }

    /**
     * 발사
     * 필드 종료
     */
    public enum DrawState {
        /**
         * Two separate fields use this enum. drawState tracks the launch sequence before the
         * multiplier rises. endState tracks the end-of-round flares, which
         * FireworksRenderer.drawFlares advances and END marks as done.
         */
        NONE, DRAW, FINISH, END
    }

    private final int maxTicks = 300;
    /**
     * True while the dud animation plays after a round that ended at or below 1.0. draw clears it
     * when drawUnexploded returns false, and until then the round board is held back.
     */
    private boolean burst = false;
    /**
     * Pixel offset of the curve at the first tick where the multiplier passed 1.0. It is
     * subtracted from later offsets so the flight starts from zero height.
     */
    private double burstOffset; // 발사 시작 높이 오프셋

    /**
     * Local time at which the ROUND_CREATED result display ends: the renderer's result delay plus
     * the time the message arrived.
     */
    private long countdownEndTime;
    private boolean isRed = false; // 불꽃 색
    /**
     * The three pending* fields are set together by buildBetMessage and cleared together by
     * clearPendingBet. A positive amount means a bet is waiting for the next ROUND_CREATED.
     */
    private long pendingBetAmount; // 다음 라운드 베팅 금액
    private int pendingRoundId; // 베팅 예약 시점의 회차
    private int pendingSubRoundId; // 베팅 예약 시점의 서브 회차
    /**
     * Raw crash point from ROUND_END, in hundredths; for example 250 becomes a multiplier of 2.5.
     */
    private long crashPoint; // 종료 라운드 크래시 포인트
    private String roundStartDate; // 종료 라운드 시작 일시 (표시용)
    private String endedRoundStartTime; // 종료 라운드 시작 시간
    /**
     * Local receipt time of ROUND_END. Elapsed time since it drives the explosion sound and the
     * flare frames in draw.
     */
    private long roundEndTime; // 라운드 종료 시각
    /**
     * growthSpeed and growthOffset are computed once by computeGrowth and extend the curve
     * linearly after the delay.
     */
    private double growthSpeed; // 속도
    private double growthOffset; // 초기값
    private long gpBalance; // 현재 잔액
    private String roundLabel; // 타이틀 라운드 정보
    private String fireColor; // 불꽃 색상
    private long lastRoundId; // 지난 라운드 아이디
    private long lastSubRoundId; // 지난 서브 라운드 아이디

    private boolean resultVisible = false; // 비행 중 표시 여부
    /**
     * True until the first tick of a round in which the multiplier exceeds 1.0. That tick records
     * cashOutTime and burstOffset. An INIT that joins a round already in progress sets it false.
     */
    private boolean firstFrame = true; // 스타트 시 첫 진입만
    /**
     * Round start on the local clock. ROUND_START sets it to the receipt time, syncServerTime
     * derives it from server timestamps, and tick moves it back when the server reports more
     * elapsed time.
     */
    private long roundStartTime; // 라운드 진행 시간 타임
    /**
     * firstTickTime starts the wick sound and explosion. pendingTickTime limits the next-round
     * countdown (0 means none). drawTime starts the launch. updateTimes sets all three.
     */
    private long firstTickTime; // 심지 연출 시작 시간
    private long pendingTickTime; // 다음 라운드 카운트다운 종료 시간
    private long drawTime;

    private FireworksRenderer painter;
    private FireworksSound timeTracker;
    private FireWorksSocket connection;
    private AnimationDriver animationDriver;
    private FireWorksListener listener;

    private Timer tickTimer;

    private DrawState drawState = DrawState.NONE;
    private DrawState endState = DrawState.NONE;
    private String userId = "";
    private long gameId;
    private int roundId, subRoundId;
    private String crashText = "";
    private String statusText = "";
    private RoundState roundState = RoundState.NONE;
    private GameState gameState = GameState.NONE;
    private float screenWidth; // 화면 너비
    private float pixelScale; // 스케일
    /**
     * Local time when the multiplier first passed 1.0. It is 0 when unknown and is the base from
     * which the fly sound resumes.
     */
    private long cashOutTime; // 오프셋 시작 타임
    /**
     * Latest elapsed milliseconds reported by a server TICK. tick never lets the local estimate
     * fall below it.
     */
    private long elapsedTime; // 서버 경과 시간
    private int viewHeight = 0; // 뷰 높이
    /**
     * Vertical pixel offset of the launched firework. draw passes it to the background and
     * launcher, and a value of 0 enables the wick animation.
     */
    private double displayOffset = 0.0; // 발사되는 높이

    /**
     * Estimated current server clock value, advanced by the local elapsed time between syncs.
     */
    private long serverRoundStart;
    /**
     * Server timestamp of the scheduled round start, parsed from startTime fields.
     */
    private long serverEndTime;
    /**
     * Local time at which serverRoundStart was last set or advanced.
     */
    private long localSyncTime;

    /**
     * Current multiplier as a plain ratio. TICK sets it as floor(growth*100)/100, ROUND_END sets
     * it as crashPoint/100, and ROUND_START resets it to 0. tick and tryCashOut act only when it
     * is above 1.0.
     */
    private double crashMultiplier;
    /**
     * Last countdown second reported, so onSecondChanged fires once per change rather than once
     * per frame.
     */
    private int lastSecond = -1;

    /**
     * Formats the multiplier for crashText.
     */
    private final DecimalFormat multiplierFormat = new DecimalFormat(".00Km");
    private String displayText = "";

    /**
     * Called on every animator frame so draw runs continuously while the animation driver runs.
     */
    private final ValueAnimator.AnimatorUpdateListener frameListener = (valueAnimator) -> {
        invalidate();
    };

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Receives everything handleMessage extracts. Most calls from this class check that the
     * listener is not null first, and onLogin and ROUND_CREATED depend on isReady and the
     * ready-state callbacks.
     */
    public interface FireWorksListener {
        void onBalance(long balance);

        void onError();

        void onMessage(String message);

        void onClosed();

        void onBetPlaced(long amount, String userId);

        void onBetRejected(String userId, long amount);

        void onRoundCreated(long id, int subRoundId);

        void onRoundCancelled(long gId, long roundId, int subRoundId);

        void onRoundEnd(long gId, long roundId, int subRoundId, long crash, String hash, String fireColor);

        void onInit(JsonArray bets, JsonObject bestProfit);

        void onUserBetHistory(String history);

        void onBetsReceived(JsonArray bets);

        void onRoundResult(JsonArray data, long gameId, long roundId, int subRoundId, long crash, String date, String color, JsonObject profit);

        void onSecondChanged();

        void onLogin(String userId, long balance, boolean isReady, boolean isAuthorized, String unauthorizedMessage);

        void onUserBet(String userId, String username, long amount);

        void onCashOut(String userId, long cashOut);

        void onReadyChanged(boolean isReady);

        boolean isReady();

        void onMaintenance(boolean available, long remainingTime, String startTime, String endTime, String title, String link);
    }

    public void setFireWorksMessageListener(FireWorksListener listener) {
        this.listener = listener;
    }

    public FireWorksView(Context context) {
        super(context);

        initialize();
    }

    public FireWorksView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * Builds the socket with its callbacks, then the renderer, sound and animation driver.
     * computeGrowth must run after pixelScale is set, because both growth fields scale by it.
     */
    private void initialize() {
        connection = new FireWorksSocket(new FireWorksSocket.FireWorksSocketListener() {
            @Override
            public void onConnected() {
                // Maintenance status is requested on every connect. Without a user or an auth
                // token the view goes straight to the initial-state request; otherwise LOG_IN must
                // succeed first, and its handler then requests init.
                connection.requestMaintenance();
                if (AppState.currentUser == null || FormatUtil.isBlank(AppSettings.getAuthToken())) {
                    gameState = GameState.CONNECT;
                    connection.requestInit();
                } else {
                    gameState = GameState.LOGIN;
                    connection.login(AppSettings.getAuthToken());
                }
            }

            @Override
            public void onMessage(String data) {
                try {
                    // A parse failure or a missing field anywhere in handleMessage lands in the
                    // catch below. Before READ this stops the game and reports an error; once
                    // READ, a bad message is only logged.
                    JsonObject element = jsonParser.parse(data).getAsJsonObject();
                    handleMessage(element);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (gameState != GameState.READ) {
                        stopGame(true);
                        listener.onError();
                    }
                }
            }

            @Override
            public void onDisconnected() {
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void onError() {
                // Zero height and NONE/FAIL states make draw show the connecting screen instead of
                // a stale round.
                displayOffset = 0;
                roundState = RoundState.NONE;
                gameState = GameState.FAIL;

                if (listener != null) {
                    listener.onError();
                }
            }
        });

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Pixels per unit of growth above 1.0. On a 1080 px wide screen this is 5400, so a 1.82
        // multiplier gives (1.82 - 1) * 5400 ≈ 4428 px.
        pixelScale = screenWidth * 5;

        initPainters();
        initAnimation();
        computeGrowth();
    }

    private void initPainters() {
        this.painter = new FireworksRenderer(getResources());
        this.timeTracker = new FireworksSound(getContext());
    }

    private void initAnimation() {
        animationDriver = new AnimationDriver(frameListener, animatorListener);
    }

    public String getGameStatusText() {
        return this.statusText;
    }

    private final JsonParser jsonParser = new JsonParser();

    /**
     * Runs on every invalidate. Until FireworksRenderer has loaded, only the connecting overlay at
     * the end is drawn. After that, layers are painted in order: background, flyer, dud, launch,
     * launcher, wick, countdown, end flares and board, next-round countdown. Several layers use
     * local-time windows set by updateTimes and handleMessage.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Returns early if timeTracker is null.
        if (timeTracker == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        long now = System.currentTimeMillis();
        String connect;

        if (painter.isLoaded()) {
            painter.drawBackground(canvas, displayOffset, height);
            // Outside READ only the background and the connecting overlay appear, and the early
            // return skips statusText updates.
            if (gameState != GameState.READ) {
                painter.drawConnecting(canvas, gameState, centerX, centerY);
                return;
            }

            if (resultVisible) {
                painter.drawFlyer(canvas, centerX, centerY, height, isRed, this.crashText, roundLabel);
            }

            // drawUnexploded reports whether the dud animation still has frames, and that value
            // becomes the new burst.
            if (burst) {
                burst = painter.drawUnexploded(canvas, centerX, height, now);
            }

            // The launch plays from drawTime until drawStart returns false. Its sound is
            // positioned by the milliseconds since drawTime so it stays in step after frame gaps.
            if (drawState == DrawState.DRAW && drawTime < now) {
                int elapsed = (int) (now - drawTime);
                timeTracker.playMatExplosion(elapsed);
                if (!painter.drawStart(canvas, now, displayOffset, drawTime, height, centerX)) {
                    drawState = DrawState.FINISH;
                }
            }
            painter.drawLauncher(canvas, displayOffset, height, centerX);

            // The wick and pre-launch explosion play only while nothing is in flight and after
            // firstTickTime, which is explosion duration plus round timeout before the round
            // start.
            if (displayOffset == 0 && firstTickTime < now) {
                int elapsed = (int) (now - firstTickTime);
                timeTracker.playWick(elapsed);
                painter.drawExplosion(canvas, now, firstTickTime, height, centerX);
            }

            // drawCountdown returns -1 when no countdown applies. 0 switches the status to the
            // in-progress text, and any other value gives a seconds-remaining message for the
            // current round.
            int second = painter.drawCountdown(roundState, canvas, now, roundStartTime, centerX);
            if (second > -1) {
                if (second == 0) {
                    statusText = getContext().getString(R.string.game_status_inprogress_fireworks, String.valueOf(roundId));
                } else {
                    statusText = getContext().getString(R.string.game_status_second_message, String.valueOf(second), String.valueOf(roundId));
                }

                if (second != lastSecond) {
                    setSecond(second);
                }
            }

            // Flares play while endState is DRAW. drawFlares returns the next state, and from
            // FINISH or END the last round's board is shown once any dud animation has ended.
            if (DrawState.NONE != endState) {
                if (endState != DrawState.END) {
                    long elapsed = now - roundEndTime;
                    timeTracker.playExplosion(elapsed);
                    endState = painter.drawFlares(endState, canvas, now, roundEndTime, centerX, centerY, height, crashText);
                }

                if (endState == DrawState.FINISH || endState == DrawState.END) {
                    if (!burst) {
                        painter.drawRoundBoard(canvas, centerX, centerY, now, crashText, roundStartDate, lastRoundId);
                    }
                }
            }

            // While the next-round window is open, the launch height is held at 0 and the status
            // shows the renderer's countdown. When it passes, the window and explosion frames are
            // reset so the next launch starts from frame 0.
            if (pendingTickTime > 0) {
                if (now < pendingTickTime) {
                    this.displayOffset = 0;

                    second = painter.drawNextRound(canvas, centerX, countdownEndTime, now, pendingTickTime, roundStartTime, crashText, roundId);
                    statusText = getContext().getString(R.string.game_status_second_message, String.valueOf(second), String.valueOf(roundId));
                    if (second != lastSecond) {
                        setSecond(second);
                    }
                } else {
                    pendingTickTime = 0;
                    displayOffset = 0;
                    this.painter.setExplosionFrameIndex(0);
                }
            }
        }


        // drawConnecting's return value, when not null, replaces statusText.
        connect = painter.drawConnecting(canvas, gameState, centerX, centerY);
        if (connect != null) {
            statusText = connect;
        }

    }

    /**
     * Updates lastSecond before calling the listener, so a callback that reads the countdown sees
     * the new value.
     */
    private void setSecond(int second) {
        lastSecond = second;
        if (listener != null) {
            listener.onSecondChanged();
        }
    }

    private void cancelTicker() {
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
    }

    /**
     * Cancels any existing timer first, so only one tick loop runs. The task starts at once and
     * repeats every 15 ms on the Timer's own thread.
     */
    private void startTicker() {
        cancelTicker();

        tickTimer = new Timer();
        tickTimer.schedule(new RoundTickTask(), 0, 15);
    }

    public class RoundTickTask extends TimerTask {
        @Override
        public void run() {
            tick();
        }
    }

    /**
     * Releases the renderer and sound resources and drops the connection. Afterwards resumeGame
     * reloads the renderer if it reports it is not loaded, but the released sound object is reused
     * as it is.
     */
    public void reset() {
        painter.release();
        timeTracker.release();

        displayOffset = 0;
        cancelTicker();

        gameState = GameState.NONE;
        roundState = RoundState.NONE;

        animationDriver.stop();
        connection.disconnect();
    }

    /**
     * Always silences sound. Only when asked to resume during a round whose flight has begun does
     * it restart the fly sound, positioned at now minus cashOutTime, or at 0 when cashOutTime is
     * unknown.
     */
    public void resumeTimer(boolean resumeTimer) {
        timeTracker.stopAll();
        if (resumeTimer && roundState == RoundState.ROUND_START && !firstFrame) {
            if (cashOutTime == 0) {
                syncTimer(System.currentTimeMillis(), System.currentTimeMillis());
            } else {
                syncTimer(System.currentTimeMillis(), cashOutTime);
            }
        }
    }

    /**
     * 사운드 중지 및 연결 종료 부분
     * @param closed
     */
    public void stopGame(boolean closed) {
        // Clearing running stops a later ROUND_START from starting the ticker until resumeGame
        // sets it again.
        running = false;

        cancelTicker();
        animationDriver.stop();
        timeTracker.stopAll();

        // With closed=false the connection and round state are kept, which lets resumeGame pause
        // and resume without rejoining.
        if (closed) {
            connection.disconnect();

            this.displayOffset = 0;

            cancelTicker();

            this.roundState = RoundState.NONE;
            this.gameState = GameState.NONE;
        }
    }

    public boolean isRoundStarted() {
        return roundState == RoundState.ROUND_START;
    }

    private boolean running = false;

    /**
     * Stops any previous timer, animation and sound, then reconnects. It returns true when
     * connect() fails, after resetting to NONE. On success it restarts the ticker and fly sound
     * for a round already in flight. The frame animation starts in both cases.
     */
    public boolean resumeGame() {
        boolean refresh = false;

        stopGame(false);

        running = true;

        if (!painter.isLoaded()) {
            painter.startLoading(getResources());
        }

        if (!connection.connect()) {
            this.displayOffset = 0;

            cancelTicker();

            this.roundState = RoundState.NONE;
            this.gameState = GameState.NONE;

            refresh = true;
        } else {
            if (roundState == RoundState.ROUND_START) {
                startTicker();

                if (! firstFrame) {
                    syncTimer(System.currentTimeMillis(), cashOutTime);
                }
            }
        }

        animationDriver.start();

        return refresh;
    }

    /**
     * Starts the fly sound at an offset equal to now minus the base time; equal arguments start it
     * from the beginning.
     */
    private void syncTimer(long now, long cashOut) {
        timeTracker.playFly(now - cashOut);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = getHeight();
    }

    /**
     * Synchronized so messages are handled one at a time. Every message needs code and type, and
     * any message text is forwarded first. With code OK, EVENT payloads are ignored until READ,
     * while RESPONSE payloads are always handled. The EXIST_BET code reports a zero bet for this
     * user.
     */
    private synchronized void handleMessage(JsonObject rootNode) {
        long id, RoundId;
        int SubRoundId;
        String startTime, hash, message, created;
        JsonObject dataNode, bestProfit;
        JsonElement profitNode;
        JsonArray bets;

        long clientTime = System.currentTimeMillis();
        String status = rootNode.get("code").getAsString();
        String type = rootNode.get("type").getAsString();

        JsonElement msgNode = rootNode.get("message");

        if (msgNode != null && !msgNode.isJsonNull()) {
            message = msgNode.getAsString();

            if (listener != null) {
                listener.onMessage(message);
            }
        }

        if (status.equals("OK")) {
            JsonObject payloadNode = rootNode.getAsJsonObject("payload");
            String payloadType = payloadNode.get("type").getAsString();

            if (type.equals("EVENT")) {
                // Events before the INIT response are dropped, because round timing depends on the
                // sync done there.
                if (gameState == GameState.READ) {
                    if (payloadType.equals("MAINTENANCE")) {
                        handleMaintenance(payloadNode.getAsJsonObject("data"));
                        return;
                    }

                    dataNode = payloadNode.getAsJsonObject("data");

                    switch (payloadType) {
                        case "TICK":
                            // The multiplier is rebuilt from the server's elapsed time rather than
                            // taken from it. At 10000 ms, e^(0.00006*10000) ≈ 1.8221, which floors
                            // to 182 and gives 1.82.
                            this.elapsedTime = dataNode.get("elapsed").getAsLong();
                            this.crashMultiplier = floorMultiplier(growthAt((double) this.elapsedTime)) / 100.0;
                            break;
                        // Clears end flares and sound, sends any reserved bet whose round matches
                        // the last round, then arms the next launch. If the listener is absent or
                        // not ready, the state changes below are skipped.
                        case "ROUND_CREATED":
                            endState = DrawState.NONE;
                            timeTracker.stopAll();
                            handleLastRound(dataNode, false, true);

                            // 준비되지 않은 상태면 연결을 끊는다
                            if (listener == null || ! listener.isReady()) {
                                connection.disconnect();
                                break;
                            }

                            roundState = RoundState.ROUND_CREATED;

                            countdownEndTime = painter.getResultDelay() + clientTime;

                            gameId = dataNode.get("gameId").getAsLong();
                            this.roundId = dataNode.get("roundId").getAsInt();
                            this.subRoundId = dataNode.get("subRoundId").getAsInt();

                            created = dataNode.get("createdTime").getAsString();

                            startTime = dataNode.get("startTime").getAsString();
                            // Display label combining the reformatted createdTime date with the
                            // round number.
                            roundLabel = FormatUtil.convertDate(created, "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy년 MM월 dd일 ") + String.valueOf(roundId) + "회차";

                            painter.setExplosionFrameIndex(0);
                            // Advances the estimated server clock by the local time since the last
                            // sync and parses the new startTime, so roundStartTime and the launch
                            // windows point at this round. A fresh SERVER_TIME request refines
                            // them later.
                            syncServerTime(null, clientTime, startTime);
                            updateTimes();
                            connection.requestServerTime();

                            drawState = DrawState.DRAW;

                            notifyReadyState(true);
                            if (listener != null) {
                                listener.onRoundCreated(this.roundId, this.subRoundId);
                            }
                            break;
                        case "ROUND_START":
                            // ROUND_START reads its color from a nested round object, while INIT
                            // reads it from the round node directly.
                            fireColor = dataNode.getAsJsonObject("round").get("fireColor").getAsString();
                            isRed = fireColor.equals("RED");
                            roundState = RoundState.ROUND_START;

                            this.crashMultiplier = 0;
                            // roundStartTime is reset to receipt time so tick measures elapsed
                            // time from now. firstFrame makes the first tick above 1.0 fix the
                            // flight's base offset.
                            this.roundStartTime = clientTime;
                            this.firstFrame = true;
                            this.displayOffset = 0;
                            pendingTickTime = 0;

                            // The ticker is not started while the view is paused. resumeGame
                            // starts it later if the round is still running.
                            if (running) {
                                startTicker();
                            }

                            bets = dataNode.getAsJsonArray("bets");

                            if (listener != null) {
                                listener.onBetsReceived(bets);
                            }
                            break;
                        case "ROUND_CANCEL":
                            RoundId = dataNode.get("roundId").getAsLong();
                            SubRoundId = dataNode.get("subRoundId").getAsInt();
                            id = dataNode.get("gameId").getAsLong();

                            if (listener != null) {
                                listener.onRoundCancelled(id, RoundId, SubRoundId);
                            }
                            break;
                        case "ROUND_END":
                            // Flight sound stops and all per-round timing resets; cashOutTime=0
                            // makes any later resumeTimer start from zero.
                            timeTracker.stopFlyAndBg();

                            roundEndTime = clientTime;
                            cashOutTime = 0;
                            elapsedTime = 0;
                            roundState = RoundState.ROUND_END;

                            cancelTicker();

                            crashPoint = dataNode.get("crashPoint").getAsLong();
                            hash = dataNode.get("serverSeed").getAsString();

                            endedRoundStartTime = dataNode.get("startTime").getAsString();
                            roundStartDate = FormatUtil.convertDateWithFormats(endedRoundStartTime, FormatUtil.isoDateTimeFormat, FormatUtil.dotDateFormat);

                            lastRoundId = roundId;
                            lastSubRoundId = subRoundId;

                            if (listener != null) {
                                listener.onRoundEnd(gameId, roundId, subRoundId, crashPoint, hash, fireColor);
                            }

                            // A crash point above 100 (above 1.0) plays flares with the formatted
                            // multiplier. At or below it, the dud path starts and skips flares by
                            // going straight to END.
                            this.crashMultiplier = crashPoint / 100.0f;
                            burstOffset = 0.0;
                            resultVisible = false;

                            if (this.crashMultiplier > 1.0) {
                                this.crashText = multiplierFormat.format(this.crashMultiplier);
                                painter.setFailed(false);
                                painter.refreshFireworks();
                                endState = DrawState.DRAW;
                                burst = false;
                            } else {
                                this.crashText = "불발";
                                painter.setFailed(true);
                                painter.setUnexplodedFrameIndex(0);
                                burst = true;
                                endState = DrawState.END;
                            }
                            break;
                        // Blocking still calls onReadyChanged, and the listener receives false
                        // because only READY and ROUND_END count as ready.
                        case "ROUND_BLOCKING":
                            roundState = RoundState.ROUND_BLOCKING;
                            notifyReadyState(true);
                            break;
                        case "USER_BET":
                            hash = dataNode.get("userId").getAsString();
                            String username = dataNode.get("userName").getAsString();
                            long amount = dataNode.get("amount").getAsLong();

                            if (listener != null) {
                                listener.onUserBet(hash, username, amount);
                            }
                            break;
                        case "USER_CASH_OUT":
                            hash = dataNode.get("userId").getAsString();
                            long cashOut = dataNode.get("rate").getAsLong();

                            if (listener != null) {
                                listener.onCashOut(hash, cashOut);
                            }
                            break;
                        // Result rows are reported together with the ids, crash point, start time
                        // and color stored from the preceding ROUND_END.
                        case "REWARD":
                            JsonArray dataNode1 = dataNode.getAsJsonArray("result");
                            profitNode = dataNode.get("bestProfit");
                            bestProfit = null;

                            if (profitNode != null && !profitNode.isJsonNull()) {
                                bestProfit = profitNode.getAsJsonObject();
                            }

                            if (listener != null) {
                                listener.onRoundResult(dataNode1, this.gameId, roundId, subRoundId, crashPoint, endedRoundStartTime, fireColor, bestProfit);
                            }
                            break;
                    }
                }
            }
            else if (type.equals("RESPONSE")) {
                long local;
                String state;
                boolean isAuthorized;

                switch (payloadType) {
                    // Re-bases the estimated server clock on a fresh server timestamp and
                    // recomputes the local launch windows. syncServerTime ignores the value if it
                    // is older than the current estimate.
                    case "SERVER_TIME":
                        dataNode = payloadNode.getAsJsonObject("data");
                        startTime = dataNode.get("serverTime").getAsString();

                        syncServerTime(startTime, clientTime, null);
                        updateTimes();
                        break;
                    case "USER_BET_HISTORY":
                        JsonArray betData = payloadNode.getAsJsonArray("data");

                        if (listener != null) {
                            listener.onUserBetHistory(betData.toString());
                        }
                        break;
                    case "USER":
                        dataNode = payloadNode.getAsJsonObject("data");
                        local = dataNode.get("gp").getAsLong();

                        if (listener != null) {
                            listener.onBalance(local);
                        }
                        break;
                    case "BET":
                        dataNode = payloadNode.getAsJsonObject("data");
                        hash = dataNode.get("userId").getAsString();
                        local = dataNode.get("betAmount").getAsLong();

                        if (listener != null) {
                            listener.onBetPlaced(local, hash);
                        }
                        break;
                    case "RESERVE_BET":
                        dataNode = payloadNode.getAsJsonObject("data");
                        hash = dataNode.get("userId").getAsString();
                        local = dataNode.get("betAmount").getAsLong();

                        if (listener != null) {
                            listener.onBetRejected(userId, local);
                        }
                        break;
                    case "CASH_OUT":
                        dataNode = payloadNode.getAsJsonObject("data");
                        hash = dataNode.get("userId").getAsString();
                        local = dataNode.get("cashOut").getAsLong();

                        if (listener != null) {
                            listener.onCashOut(hash, local);
                        }
                        break;
                    // Full state snapshot after connect or login. It resets the end animations,
                    // reports bets and the best profit, syncs clocks against serverTime and the
                    // round's startTime, and then either joins the flight in progress or prepares
                    // the countdown. Only after this does the view enter READ and accept events.
                    case "INIT":
                        this.burst = false;
                        this.endState = DrawState.NONE;
                        this.crashMultiplier = 0;
                        elapsedTime = 0;
                        painter.setUnexplodedFrameIndex(0);

                        dataNode = payloadNode.getAsJsonObject("data");
                        JsonObject node = dataNode.getAsJsonObject("round");
                        bets = dataNode.getAsJsonArray("bets");

                        bestProfit = null;
                        profitNode = dataNode.get("bestProfit");
                        if (profitNode != null && !profitNode.isJsonNull()) {
                            bestProfit = profitNode.getAsJsonObject();
                        }

                        if (listener != null) {
                            listener.onInit(bets, bestProfit);
                        }

                        startTime = dataNode.get("serverTime").getAsString();

                        gameId = node.get("gameId").getAsLong();
                        this.roundId = node.get("roundId").getAsInt();
                        this.subRoundId = node.get("subRoundId").getAsInt();
                        created = node.get("createdTime").getAsString();
                        roundLabel = FormatUtil.convertDate(created, "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy년 MM월 dd일 ") + String.valueOf(roundId) + "회차";
                        state = node.get("state").getAsString();

                        syncServerTime(startTime, clientTime, node.get("startTime").getAsString());

                        if (state.equals("IN_PROGRESS")) {
                            this.fireColor = node.get("fireColor").getAsString();
                            isRed = fireColor.equals("RED");

                            this.burstOffset = 0.0;
                            this.firstFrame = false;

                            // Joining mid-flight: cashOutTime becomes the synced local start, and
                            // the fly sound is positioned by how far the estimated server clock is
                            // past the round start.
                            cashOutTime = roundStartTime;
                            syncTimer(this.serverRoundStart, this.serverEndTime);

                            roundState = RoundState.ROUND_START;
                            resultVisible = true;
                            startTicker();
                        } else {
                            // For a round not yet flying, handleLastRound loads the previous
                            // round's board data. A pending bet is sent only when the state is
                            // CREATE and the reserved ids match the last round.
                            this.cashOutTime = 0;
                            roundState = RoundState.READY;

                            handleLastRound(dataNode, true, state.equals("CREATE"));

                            painter.setExplosionFrameIndex(0);
                            resultVisible = false;
                            updateTimes();
                            drawState = DrawState.DRAW;
                        }

                        gameState = GameState.READ;

                        connection.requestServerTime();
                        if (null != listener) {
                            notifyReadyState(true);
                        }
                        break;
                    case "MAINTENANCE":
                        handleMaintenance(payloadNode.getAsJsonObject("data"));
                        break;
                    // Stores the balance and user id. notifyReadyState(false) gives the current
                    // readiness to onLogin without a separate callback. Then history and init are
                    // requested, so READ follows the INIT response.
                    case "LOG_IN":
                        this.gameState = GameState.LOGIN_SUCCESS;
                        dataNode = payloadNode.getAsJsonObject("data");
                        isAuthorized = dataNode.get("isAuthorized").getAsBoolean();
                        message = "";
                        JsonElement message1Nod = dataNode.get("unAuthorizedMessage");
                        if (message1Nod != null && !message1Nod.isJsonNull()) {
                            message = message1Nod.getAsString();
                        }

                        JsonObject userNode = dataNode.getAsJsonObject("user");
                        gpBalance = userNode.get("gp").getAsLong();
                        userId = userNode.get("id").getAsString();

                        if (listener != null) {
                            listener.onLogin(userId, this.gpBalance, notifyReadyState(false), isAuthorized, message);
                        }

                        connection.requestHistory();
                        connection.requestInit();
                        break;
                }
            }
        }
        else if (status.equals("EXIST_BET")) {
            if (listener != null) {
                listener.onBetPlaced(0L, userId);
            }
        }
    }

    /**
     * Every field is read before checking, so a missing one throws into onMessage's catch. The
     * listener hears only of active maintenance with time remaining.
     */
    private void handleMaintenance(JsonObject dataNode) {
        boolean maintenance = dataNode.get("available").getAsBoolean();
        long remainingTime = dataNode.get("remainingTime").getAsLong();
        String start = dataNode.get("startTime").getAsString();
        String end = dataNode.get("endTime").getAsString();
        String title = dataNode.get("title").getAsString();
        String link = dataNode.get("link").getAsString();

        if (maintenance && remainingTime > 0){
            if (listener != null) {
                listener.onMaintenance(maintenance, remainingTime, start, end, title, link);
            }
        }
    }

    /**
     * Keeps the local clock in step with server time. With a server timestamp, it re-bases
     * serverRoundStart unless the new value is older, in which case nothing else changes. Without
     * one, it advances the estimate by the local time since the last sync. roundStartTime then
     * becomes the server round start converted to local time: with the server clock at 1,000,000,
     * a start at 1,010,000 and the client at 5,000,000, it is 5,010,000.
     */
    private void syncServerTime(String startTime, long clientTime, String endTime) {
        long serverStartPrev;

        if (null != startTime) {
            serverStartPrev = serverRoundStart;
            // The pattern has two quote characters around T, so taking length+2 characters fits
            // its precision to the timestamp: a 19-character timestamp uses the first 21
            // characters, ending at seconds, and a 23-character one uses all 25.
            serverRoundStart = FormatUtil.parseDateMillis("yyyy-MM-dd'T'HH:mm:ss.SSS".substring(0, startTime.length() + 2), startTime);

            if (serverStartPrev > serverRoundStart) {
                serverRoundStart = serverStartPrev;
                return;
            }

            localSyncTime = clientTime;
        } else {
            // Moves the estimated server clock forward by the same local interval, keeping
            // serverRoundStart minus localSyncTime constant.
            long offset = clientTime - localSyncTime;
            localSyncTime += offset;
            serverRoundStart += offset;
        }

        if (null != endTime) {
            serverEndTime = FormatUtil.parseDateMillis("yyyy-MM-dd'T'HH:mm:ss.SSS".substring(0, endTime.length() + 2), endTime);
        }

        if (serverEndTime > 0) {
            roundStartTime = (serverEndTime - serverRoundStart + clientTime);
        }
    }

    /**
     * Derives the launch windows from roundStartTime. With a 2000 ms explosion and a 5000 ms
     * timeout, the wick and countdown start 7000 ms before the round and the launch draws from
     * 5000 ms before it.
     */
    private void updateTimes() {
        firstTickTime = roundStartTime - painter.getExplosionDuration() - painter.getRoundTimeout();
        pendingTickTime = firstTickTime;

        drawTime = roundStartTime - painter.getRoundTimeout();
    }

    // 지난 라운드 정보를 반영하고, 예약된 베팅이 있으면 전송한다
    private void handleLastRound(JsonObject dataNode, boolean isInit, boolean requestInit) {
        JsonElement node;

        // Runs only on init or when a bet is reserved. The pending bet is cleared at the end
        // whether or not it was sent, so a reservation lasts for one round.
        if (pendingBetAmount > 0 || isInit) {
            int roundId = 0, subRoundId = 0;

            // The local roundId and subRoundId stay 0 when lastRound or its ids are absent, and 0
            // blocks the bet below.
            node = dataNode.get("lastRound");
            JsonObject lastRound = (null != node && node.isJsonObject()) ? node.getAsJsonObject() : null;

            if (null != lastRound && ! lastRound.isJsonNull()) {
                node = lastRound.get("roundId");

                if (null != node && ! node.isJsonNull()) {
                    roundId = node.getAsInt();
                }

                node = lastRound.get("subRoundId");

                if (null != node && ! node.isJsonNull()) {
                    subRoundId = node.getAsInt();
                }

                if (isInit) {
                    lastRoundId = roundId;
                    lastSubRoundId = subRoundId;
                    node = lastRound.get("createAt");

                    if (null != node && !node.isJsonNull()) {
                        roundStartDate = FormatUtil.convertDateWithFormats(node.getAsString(), FormatUtil.isoDateTimeFormat, FormatUtil.dotDateFormat);
                    }

                    node = lastRound.get("odds");
                    JsonObject odds = (null != node && node.isJsonObject()) ? node.getAsJsonObject() : null;

                    if (null != odds && !odds.isJsonNull()) {
                        node = odds.get("crashPoint");

                        if (null != node && !node.isJsonNull()) {
                            // The same hundredths-to-ratio rule as ROUND_END: 100 or less shows
                            // the dud label instead of a number.
                            this.crashMultiplier = node.getAsLong() / 100.0f;

                            if (this.crashMultiplier > 1.0) {
                                this.crashText = multiplierFormat.format(this.crashMultiplier);
                            } else {
                                this.crashText = "불발";
                            }
                        }
                    }
                }
            }

            // A bet reserved during round 12, sub 1 is sent only when the next created round
            // reports 12/1 as its last round; any mismatch drops it.
            if (requestInit && roundId > 0 && subRoundId > 0 && pendingRoundId == roundId && pendingSubRoundId == subRoundId) {
                setBetting(pendingBetAmount);
            }

            clearPendingBet();
        }
    }

    public void cancelBet() {
        connection.requestAccount();
    }

    public void setBetting(long betting) {
        connection.placeBet(betting);
    }

    /**
     * Records the bet against the round current at call time and only returns the confirmation
     * text. Nothing is sent until a later ROUND_CREATED matches in handleLastRound.
     */
    public String buildBetMessage(long betting) {
        pendingBetAmount = betting;
        pendingRoundId = this.roundId;
        pendingSubRoundId = this.subRoundId;

        return "다음 라운드에 " + FormatUtil.formatNumber(betting) + "GP를 베팅하였습니다.";
    }

    private void clearPendingBet() {
        pendingBetAmount = 0L;
        pendingRoundId = 0;
        pendingSubRoundId = 0;
    }

    /**
     * A cash-out is sent only once the multiplier is above 1.0, which excludes the period before
     * the first TICK and after a dud.
     */
    public void tryCashOut() {
        if (crashMultiplier > 1f) {
            connection.cashOut();
        }
    }

    /**
     * Ready means bets go to the next round: true only in READY or ROUND_END. With notify=false it
     * only reports the value.
     */
    private boolean notifyReadyState(boolean notify) {
        boolean isReady = roundState == RoundState.READY || roundState == RoundState.ROUND_END;

        if (notify && listener != null) {
            listener.onReadyChanged(isReady);
        }

        return isReady;
    }

    /**
     * Runs on the Timer thread every 15 ms. It estimates elapsed time, clamped to the server's,
     * turns it into growth, and then updates the flight offset and multiplier text.
     */
    private void tick() {
        double growth;
        long currentTime = System.currentTimeMillis();
        long elapsedFromServer = currentTime - roundStartTime;

        // Local time never trails the server: if it is behind, elapsed snaps to the server value
        // and roundStartTime is moved back to match. More than 300 ms ahead of the last TICK (say
        // 5400 against 5000), the displayed multiplier freezes at the last server value.
        if (elapsedFromServer <= elapsedTime) {
            elapsedFromServer = elapsedTime;
            roundStartTime = currentTime - elapsedTime;
        } else if (elapsedFromServer > elapsedTime + 300) {
            this.crashText = multiplierFormat.format(crashMultiplier);
            return;
        }

        // Before the synced start, nothing moves.
        if (elapsedFromServer < 0) {
            return;
        }

        growth = growthAt((double) elapsedFromServer);

        if (crashMultiplier > 1.0) {
            // On the first tick above 1.0, the time and the current curve offset are recorded, the
            // launch draw ends, and the fly sound and flyer start, so later offsets grow from
            // zero.
            if (firstFrame) {
                cashOutTime = currentTime;

                drawState = DrawState.FINISH;
                syncTimer(cashOutTime, cashOutTime);
                painter.setStartFrameIndex(0);
                resultVisible = true;
                burstOffset = (growth - 1.0) * pixelScale;
            }

            firstFrame = false;

            // Up to the delay the offset follows the exponential curve. After it, the offset rises
            // linearly at the slope computed in computeGrowth, joining the curve at the delay
            // point so there is no jump.
            if (elapsedFromServer < 41415) {
                double offset = (growth - 1.0f) * pixelScale;

                if (offset < 0.0f) {
                    return;
                }

                displayOffset = offset - burstOffset;
            } else {
                // 일정 시간 이후에는 선형으로 상승
                displayOffset = (elapsedFromServer - 41415.0) / 150.0 * growthSpeed + growthOffset - burstOffset;
            }

            // Text follows the local curve only during ROUND_START, so a ROUND_END that arrives
            // during a tick keeps its crash text.
            if (roundState == RoundState.ROUND_START) {
                this.crashText = multiplierFormat.format(floorMultiplier(growth) / 100.0);
            }
        }
    }

    private final double growthDelayMs = 41415.0;
    private final double growthDivisor = 150.0;
    private final double growthRate = 0.00006;

    /**
     * growthOffset is the curve's pixel offset at the delay, and growthSpeed is how many pixels it
     * rises over the next 150 ms. tick uses them as the start point and slope of the linear
     * segment.
     */
    private void computeGrowth() {
        growthOffset = (growthAt(growthDelayMs) - 1.0f) * pixelScale;
        growthSpeed = (growthAt(growthDelayMs + growthDivisor) - 1.0f) * pixelScale - growthOffset;
    }

    /**
     * Exponential growth e^(0.00006 * ms): 1.0 at 0 ms and about 1.82 at 10000 ms.
     */
    private double growthAt(double elapsedMs) {
        return Math.pow(Math.E, growthRate * elapsedMs);
    }

    /**
     * Returns the multiplier in whole hundredths, rounded down, so 1.8221 becomes 182 and displays
     * never round up.
     */
    private double floorMultiplier(double value) {
        return Math.floor(value * 100.0);
    }
}
