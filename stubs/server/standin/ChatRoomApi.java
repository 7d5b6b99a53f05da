// Part of the backend stand-in (see BackendStandIn): the chat rooms of seed.json's "chatRooms". The
// room list and a room's info, the join check and the join (password, guest id and key, point cost),
// the guest's reCAPTCHA validation, recommending, the users present (those in the room on the chat
// socket), the user's room setting with the key the socket login needs, and the room server's
// /room/notify hook, which the room's sockets hear as ROOM_NOTIFY. The lobby sockets hear of rooms
// opened, changed and closed. A reCAPTCHA answer passes only once a test has accepted its token.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

public final class ChatRoomApi {
    /** A room as the server keeps it. */
    static class Room {
        String id, title, subtitle, category, openerId, password, createdDateTime;
        int maxUserCount, joinPoint, recomSum, pointSum, expSum;
        final transient Set<String> recommenders = ConcurrentHashMap.newKeySet();
        /** The socket login key of each user who joined, by user id (guests: their guest key). */
        final transient Map<String, String> keys = new ConcurrentHashMap<>();
    }

    private final BackendStandIn s;
    final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, String> guestKeys = new ConcurrentHashMap<>();
    private final Set<String> acceptedTokens = ConcurrentHashMap.newKeySet();
    /** The /room/notify requests received, in order. */
    public final List<JsonObject> notified = new CopyOnWriteArrayList<>();
    private int next = 1;

    ChatRoomApi(BackendStandIn s, JsonArray seed) {
        this.s = s;
        for (JsonElement e : seed) {
            Room r = s.gson.fromJson(e, Room.class);
            r.createdDateTime = BackendStandIn.dateTime();
            rooms.put(r.id, r);
        }
        s.route("GET", "/named/v1/chat/rooms", false, c -> {
            JsonArray list = new JsonArray();
            for (Room r : ranked()) list.add(room(r, null));
            return json(list);
        });
        s.route("GET", "/named/v1/chat/room/([^/]+)/info", false, c -> {
            Room r = rooms.get(c.path.group(1));
            return r == null ? missing() : json(room(r, c.account));
        });
        s.route("POST", "/named/v1/chat/room/([^/]+)/checkJoin", false, c -> join(c, false));
        s.route("POST", "/named/v1/chat/room/([^/]+)", false, c -> join(c, true));
        s.route("POST", "/named/v1/chat/validation", false, c -> {
            JsonObject body = c.body();
            String guestId = text(body, "guestId").replaceFirst("^GUEST_", "");
            if (!guestKeys.containsKey(guestId) || !acceptedTokens.contains(text(body, "token")))
                return error(400, "ReCaptchaAuthenticationMismatchError", "자동입력 방지 확인에 실패했습니다.");
            return json(new JsonObject());
        });
        s.route("POST", "/named/v1/chat/room/([^/]+)/recommend", true, c -> {
            Room r = rooms.get(c.path.group(1));
            if (r == null) return missing();
            if (!r.recommenders.add(c.account.userId))
                return error(400, "AlreadyRecommendedChatRoomError", "이미 추천한 채팅방입니다.");
            r.recomSum++;
            changed(r);
            JsonObject like = new JsonObject();
            like.addProperty("chatRoomId", r.id);
            like.addProperty("userId", c.account.userId);
            like.addProperty("nick", c.account.nick);
            like.addProperty("openerId", r.openerId);
            like.addProperty("recomCount", 1);
            return json(like);
        });
        s.route("GET", "/named/v1/chat/room/([^/]+)/userConfig", true, c -> {
            Room r = rooms.get(c.path.group(1));
            if (r == null) return missing();
            String key = r.keys.get(c.account.userId);
            if (key == null) return error(403, "NotJoinedChatRoomError", "채팅방에 입장하지 않았습니다.");
            JsonObject u = new JsonObject();
            u.addProperty("userId", c.account.userId);
            u.addProperty("nick", c.account.nick);
            u.addProperty("key", key);
            for (String name : new String[]{"allowDate", "allowInvite", "allowWhisper", "allowJoin"}) u.addProperty(name, "Y");
            u.addProperty("userStatus", "online");
            return json(u);
        });
        s.route("GET", "/named/v1/chat/room/([^/]+)/users", false, c -> {
            Room r = rooms.get(c.path.group(1));
            if (r == null) return missing();
            List<ChatSocketStandIn.Connection> present = s.chat.inRoom(r.id);
            int pageNo = Integer.parseInt(c.query("pageNo")), pageSize = Integer.parseInt(c.query("pageSize"));
            JsonArray list = new JsonArray();
            for (int i = (pageNo - 1) * pageSize; i < Math.min(present.size(), pageNo * pageSize); i++) {
                JsonObject user = present.get(i).roomUser, row = new JsonObject();
                row.addProperty("chatRoomId", r.id);
                row.addProperty("userId", text(user, "userid"));
                row.addProperty("nick", text(user, "username"));
                row.addProperty("userGroup", text(user, "user_group"));
                row.addProperty("gradeIcon", text(user, "face_icon"));
                list.add(row);
            }
            JsonObject page = new JsonObject();
            page.addProperty("pageNo", pageNo);
            page.addProperty("pageSize", pageSize);
            page.addProperty("totalCount", present.size());
            page.addProperty("totalPageCount", (present.size() + pageSize - 1) / pageSize);
            page.add("list", list);
            return json(page);
        });
        s.route("POST", "/room/notify", false, c -> {
            JsonObject body = c.body();
            notified.add(body);
            JsonObject extra = body.getAsJsonObject("extra");
            JsonObject frame = new JsonObject();
            frame.addProperty("cmd", "ROOM_NOTIFY");
            frame.addProperty("action", text(body, "type"));
            frame.add("extra", extra);
            s.chat.toRoom(text(extra, "room_uid"), frame);
            JsonObject answer = new JsonObject();
            answer.addProperty("HTTPCODE", 200);
            answer.addProperty("STATUS", "OK");
            return json(answer);
        });
    }

