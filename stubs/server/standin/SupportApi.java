// Part of the backend stand-in (see BackendStandIn): app notices and their launch popups (with the
// images they show), the logged-in user's notification box, and the boards' posts, comments and image
// attachments (the 1:1 inquiry board "qna"). Seeded from seed.json's "support"; all in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.ByteString;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class SupportApi {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final BackendStandIn s;
    private final Map<Long, JsonObject> notices = new TreeMap<>(), posts = new TreeMap<>(), alarms = new TreeMap<>();
    private final List<byte[]> attachments = new ArrayList<>();
    private long nextId = 10000;

    private SupportApi(BackendStandIn s, JsonObject seed) {
        this.s = s;
        for (JsonElement e : seed.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject(), device = new JsonObject();
            device.addProperty("id", n.get("id").getAsLong());
            device.addProperty("noticeId", n.get("id").getAsLong());
            device.addProperty("type", "GAME_ANDROID");
            device.addProperty("noticeTopAllowed", n.has("top") && n.get("top").getAsBoolean());
            if (n.has("popupImagePath")) device.add("popupImagePath", n.remove("popupImagePath"));
            JsonArray devices = new JsonArray();
            devices.add(device);
            n.add("appNoticeDevice", devices);
            n.addProperty("viewCount", 0);
            n.addProperty("imageRegistered", device.has("popupImagePath"));
            notices.put(n.get("id").getAsLong(), n);
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) posts.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("notifications")) alarms.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
    }

    static void register(BackendStandIn s, JsonObject seed) {
        new SupportApi(s, seed).routes();
    }

    /** A route whose handler works on this stand-in's state alone at a time. */
    private void on(String method, String path, boolean needsLogin, BackendStandIn.Handler handler) {
        s.route(method, path, needsLogin, c -> {
            synchronized (this) {
                return handler.handle(c);
            }
        });
    }

    private void routes() {
        // Notices: the paged list (page from 0, newest first, those allowed on top before), the
        // popup devices of a device type, one notice, and its view count.
        on("GET", "/named/v1/appNotice", false, c -> page(filter(notices, n -> device(n, c.query("deviceType")) != null
                && ("ALL".equals(c.query("category")) || n.get("category").getAsString().equals(c.query("category")))
                && (!"true".equals(c.query("popup")) || device(n, c.query("deviceType")).has("popupImagePath")), true),
                "appNoticeList", Integer.parseInt(c.query("page")), Integer.parseInt(c.query("size")), 0));
        on("GET", "/named/v1/appNoticeDevice", false, c -> {
            JsonArray out = new JsonArray();
            for (JsonObject n : filter(notices, n -> device(n, c.query("deviceType")) != null, true)) {
                JsonObject d = device(n, c.query("deviceType")).deepCopy();
                if (!d.has("popupImagePath")) continue;
                d.addProperty("popupImagePath", origin() + d.get("popupImagePath").getAsString());
                out.add(d);
            }
            return json(out);
        });
        on("GET", "/named/v1/appNotice/(\\d+)", false, c -> withNotice(c, n -> json(n)));
        on("POST", "/named/v1/appNotice/(\\d+)/increaseViewCount", false, c -> withNotice(c, n -> {
            n.addProperty("viewCount", n.get("viewCount").getAsInt() + 1);
            return json(new JsonObject());
        }));
        on("GET", "/data/images/\\w+\\.png", false, c -> image(PNG, "image/png"));

        // The notification box of the logged-in user: pages from 1, newest first.
        on("GET", "/named/v1/notifications", true, c -> page(filter(alarms, a -> mine(a, c), false), "list",
                Integer.parseInt(c.query("pageNo")), Integer.parseInt(c.query("pageSize")), 1));
        on("PUT", "/named/v1/notifications/(\\d+)", true, c -> {
            JsonObject a = alarms.get(Long.parseLong(c.path.group(1)));
            if (a == null || !mine(a, c)) return error(404, "NotificationNotFoundError", "알림을 찾을 수 없습니다.");
            a.addProperty("confirm", true);
            a.addProperty("read", true);
            return json(new JsonObject());
        });
        on("DELETE", "/named/v1/notifications", true, c -> {
            alarms.values().removeIf(a -> mine(a, c));
            return json(new JsonObject());
        });

        // Boards: an image attachment (multipart, one file), served back at its URL. The answer for
        // the file named in s.lateAttachment comes a second after another upload has arrived (or 3 s).
        on("POST", "/named/v1/boards/attachments", false, c -> {
            String type = c.request.getHeader("Content-Type");
            ByteString body = c.request.getBody().readByteString(), boundary = ByteString.encodeUtf8("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
            int start = body.indexOf(ByteString.encodeUtf8("\r\n\r\n")) + 4, end = body.indexOf(boundary, start);
            if (start < 4 || end < 0 || end == start) return error(400, "EmptyFileError", "첨부할 파일이 없습니다.");
            attachments.add(body.substring(start, end).toByteArray());
            int n = attachments.size();
            if (s.lateAttachment != null && body.indexOf(ByteString.encodeUtf8("filename=\"" + s.lateAttachment + "\"")) >= 0) {
                for (long until = System.currentTimeMillis() + 3000; attachments.size() < 2 && System.currentTimeMillis() < until; ) wait(100);
                wait(1000);
            }
            JsonObject r = new JsonObject();
            r.addProperty("fileName", n + ".jpg");
            r.addProperty("fileSize", end - start);
            r.addProperty("fileContentType", "image/jpeg");
            r.addProperty("attachmentUrl", origin() + "/data/attachments/" + n + ".jpg");
            return json(r);
        });
        on("GET", "/data/attachments/(\\d+)\\.jpg", false, c -> {
            int n = Integer.parseInt(c.path.group(1));
            return n < 1 || n > attachments.size() ? error(404, "NotFoundError", "파일이 없습니다.") : image(attachments.get(n - 1), "image/jpeg");
        });

        // Posts: write (logged in), list (by author), read (counts a hit), delete (the author only).
        on("POST", "/named/v1/boards/([\\w-]+)/posts", true, c -> {
            JsonObject body = c.body(), p = new JsonObject();
            if (!body.has("title") || body.get("title").getAsString().trim().isEmpty() || !body.has("content"))
                return error(400, "BadRequestBodyError", "제목과 내용을 입력해 주세요.");
            p.addProperty("id", ++nextId);
            p.addProperty("boardId", c.path.group(1));
            p.addProperty("userId", c.account.userId);
            p.add("category", body.get("category"));
            p.add("title", body.get("title"));
            p.add("content", body.get("content"));
            p.addProperty("createdDateTime", BackendStandIn.dateTime());
            p.add("comments", new JsonArray());
            posts.put(nextId, p);
            return json(post(p));
        });
        on("GET", "/named/v1/boards/([\\w-]+)/posts", false, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : filter(posts, p -> p.get("boardId").getAsString().equals(c.path.group(1))
                    && (c.query("userId") == null || p.get("userId").getAsString().equals(c.query("userId"))), false)) list.add(post(p));
            return page(list, "postList", Integer.parseInt(c.query("pageNo")), Integer.parseInt(c.query("pageSize")), 1);
        });
        on("GET", "/named/v1/boards/([\\w-]+)/posts/(\\d+)", false, c -> withPost(c, p -> {
            p.addProperty("hitCount", p.has("hitCount") ? p.get("hitCount").getAsInt() + 1 : 1);
            JsonObject r = new JsonObject();
            r.add("post", post(p));
            r.add("commentList", comments(p));
            r.addProperty("totalComentCount", comments(p).size());
            return json(r);
        }));
        on("GET", "/named/v1/boards/([\\w-]+)/posts/(\\d+)/comments", true, c -> withPost(c, p -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : comments(p)) list.add(e.getAsJsonObject());
            return page(list, "list", Integer.parseInt(c.query("pageNo")), Integer.parseInt(c.query("pageSize")), 1);
        }));
        on("DELETE", "/named/v1/boards/([\\w-]+)/posts/(\\d+)", true, c -> withPost(c, p -> {
            if (!p.get("userId").getAsString().equals(c.account.userId))
                return error(403, "NoPermissionError", "본인이 쓴 글만 삭제할 수 있습니다.");
            posts.remove(p.get("id").getAsLong());
            return json(new JsonObject());
        }));
    }

    private interface Answer {
        MockResponse answer(JsonObject item) throws Exception;
    }

    private MockResponse withNotice(BackendStandIn.Call c, Answer a) throws Exception {
        JsonObject n = notices.get(Long.parseLong(c.path.group(1)));
        return n == null ? error(404, "AppNoticeNotFoundError", "공지사항을 찾을 수 없습니다.") : a.answer(n);
    }

    private MockResponse withPost(BackendStandIn.Call c, Answer a) throws Exception {
        JsonObject p = posts.get(Long.parseLong(c.path.group(2)));
        return p == null || !p.get("boardId").getAsString().equals(c.path.group(1))
                ? error(404, "PostNotFoundError", "게시물을 찾을 수 없습니다.") : a.answer(p);
    }

    /** Items passing the test, newest (highest id) first; notices allowed on top go before the rest. */
    private List<JsonObject> filter(Map<Long, JsonObject> items, Predicate<JsonObject> test, boolean topFirst) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items.values()) if (test.test(item)) out.add(0, item);
        if (topFirst) out.sort((a, b) -> Boolean.compare(top(b), top(a)));
        return out;
    }

    /** One page of the items; pages are counted from firstPage (0 or 1, as each API does). */
    private static MockResponse page(List<JsonObject> items, String key, int page, int size, int firstPage) {
        JsonObject r = new JsonObject();
        JsonArray list = new JsonArray();
        int first = (page - firstPage) * size;
        for (int i = Math.max(first, 0); i < Math.min(first + size, items.size()); i++) list.add(items.get(i));
        r.addProperty("pageNo", page);
        r.addProperty("pageSize", size);
        r.addProperty("totalCount", items.size());
        r.addProperty("totalPostCount", items.size());
        r.addProperty("totalPageCount", (items.size() + size - 1) / size);
        r.add(key, list);
        return json(r);
    }

    private static JsonObject device(JsonObject notice, String type) {
        for (JsonElement d : notice.getAsJsonArray("appNoticeDevice"))
            if (d.getAsJsonObject().get("type").getAsString().equals(type)) return d.getAsJsonObject();
        return null;
    }

    private static boolean top(JsonObject notice) {
        return notice.getAsJsonArray("appNoticeDevice").get(0).getAsJsonObject().get("noticeTopAllowed").getAsBoolean();
    }

    private static boolean mine(JsonObject alarm, BackendStandIn.Call c) {
        return alarm.get("userId").getAsString().equals(c.account.userId);
    }

    /** A post as the app reads it: the author as a user, and its comment count. */
    private JsonObject post(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.remove("comments");
        out.add("user", author(s.account(p.get("userId").getAsString())));
        out.addProperty("commentable", true);
        out.addProperty("commentCount", p.getAsJsonArray("comments").size());
        return out;
    }

    /** A post's comments (answers) as the app reads them, each with its writer as a user. */
    private static JsonArray comments(JsonObject post) {
        JsonArray out = new JsonArray();
        for (JsonElement e : post.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject().deepCopy(), user = new JsonObject();
            c.addProperty("postId", post.get("id").getAsLong());
            c.addProperty("depth1st", true);
            user.addProperty("nick", c.get("userNick").getAsString());
            c.add("user", user);
            out.add(c);
        }
        return out;
    }

    private static JsonObject author(BackendStandIn.Account a) {
        JsonObject u = new JsonObject();
        if (a == null) return u;
        u.addProperty("id", a.userId);
        u.addProperty("userId", a.userId);
        u.addProperty("nick", a.nick);
        u.addProperty("grade", a.grade);
        return u;
    }

    private static String origin() {
        return System.getProperty(BackendStandIn.ORIGIN_PROPERTY);
    }

    private static MockResponse image(byte[] bytes, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }
}
