// Part of the backend stand-in (see BackendStandIn): private messages between accounts (received,
// sent and saved boxes, read, save, delete), the points and items attached to them, sending by
// nickname with the second password, the receiving settings, and reports.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;

import static standin.BackendStandIn.dateTime;
import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class MessageApi {
    private static final AtomicLong ids = new AtomicLong(100);
    private static final int DAILY_LIMIT = 20;

    private MessageApi() {
    }

    static void register(BackendStandIn s, JsonArray seed) {
        for (JsonElement e : seed) s.messages.add(deliver(e.getAsJsonObject().deepCopy()));

        s.route("GET", "/named/v1/messages/(received|sent|saved)", true, c -> {
            List<JsonObject> box = box(s, c.account, c.path.group(1));
            int pageNo = Integer.parseInt(c.query("pageNo")), size = Integer.parseInt(c.query("pageSize"));
            JsonObject page = new JsonObject();
            page.addProperty("pageNo", pageNo);
            page.addProperty("pageSize", size);
            page.addProperty("totalCount", box.size());
            page.addProperty("totalPageCount", (box.size() + size - 1) / size);
            JsonArray list = new JsonArray();
            for (int i = (pageNo - 1) * size; i < Math.min(box.size(), pageNo * size); i++)
                list.add(view(s, box.get(i), c.path.group(1)));
            page.add("list", list);
            return json(page);
        });
        s.route("GET", "/named/v1/messages/(received|sent|saved)/(\\d+)", true, c -> {
            JsonObject m = find(s, c.account, c.path.group(1), c.path.group(2));
            if (m == null) return notFound();
            if (!c.path.group(1).equals("sent") && !m.get("read").getAsBoolean()) {
                m.addProperty("read", true);
                m.addProperty("recvDateTime", dateTime());
            }
            return json(view(s, m, c.path.group(1)));
        });
        s.route("POST", "/named/v1/messages/saved", true, c -> {
            for (JsonObject m : listed(s, c, "received")) m.addProperty("saved", true);
            return json(new JsonObject());
        });
        s.route("DELETE", "/named/v1/messages/(received|sent|saved)", true, c -> {
            String flag = c.path.group(1).equals("sent") ? "sendDeleted" : "recvDeleted";
            for (JsonObject m : listed(s, c, c.path.group(1))) m.addProperty(flag, true);
            return json(new JsonObject());
        });

        s.route("POST", "/named/v1/messages/received/(\\d+)/receiveGiftPoint", true, c -> {
            JsonObject m = find(s, c.account, "received", c.path.group(1));
            if (m == null || !m.get("hasGiftPoint").getAsBoolean()) return notFound();
            if (m.get("recvPoint").getAsBoolean())
                return error(400, "ReceivedPointMessageExistsError", "이미 받은 포인트입니다.");
            m.addProperty("recvPoint", true);
            c.account.point += m.get("recvGiftPoint").getAsLong();
            return json(new JsonObject());
        });
        s.route("POST", "/named/v1/messages/received/(\\d+)/receiveAttachedItem", true, c -> {
            JsonObject m = find(s, c.account, "received", c.path.group(1));
            if (m == null || !m.has("attachedItems")) return notFound();
            if (m.get("recvPoint").getAsBoolean())
                return error(400, "ReceivedAttachmentMessageExistsError", "이미 받은 선물입니다. 내 아이템에서 확인해 주세요.");
            m.addProperty("recvPoint", true);
            JsonArray given = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("attachedItems")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.addProperty("no", ids.incrementAndGet());
                item.addProperty("userId", c.account.userId);
                item.addProperty("itemUseYn", "N");
                item.addProperty("createDatetime", dateTime());
                c.account.items.add(item);
                given.add(item);
            }
            return json(given);
        });
        s.route("POST", "/named/v1/myItems/(\\d+)/use", true, c -> {
            for (JsonObject item : c.account.items) {
                if (item.get("no").getAsString().equals(c.path.group(1))) {
                    if ("Y".equals(item.get("itemUseYn").getAsString()))
                        return error(400, "AlreadyUsedItemError", "이미 사용한 아이템입니다.");
                    item.addProperty("itemUseYn", "Y");
                    return json(item);
                }
            }
            return null; // not an item received with a message: the items of my home (MyHomeApi)
        });

        s.route("GET", "/named/v1/users/isExists", true, c -> {
            JsonObject check = new JsonObject();
            BackendStandIn.Account a = s.byNick(c.query("nick"));
            if (a != null) check.addProperty("userId", a.userId);
            check.addProperty("exists", a != null);
            return json(check);
        });
        s.route("POST", "/named/v1/users/isValidSecondPassword", true, c -> {
            JsonObject r = new JsonObject();
            r.addProperty("valid", c.account.secondPassword != null && c.account.secondPassword.equals(text(c.body(), "secondPassword")));
            return json(r);
        });
        s.route("POST", "/named/v1/messages", true, c -> send(s, c.account, c.body()));
        s.route("PUT", "/named/v1/messages/changeSettings", true, c -> {
            JsonObject body = c.body();
            c.account.receiveMessageFromWhiteContactsOnly = body.get("receiveMessageFromWhiteContactsOnly").getAsBoolean();
            c.account.denyToReceiveRandomMessage = body.get("denyToReceiveRandomMessage").getAsBoolean();
            return json(new JsonObject());
        });

        s.route("POST", "/named/v1/reports", true, c -> {
            JsonObject r = c.body();
            if (text(r, "type").isEmpty() || text(r, "content").trim().length() < 5)
                return error(400, "InvalidReportError", "신고 사유와 내용을 5자 이상 입력해 주세요.");
            boolean message = "message".equals(text(r, "category"));
            String target = message ? r.get("messageId").getAsString() : text(r, "targetUserId");
            if (message ? find(s, c.account, "received", target) == null : s.account(target) == null) return notFound();
            for (JsonObject old : s.reports) {
                if (old.get("reporter").getAsString().equals(c.account.userId) && old.get("target").getAsString().equals(target))
                    return error(400, message ? "DuplicateReportError" : "DuplicateInSingleChat", "이미 신고하셨습니다.");
            }
            r.addProperty("reporter", c.account.userId);
            r.addProperty("target", target);
            s.reports.add(r);
            return json(new JsonObject());
        });
    }

    /** The message fields of the logged-in user (users/loggedIn). */
    static void addUserFields(BackendStandIn s, BackendStandIn.Account a, JsonObject u) {
        u.addProperty("maxDailySendMessageCount", DAILY_LIMIT);
        u.addProperty("todaySendMessageCount", a.todaySendMessageCount);
        u.addProperty("unreadConfirmMessageCount", box(s, a, "received").stream().filter(m -> !m.get("read").getAsBoolean()).count());
        u.addProperty("receiveMessageFromWhiteContactsOnly", a.receiveMessageFromWhiteContactsOnly);
        u.addProperty("denyToReceiveRandomMessage", a.denyToReceiveRandomMessage);
    }

    private static MockResponse send(BackendStandIn s, BackendStandIn.Account from, JsonObject r) {
        BackendStandIn.Account to = s.account(text(r, "recvUserId"));
        long giftPoint = r.has("giftPoint") ? r.get("giftPoint").getAsLong() : 0;
        if (to == null) return error(400, "NotExistsUserError", "존재하지 않는 회원입니다.");
        if (text(r, "content").trim().isEmpty()) return error(400, "EmptyContentError", "쪽지 내용을 입력해 주세요.");
        if (to.receiveMessageFromWhiteContactsOnly && to != from)
            return error(400, "NotAllowedMessageError", "상대방이 친구의 쪽지만 받도록 설정했습니다.");
        if (from.todaySendMessageCount >= DAILY_LIMIT) return error(400, "ExceededDailySendMessageError", "오늘 보낼 수 있는 쪽지를 모두 보냈습니다.");
        if (giftPoint > 0 && (from.secondPassword == null || !from.secondPassword.equals(text(r, "secondPassword"))))
            return error(400, "InvalidSecondPasswordError", "2차 비밀번호가 일치하지 않습니다.");
        if (giftPoint > from.point) return error(400, "NotEnoughPointError", "보유 포인트가 부족합니다.");
        from.point -= giftPoint;
        from.todaySendMessageCount++;
        JsonObject m = new JsonObject();
        m.addProperty("sendUserId", from.userId);
        m.addProperty("recvUserId", to.userId);
        m.addProperty("content", text(r, "content"));
        if (giftPoint > 0) {
            m.addProperty("giftType", "POINT");
            m.addProperty("sendGiftPoint", giftPoint);
        }
        s.messages.add(deliver(m));
        return json(new JsonObject());
    }

    /** Completes a new message's fields and gives it an id. */
    private static JsonObject deliver(JsonObject m) {
        m.addProperty("id", ids.incrementAndGet());
        long gift = m.has("sendGiftPoint") ? m.get("sendGiftPoint").getAsLong() : 0;
        m.addProperty("sendGiftPoint", gift);
        m.addProperty("recvGiftPoint", gift);
        m.addProperty("hasGiftPoint", gift > 0 || m.has("attachedItems"));
        for (String flag : new String[]{"read", "saved", "sendDeleted", "recvDeleted", "recvPoint"}) m.addProperty(flag, false);
        if (!m.has("sendDateTime")) m.addProperty("sendDateTime", dateTime());
        return m;
    }

    /** A box's messages, newest first. */
    private static List<JsonObject> box(BackendStandIn s, BackendStandIn.Account a, String box) {
        Predicate<JsonObject> in = box.equals("sent")
                ? m -> a.userId.equals(text(m, "sendUserId")) && !m.get("sendDeleted").getAsBoolean()
                : m -> a.userId.equals(text(m, "recvUserId")) && !m.get("recvDeleted").getAsBoolean()
                && m.get("saved").getAsBoolean() == box.equals("saved");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : s.messages) if (in.test(m)) list.add(0, m);
        return list;
    }

    private static JsonObject find(BackendStandIn s, BackendStandIn.Account a, String box, String id) {
        for (JsonObject m : box(s, a, box)) if (m.get("id").getAsString().equals(id)) return m;
        return null;
    }

    /** The messages of a box named by a request's messageIdArray. */
    private static List<JsonObject> listed(BackendStandIn s, BackendStandIn.Call c, String box) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : c.body().getAsJsonArray("messageIdArray")) {
            JsonObject m = find(s, c.account, box, id.getAsString());
            if (m != null) list.add(m);
        }
        return list;
    }

    /** A message as a box shows it: with the other side's nickname and grade. */
    private static JsonObject view(BackendStandIn s, JsonObject m, String box) {
        JsonObject v = m.deepCopy();
        v.remove("attachedItems");
        BackendStandIn.Account other = s.account(text(m, box.equals("sent") ? "recvUserId" : "sendUserId"));
        v.addProperty("userNick", other != null ? other.nick : "운영자");
        v.addProperty("userGrade", other != null ? other.grade : 0);
        v.addProperty("adminSend", other == null);
        return v;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static MockResponse notFound() {
        return error(404, "NotFoundMessageError", "쪽지를 찾을 수 없습니다.");
    }
}