    /** The site opens a room (as its web page does); the lobby hears CREATE_ROOM_INFO. Returns its id. */
    public String openRoom(String title, String openerId, int joinPoint) {
        Room r = new Room();
        r.id = "room-new-" + next++;
        r.title = title;
        r.subtitle = "";
        r.category = "VIDEO";
        r.openerId = openerId;
        r.maxUserCount = 30;
        r.joinPoint = joinPoint;
        r.createdDateTime = BackendStandIn.dateTime();
        rooms.put(r.id, r);
        s.chat.toLobby("CREATE_ROOM_INFO", roomInfo(r));
        return r.id;
    }

    /** The site closes a room: its users are put out (FORCE_CLOSE_ROOM) and the lobby hears CLOSE_ROOM. */
    public void closeRoom(String id) {
        Room r = rooms.remove(id);
        JsonObject notice = new JsonObject(), frame = new JsonObject();
        notice.addProperty("notice_type", "FORCE_CLOSE_ROOM");
        frame.addProperty("cmd", "NOTICE");
        frame.add("notice", notice);
        s.chat.toRoom(id, frame);
        s.chat.toLobby("CLOSE_ROOM", roomInfo(r));
    }

    /** A reCAPTCHA answer that the verification will accept. */
    public void acceptReCaptcha(String token) {
        acceptedTokens.add(token);
    }

