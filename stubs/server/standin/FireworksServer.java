// Part of the backend stand-in (see BackendStandIn): the Fireworks game server, a plain stand-in for
// it. Its socket (/api) plays rounds one after another: each gets a random server seed, and its crash
// point is computed from that seed (crashPoint(), which the REST hash check uses too); betting is open
// after ROUND_CREATED until ROUND_BLOCKING, then the multiplier e^(0.00006 ms) rises in TICKs until it
// reaches the crash point (ROUND_END, then REWARD). Cash-outs are paid at the point reached, to the
// community account's GP. The REST API (/named/v1/games/fireworks/...) gives the game history, the
// crash point of a seed and the maintenance window. Timings are public settings a test may shorten.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

public class FireworksServer {
    /** Round timings in milliseconds; speed multiplies the flight's clock. */
    public volatile long bettingMillis = 6000, blockingMillis = 1000, tickMillis = 100, endedMillis = 3000;
    public volatile double speed = 1;

    private static final long GAME_ID = 1, MAX_BET = 100000;
    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /** A bet of one account in one round. */
    static class Bet {
        final BackendStandIn.Account account;
        final long amount;
        long cashOut, reward;

        Bet(BackendStandIn.Account account, long amount) {
            this.account = account;
            this.amount = amount;
        }
    }

    /** A round: CREATE (betting), BLOCKING, IN_PROGRESS, ENDED. */
    public static class Round {
        public final long roundId, crashPoint, createdAt;
        public final String seed;
        public volatile String state = "CREATE";
        long startAt;
        final Map<String, Bet> bets = new LinkedHashMap<>();

        Round(long roundId, String seed, long createdAt) {
            this.roundId = roundId;
            this.seed = seed;
            this.crashPoint = crashPoint(seed);
            this.createdAt = createdAt;
        }

        String color() {
            return crashPoint >= 200 ? "RED" : "BLUE";
        }
    }

    private final BackendStandIn backend;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<Round> ended = new ArrayList<>();
    private final Map<String, List<JsonObject>> userHistory = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ScheduledExecutorService clock;
    private volatile Round round;
    private JsonObject bestProfit;
    private long nextRoundAt, maintenanceStart, maintenanceEnd;

    FireworksServer(BackendStandIn backend) {
        this.backend = backend;
        String api = "/named/v1/games/fireworks/";
        backend.route("GET", api + "game/history", false, c -> {
            JsonArray days = new JsonArray(), list = new JsonArray();
            synchronized (this) {
                for (int i = ended.size() - 1; i >= 0; i--) {
                    list.add(history(ended.get(i)));
                    if ("true".equals(c.query("isLast"))) break;
                }
            }
            days.add(list);
            return json(days);
        });
        backend.route("POST", api + "odds/crashPoint", false, c -> {
            JsonElement seed = c.body().get("serverSeed");
            if (seed == null || seed.isJsonNull() || seed.getAsString().trim().isEmpty())
                return error(400, "InvalidParameterError", "해시값을 입력해 주세요.");
            JsonObject r = new JsonObject();
            r.addProperty("serverSeed", seed.getAsString());
            r.addProperty("crashPoint", crashPoint(seed.getAsString()));
            return json(r);
        });
        backend.route("GET", api + "status/maintenance", false, c -> json(maintenance()));
    }

    /** The crash point (in hundredths) a seed stands for: one round in 33 ends at 1.00. */
    public static long crashPoint(String seed) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            long r = 0;
            for (int i = 0; i < 7; i++) r = (r << 8) | (h[i] & 0xff);
            r >>>= 4;
            long e = 1L << 52;
            return r % 33 == 0 ? 100 : (100 * e - r) / (e - r);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The point (in hundredths) reached after the given flight time, as the app computes it. */
    static long pointAt(double elapsedMillis) {
        return (long) Math.floor(Math.pow(Math.E, 0.00006 * elapsedMillis) * 100.0);
    }

    public Round round() {
        return round;
    }

    /** Starts a maintenance window from now: connected games are told, and no round starts in it. */
    public synchronized void startMaintenance(long millis) {
        maintenanceStart = System.currentTimeMillis();
        maintenanceEnd = maintenanceStart + millis;
        broadcast(frame("EVENT", "MAINTENANCE", maintenance()));
    }

