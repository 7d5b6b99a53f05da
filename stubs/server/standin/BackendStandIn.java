// Stand-in for the app's servers (community REST API, mobile site data, chat WebSocket), which can't
// be had here. A small working replacement, in memory, on 127.0.0.1 with a free port: it keeps the
// accounts of seed.json, logs them in with tokens that later calls carry in oki-api-token, and answers
// the JSON the app's models read, with errors in the APIError form ({"code", "message"}). start() sets
// the system property norvodor.server, which AppConfig's URL builders read.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BackendStandIn {
    public static final String ORIGIN_PROPERTY = "norvodor.server";

    /** An account as the server keeps it. */
    public static class Account {
        public String userId, email, password, nick, secondPassword, todayWord;
        /** When the password (a date) and the second password (a date-time) were last changed, or null. */
        public String passwordChangedDate, secondPasswordChangeDateTime;
        /** The identity (DI) a phone or i-PIN check proved, with the name and sex, and a Naver user's token. */
        public String di, name, sex, snsToken;
        public boolean certifiedPhone, certifiedIpin;
        transient int failedLogins;
        public long point, gp, cash, exp;
        public int grade;
        public int todaySendMessageCount;
        public boolean receiveMessageFromWhiteContactsOnly, denyToReceiveRandomMessage;
        public final List<JsonObject> items = new CopyOnWriteArrayList<>();
        public int chatLevel;
        public String profileImagePath, backgroundImagePath;
        /** Point, GP and EXP changes, newest first: type, content, amount, createDateTime, relatedTable, relatedId. */
        public final transient List<JsonObject> history = new CopyOnWriteArrayList<>();
        String token;
        transient LocalDate lastVisit;
        /** This user's push devices (by device token). */
        public final transient Map<String, JsonObject> devices = new ConcurrentHashMap<>();
        /** Cash and medal records by kind (MoneyApi), newest first. */
        public final transient Map<String, List<JsonObject>> money = new ConcurrentHashMap<>();
    }

    /** One request as the stand-in saw it: method, path and the token it carried. */
    public static class Seen {
        public final String method, path, token;

        Seen(String method, String path, String token) {
            this.method = method;
            this.path = path;
            this.token = token;
        }
    }

    interface Handler {
        MockResponse handle(Call call) throws Exception;
    }

    /** A request being answered: its route's path groups, body and caller. */
    static class Call {
        final RecordedRequest request;
        final Matcher path;
        final Account account;

        Call(RecordedRequest request, Matcher path, Account account) {
            this.request = request;
            this.path = path;
            this.account = account;
        }

        JsonObject body() {
            String text = request.getBody().readUtf8();
            return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        }

        String query(String name) {
            return request.getRequestUrl().queryParameter(name);
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean needsLogin;
        final Handler handler;

        Route(String method, String path, boolean needsLogin, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.needsLogin = needsLogin;
            this.handler = handler;
        }
    }

    final Gson gson = new Gson();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Account> byToken = new ConcurrentHashMap<>();
    /** The push devices registered (by Firebase token), logged in or not. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** E-mail codes sent (by address) and the addresses whose code was verified for signing up. */
    final Map<String, String> authNos = new ConcurrentHashMap<>();
    final java.util.Set<String> verifiedEmails = ConcurrentHashMap.newKeySet();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    final ChatSocketStandIn chat = new ChatSocketStandIn(this);
    final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** The reports received (POST named/v1/reports), each with its reporter's userId. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    public final ChatRoomApi rooms;
    public final FireworksServer fireworks = new FireworksServer(this);
    private JsonObject visitReward;
    public String chatWordFilter;
    /** While a test sets it, every HTTP answer is the anti-DDoS check page (503) that NMCallBack looks for. */
    public volatile boolean challenge;
    /** Set by a test: the board attachment of this file name is answered a second after another upload. */
    public volatile String lateAttachment;
    /** The stand-in's clock runs this far ahead of the machine's (GameRoundsApi.endRoundsIn sets it). */
    long clockOffset;
    public final GameRoundsApi rounds;
    private final MyHomeApi myHome;

    public BackendStandIn() {
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                BackendStandIn.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account a = gson.fromJson(e, Account.class);
            accounts.put(a.userId, a);
            issueToken(a, e.getAsJsonObject().get("token").getAsString());
        }
        visitReward = seed.getAsJsonObject("visit");
        chatWordFilter = seed.get("chatWordFilter").getAsString();
        AccountApi.register(this);
        MoneyApi.register(this, seed.getAsJsonObject("money"));
        MessageApi.register(this, seed.getAsJsonArray("messages"));
        rooms = new ChatRoomApi(this, seed.getAsJsonArray("chatRooms"));
        myHome = MyHomeApi.register(this);
        SupportApi.register(this, seed.getAsJsonObject("support"));
        OneChatApi.register(this);
        rounds = new GameRoundsApi(this);
    }

    void route(String method, String path, boolean needsLogin, Handler handler) {
        routes.add(new Route(method, path, needsLogin, handler));
    }

    /** Starts on 127.0.0.1 with a free port and points the app at it; returns the origin. */
    public String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String origin = "http://127.0.0.1:" + server.getPort();
        System.setProperty(ORIGIN_PROPERTY, origin);
        return origin;
    }

    public void stop() throws IOException {
        System.clearProperty(ORIGIN_PROPERTY);
        chat.closeAll();
        fireworks.stop();
        server.shutdown();
    }

    /** The time now as every date the stand-in writes it (LocalDateTime.toString drops zero seconds). */
    static String dateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    /** The server's time in epoch milliseconds. */
    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public List<Seen> seen() {
        return seen;
    }

    public Account account(String userId) {
        return accounts.get(userId);
    }

    /** Whether the user's chat socket is in a date, or else in the lobby or a room (invitations reach those). */
    public boolean onChat(String userId, boolean inDate) {
        for (ChatSocketStandIn.Connection c : chat.connections)
            if (userId.equals(c.userId) && (inDate ? c.inDate : c.inLobby || c.roomId != null)) return true;
        return false;
    }

    /** The last code mailed to this address, or null: what the user reads in the mail. */
    public String authNo(String email) {
        return authNos.get(email.toLowerCase());
    }

    /** The account with the nickname, or null. */
    Account byNick(String nick) {
        for (Account a : accounts.values()) if (a.nick.equals(nick)) return a;
        return null;
    }

    /** The account a token stands for, or null. */
    public Account accountOf(String token) {
        return token == null ? null : byToken.get(token);
    }

    String issueToken(Account a, String token) {
        if (a.token != null) byToken.remove(a.token);
        a.token = token != null ? token : UUID.randomUUID().toString();
        byToken.put(a.token, a);
        return a.token;
    }

    /** The first call of a day that proves a login earns the visit reward once. */
    JsonObject loginStatus(Account a) {
        JsonObject status = new JsonObject();
        boolean first = !LocalDate.now().equals(a.lastVisit);
        status.addProperty("firstVisit", first);
        if (first) {
            a.lastVisit = LocalDate.now();
            int point = visitReward.get("point").getAsInt(), exp = visitReward.get("exp").getAsInt();
            a.point += point;
            a.exp += exp;
            status.addProperty("visitPoint", point);
            status.addProperty("visitExp", exp);
        }
        return status;
    }

    JsonObject user(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.userId);
        u.addProperty("userId", a.userId);
        u.addProperty("email", a.email);
        u.addProperty("nick", a.nick);
        u.addProperty("todayWord", a.todayWord);
        u.addProperty("point", a.point);
        u.addProperty("gp", a.gp);
        u.addProperty("cash", a.cash);
        u.addProperty("exp", a.exp);
        u.addProperty("grade", a.grade);
        u.addProperty("chatLevel", a.chatLevel);
        u.addProperty("profileImagePath", a.profileImagePath);
        u.addProperty("hasProfileImage", a.profileImagePath != null);
        u.addProperty("backgroundImagePath", a.backgroundImagePath);
        u.addProperty("exists", true);
        u.addProperty("certifiedSecondPassword", a.secondPassword != null);
        u.addProperty("passwordChangedDate", a.passwordChangedDate);
        u.addProperty("secondPasswordChangeDateTime", a.secondPasswordChangeDateTime);
        u.addProperty("itemCount", myHome.mine(a, i -> true).size());
        long[] medals = MoneyApi.totals(a);
        u.addProperty("paymentMedal", medals[0]);
        u.addProperty("profitMedal", medals[1]);
        u.addProperty("exchangeMedal", medals[2]);
        MessageApi.addUserFields(this, a, u);
        u.addProperty("name", a.name == null ? "" : a.name);
        u.addProperty("sex", a.sex);
        u.addProperty("certifiedPhone", a.certifiedPhone);
        u.addProperty("certifiedIPin", a.certifiedIpin);
        u.addProperty("isSns", a.snsToken != null);
        return u;
    }

    static MockResponse json(Object body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    static MockResponse error(int status, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return json(e).setResponseCode(status);
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String token = request.getHeader("oki-api-token");
        seen.add(new Seen(request.getMethod(), path, token));
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")) && path.equals("/chat")) {
            return new MockResponse().withWebSocketUpgrade(chat.connection());
        }
        if (challenge) return new MockResponse().setResponseCode(503).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><div class=\"cf-browser-verification cf-im-under-attack\">잠시만 기다려 주세요.</div></body></html>");
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")) && path.equals("/api"))
            return new MockResponse().withWebSocketUpgrade(fireworks.connection());
        try {
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (!r.method.equals(request.getMethod()) || !m.matches()) continue;
                Account a = accountOf(token);
                if (r.needsLogin && token == null)
                    return error(401, "UserAccessTokenParameterMissingError", "로그인이 필요합니다.");
                if (r.needsLogin && a == null)
                    return error(401, "InvalidTokenError", "로그인 정보가 만료되었습니다. 다시 로그인해 주세요.");
                // A handler that answers null leaves the request to the next route of the same path.
                MockResponse answer = r.handler.handle(new Call(request, m, a));
                if (answer != null) return answer;
            }
            return error(404, "NotFoundError", "요청한 기능을 찾을 수 없습니다.");
        } catch (Exception e) {
            return error(500, "ServerError", "서버 오류가 발생했습니다.");
        }
    }
}