    /** The room's user count or rank changed: the lobby and the room hear ROOM_INFO. */
    void changed(Room r) {
        JsonObject info = roomInfo(r);
        s.chat.toLobby("ROOM_INFO", info);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "ROOM_INFO");
        frame.add("room_info", info);
        s.chat.toRoom(r.id, frame);
    }

    /** Whether the socket login's key is the one the room gave that user (or guest) on joining. */
    boolean keyMatches(String roomId, String userId, String key) {
        Room r = rooms.get(roomId);
        return r != null && !key.isEmpty() && key.equals(r.keys.get(userId));
    }

    boolean isOpener(String roomId, String userId) {
        Room r = rooms.get(roomId);
        return r != null && userId.equals(r.openerId);
    }

    Room room(String id) {
        return rooms.get(id);
    }

    private MockResponse join(BackendStandIn.Call c, boolean enter) {
        Room r = rooms.get(c.path.group(1));
        if (r == null) return missing();
        JsonObject req = c.body();
        BackendStandIn.Account a = c.account;
        if (s.chat.inRoom(r.id).size() >= r.maxUserCount) return error(400, "MaxUserError", "정원이 초과되었습니다.");
        if (r.password != null && text(req, "chatRoomPass").isEmpty())
            return error(400, "NeedInputPassword", "비밀번호를 입력해 주세요.");
        if (r.password != null && !r.password.equals(text(req, "chatRoomPass")))
            return error(400, "MismatchedChatRoomPasswordError", "채팅방 비밀번호가 일치하지 않습니다.");
        if (a == null && r.joinPoint > 0) return error(400, "NotRoomPaidError", "유료 채팅방은 회원만 입장할 수 있습니다.");
        JsonObject answer = new JsonObject();
        answer.addProperty("id", r.id);
        answer.addProperty("joinPoint", r.joinPoint);
        answer.addProperty("payType", r.joinPoint > 0 ? "POINT" : "FREE");
        answer.addProperty("guestReCaptcha", a == null);
        String guestId = text(req, "guestId");
        if (!enter) {
            if (a == null) {
                guestId = String.valueOf(4001 + guestKeys.size());
                guestKeys.put(guestId, java.util.UUID.randomUUID().toString());
                answer.addProperty("guestId", guestId);
                answer.addProperty("guestKey", guestKeys.get(guestId));
            }
            return json(answer);
        }
        if (a == null) {
            if (!text(req, "guestKey").equals(guestKeys.get(guestId)) || !guestId.equals(c.request.getHeader("oki-guest-id")))
                return error(400, "InvalidGuestError", "손님 정보가 올바르지 않습니다. 다시 입장해 주세요.");
            r.keys.put("GUEST_" + guestId, guestKeys.get(guestId));
            return json(answer);
        }
        if (a.point < r.joinPoint) return error(400, "NotRoomPointAllowedError", "포인트가 부족하여 입장할 수 없습니다.");
        a.point -= r.joinPoint;
        r.pointSum += r.joinPoint;
        r.keys.put(a.userId, java.util.UUID.randomUUID().toString());
        return json(answer);
    }

    private List<Room> ranked() {
        List<Room> list = new ArrayList<>(rooms.values());
        list.sort(Comparator.comparingInt((Room r) -> -s.chat.inRoom(r.id).size())
                .thenComparingInt(r -> -r.recomSum).thenComparing(r -> r.id));
        return list;
    }

    private JsonObject room(Room r, BackendStandIn.Account viewer) {
        BackendStandIn.Account opener = s.account(r.openerId);
        int present = s.chat.inRoom(r.id).size();
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("rank", ranked().indexOf(r) + 1);
        o.addProperty("preRank", ranked().indexOf(r) + 1);
        o.addProperty("title", r.title);
        o.addProperty("subtitle", r.subtitle);
        o.addProperty("category", r.category);
        o.addProperty("userNick", opener != null ? opener.nick : r.openerId);
        o.addProperty("userGrade", opener != null ? opener.grade : 0);
        o.addProperty("createdDateTime", r.createdDateTime);
        o.addProperty("currentUserCount", String.valueOf(present));
        o.addProperty("maxUserCount", String.valueOf(r.maxUserCount));
        o.addProperty("joinUserCount", present);
        o.addProperty("full", present >= r.maxUserCount);
        o.addProperty("joinPoint", r.joinPoint);
        o.addProperty("free", r.joinPoint == 0);
        o.addProperty("payType", r.joinPoint > 0 ? "POINT" : "FREE");
        o.addProperty("private", r.password != null);
        o.addProperty("recomSum", r.recomSum);
        o.addProperty("pointSum", r.pointSum);
        o.addProperty("expSum", r.expSum);
        o.addProperty("dispUser", true);
        o.addProperty("userRecom", viewer != null && r.recommenders.contains(viewer.userId) ? 1 : 0);
        return o;
    }

    private JsonObject roomInfo(Room r) {
        JsonObject info = new JsonObject();
        info.addProperty("room_uid", r.id);
        info.addProperty("title", r.title);
        BackendStandIn.Account opener = s.account(r.openerId);
        info.addProperty("opener_name", opener != null ? opener.nick : r.openerId);
        info.addProperty("disp_cur_user", String.valueOf(s.chat.inRoom(r.id).size()));
        info.addProperty("rank", String.valueOf(ranked().indexOf(r) + 1));
        return info;
    }

    private static MockResponse missing() {
        return error(404, "NotFoundChatRoomError", "존재하지 않는 채팅방입니다.");
    }

    private static String text(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