    WebSocketListener connection() {
        return new Connection();
    }

    void stop() {
        if (clock != null) clock.shutdownNow();
        for (Connection c : connections) c.socket.close(1001, null);
        connections.clear();
    }

    private static String time(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private synchronized JsonObject maintenance() {
        long now = System.currentTimeMillis();
        boolean on = now < maintenanceEnd;
        JsonObject m = new JsonObject();
        m.addProperty("available", on);
        m.addProperty("remainingTime", on ? maintenanceEnd - now : 0);
        m.addProperty("startTime", on ? time(maintenanceStart, "yyyy-MM-dd'T'HH:mm:ss") : "");
        m.addProperty("endTime", on ? time(maintenanceEnd, "yyyy-MM-dd'T'HH:mm:ss") : "");
        m.addProperty("title", on ? "불꽃놀이 점검" : "");
        m.addProperty("link", "");
        return m;
    }

    private static JsonObject frame(String type, String payloadType, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", payloadType);
        payload.add("data", data);
        JsonObject f = new JsonObject();
        f.addProperty("code", "OK");
        f.addProperty("type", type);
        f.add("payload", payload);
        return f;
    }

    private static JsonObject refusal(String code, String message) {
        JsonObject f = new JsonObject();
        f.addProperty("code", code);
        f.addProperty("type", "RESPONSE");
        if (message != null) f.addProperty("message", message);
        return f;
    }

    private void broadcast(JsonObject frame) {
        for (Connection c : connections) c.socket.send(frame.toString());
    }

    // ---- the rounds ----

    private synchronized void step() {
        long now = System.currentTimeMillis();
        Round r = round;
        if (r == null || "ENDED".equals(r.state)) {
            if (now >= nextRoundAt && now >= maintenanceEnd) createRound(now);
        } else if ("CREATE".equals(r.state) && now >= r.createdAt + bettingMillis) {
            r.state = "BLOCKING";
            broadcast(frame("EVENT", "ROUND_BLOCKING", new JsonObject()));
        } else if ("BLOCKING".equals(r.state) && now >= r.startAt) {
            r.state = "IN_PROGRESS";
            r.startAt = now;
            JsonObject data = new JsonObject(), info = new JsonObject();
            info.addProperty("fireColor", r.color());
            data.add("round", info);
            data.add("bets", bets(r));
            broadcast(frame("EVENT", "ROUND_START", data));
        } else if ("IN_PROGRESS".equals(r.state)) {
            long elapsed = (long) ((now - r.startAt) * speed);
            if (pointAt(elapsed) >= r.crashPoint) endRound(r, now);
            else {
                JsonObject tick = new JsonObject();
                tick.addProperty("elapsed", elapsed);
                broadcast(frame("EVENT", "TICK", tick));
            }
        }
    }

    private void createRound(long now) {
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        StringBuilder hex = new StringBuilder();
        for (byte b : seed) hex.append(String.format("%02x", b));
        Round last = round;
        round = new Round(last == null ? 1 : last.roundId + 1, hex.toString(), now);
        round.startAt = now + bettingMillis + blockingMillis;
        JsonObject data = roundInfo(round);
        if (last != null) data.add("lastRound", history(last));
        broadcast(frame("EVENT", "ROUND_CREATED", data));
    }

    private void endRound(Round r, long now) {
        r.state = "ENDED";
        ended.add(r);
        if (ended.size() > 100) ended.remove(0);
        nextRoundAt = now + endedMillis;
        JsonObject end = roundInfo(r);
        end.addProperty("crashPoint", r.crashPoint);
        end.addProperty("serverSeed", r.seed);
        broadcast(frame("EVENT", "ROUND_END", end));

        JsonArray result = new JsonArray();
        for (Bet b : r.bets.values()) {
            if (b.cashOut > 0) {
                b.reward = b.amount * b.cashOut / 100;
                b.account.gp += b.reward;
                JsonObject w = new JsonObject();
                w.addProperty("userId", b.account.userId);
                w.addProperty("amount", b.reward);
                w.addProperty("bonus", 0);
                result.add(w);
                if (bestProfit == null || b.reward > bestProfit.get("profit").getAsLong()) bestProfit = userRecord(r, b);
            }
            userHistory.computeIfAbsent(b.account.userId, k -> new CopyOnWriteArrayList<>()).add(0, userRecord(r, b));
        }
        JsonObject reward = new JsonObject();
        reward.add("result", result);
        reward.add("bestProfit", bestProfit);
        broadcast(frame("EVENT", "REWARD", reward));
    }

    private JsonObject roundInfo(Round r) {
        JsonObject o = new JsonObject();
        o.addProperty("gameId", GAME_ID);
        o.addProperty("roundId", r.roundId);
        o.addProperty("subRoundId", 1);
        o.addProperty("createdTime", time(r.createdAt, TIME));
        o.addProperty("startTime", time(r.startAt, TIME));
        return o;
    }

    private static JsonObject history(Round r) {
        JsonObject odds = new JsonObject();
        odds.addProperty("serverSeedid", r.roundId);
        odds.addProperty("seed", r.seed);
        odds.addProperty("crashPoint", r.crashPoint);
        JsonObject h = new JsonObject();
        h.addProperty("id", r.roundId);
        h.addProperty("gameId", GAME_ID);
        h.addProperty("roundId", r.roundId);
        h.addProperty("subRoundId", 1);
        h.addProperty("fireColor", r.color());
        h.addProperty("createAt", time(r.createdAt, "yyyy-MM-dd'T'HH:mm:ss"));
        h.add("odds", odds);
        h.addProperty("status", "ENDED");
        return h;
    }

    private static JsonObject userRecord(Round r, Bet b) {
        JsonObject h = new JsonObject();
        h.addProperty("id", r.roundId);
        h.addProperty("userName", b.account.nick);
        h.addProperty("gameId", GAME_ID);
        h.addProperty("roundId", r.roundId);
        h.addProperty("subRoundId", 1);
        h.addProperty("crashPoint", r.crashPoint);
        h.addProperty("betAmount", b.amount);
        h.addProperty("cashOut", b.cashOut);
        h.addProperty("betResult", b.cashOut > 0 ? "WIN" : "LOSE");
        h.addProperty("bonus", 0);
        h.addProperty("profit", b.reward);
        h.addProperty("createAt", time(r.createdAt, "yyyy-MM-dd'T'HH:mm:ss"));
        h.addProperty("fireColor", r.color());
        return h;
    }

    private static JsonArray bets(Round r) {
        JsonArray list = new JsonArray();
        for (Bet b : r.bets.values()) {
            JsonObject u = new JsonObject();
            u.addProperty("userId", b.account.userId);
            u.addProperty("userName", b.account.nick);
            u.addProperty("betAmount", b.amount);
            u.addProperty("cashOut", b.cashOut);
            u.addProperty("rewardAmount", b.reward);
            list.add(u);
        }
        return list;
    }

    // ---- the players' requests ----

    private synchronized JsonObject answer(Connection c, JsonObject request) {
        String type = request.get("type").getAsString();
        JsonObject data = request.has("data") ? request.getAsJsonObject("data") : new JsonObject();
        if (type.equals("maintenance")) return frame("RESPONSE", "MAINTENANCE", maintenance());
        if (type.equals("serverTime")) {
            JsonObject t = new JsonObject();
            t.addProperty("serverTime", time(System.currentTimeMillis(), TIME));
            return frame("RESPONSE", "SERVER_TIME", t);
        }
        if (type.equals("init")) return frame("RESPONSE", "INIT", init());
        if (type.equals("login")) {
            BackendStandIn.Account a = backend.accountOf(data.get("token").getAsString());
            if (a == null) return refusal("INVALID_TOKEN", "로그인 정보가 만료되었습니다. 다시 로그인해 주세요.");
            c.account = a;
            JsonObject user = new JsonObject(), login = new JsonObject();
            user.addProperty("id", a.userId);
            user.addProperty("nick", a.nick);
            user.addProperty("gp", a.gp);
            login.add("user", user);
            login.addProperty("isAuthorized", certified(a));
            login.addProperty("unAuthorizedMessage", certified(a) ? null : "본인인증 후 이용할 수 있습니다.");
            return frame("RESPONSE", "LOG_IN", login);
        }
        BackendStandIn.Account a = c.account;
        if (a == null) return refusal("NEED_LOGIN", "로그인이 필요합니다.");
        switch (type) {
            case "account":
                JsonObject user = new JsonObject();
                user.addProperty("gp", a.gp);
                return frame("RESPONSE", "USER", user);
            case "history":
                JsonArray list = new JsonArray();
                for (JsonObject h : userHistory.getOrDefault(a.userId, new ArrayList<>())) list.add(h);
                return frame("RESPONSE", "USER_BET_HISTORY", list);
            case "bet":
                return bet(c, a, data.get("betAmount").getAsLong());
            case "cashOut":
                return cashOut(c, a);
            default:
                return refusal("UNKNOWN_REQUEST", null);
        }
    }

    private static boolean certified(BackendStandIn.Account a) {
        return a.secondPassword != null;
    }

    private JsonObject init() {
        Round r = round;
        JsonObject info = roundInfo(r);
        info.addProperty("state", r.state);
        info.addProperty("fireColor", r.color());
        JsonObject data = new JsonObject();
        data.add("round", info);
        data.add("bets", bets(r));
        data.add("bestProfit", bestProfit);
        data.addProperty("serverTime", time(System.currentTimeMillis(), TIME));
        if (!ended.isEmpty()) data.add("lastRound", history(ended.get(ended.size() - 1)));
        return data;
    }

    /** Answers the bettor first, then tells every game of the bet; returns null as it has answered. */
    private JsonObject bet(Connection c, BackendStandIn.Account a, long amount) {
        Round r = round;
        JsonObject placed = new JsonObject();
        placed.addProperty("userId", a.userId);
        placed.addProperty("betAmount", amount);
        if (!certified(a)) return refusal("UNAUTHORIZED_USER", "본인인증 후 이용할 수 있습니다.");
        if (amount <= 0 || amount > MAX_BET) return refusal("INVALID_AMOUNT", "베팅할 수 없는 금액입니다.");
        if (amount > a.gp) return refusal("NOT_ENOUGH_GP", "GP가 부족합니다.");
        if (!"CREATE".equals(r.state)) return frame("RESPONSE", "RESERVE_BET", placed);
        if (r.bets.containsKey(a.userId)) return refusal("EXIST_BET", null);
        a.gp -= amount;
        r.bets.put(a.userId, new Bet(a, amount));
        JsonObject event = new JsonObject();
        event.addProperty("userId", a.userId);
        event.addProperty("userName", a.nick);
        event.addProperty("amount", amount);
        c.socket.send(frame("RESPONSE", "BET", placed).toString());
        broadcast(frame("EVENT", "USER_BET", event));
        return null;
    }

    private JsonObject cashOut(Connection c, BackendStandIn.Account a) {
        Round r = round;
        Bet b = r.bets.get(a.userId);
        if (b == null || b.cashOut > 0) return refusal("NO_BET", "내릴 베팅이 없습니다.");
        long point = pointAt((System.currentTimeMillis() - r.startAt) * speed);
        if (!"IN_PROGRESS".equals(r.state) || point >= r.crashPoint)
            return refusal("NOT_IN_PROGRESS", "진행 중인 라운드가 아닙니다.");
        b.cashOut = point;
        JsonObject done = new JsonObject(), event = new JsonObject();
        done.addProperty("userId", a.userId);
        done.addProperty("cashOut", point);
        c.socket.send(frame("RESPONSE", "CASH_OUT", done).toString());
        event.addProperty("userId", a.userId);
        event.addProperty("rate", point);
        broadcast(frame("EVENT", "USER_CASH_OUT", event));
        return null;
    }

    /** One game's socket: the rounds start with the first one. */
    private class Connection extends WebSocketListener {
        WebSocket socket;
        volatile BackendStandIn.Account account;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            synchronized (FireworksServer.this) {
                if (clock == null) {
                    createRound(System.currentTimeMillis());
                    clock = Executors.newSingleThreadScheduledExecutor();
                    clock.scheduleAtFixedRate(FireworksServer.this::step, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
                }
                connections.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (FireworksServer.this) {
                JsonObject reply = answer(this, new JsonParser().parse(text).getAsJsonObject());
                if (reply != null) webSocket.send(reply.toString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            connections.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connections.remove(this);
        }
    }
}
