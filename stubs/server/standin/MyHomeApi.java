// Part of the backend stand-in (see BackendStandIn): my items (categories, groups, use, nickname,
// today's word, profile and background images, random boxes, gifts), profile uploads, the grade
// table and the point / GP / EXP history. Items, gifts and uploads are kept here in memory; the
// catalog, the items each account starts with, the random-box prizes and grades come from
// seed.json's "myHome".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class MyHomeApi {
    private final BackendStandIn s;
    private final JsonObject seed;
    private final Map<String, JsonObject> catalog = new ConcurrentHashMap<>();
    /** Owned items: no, itemId, owner, used, leftGiftCount, createDatetime, itemSendNickName. */
    private final List<JsonObject> items = new CopyOnWriteArrayList<>();
    private final List<JsonObject> gifts = new CopyOnWriteArrayList<>();
    /** Uploaded images by their path. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicLong nextNo = new AtomicLong(1001);
    private final Random random = new Random();

    private MyHomeApi(BackendStandIn s) {
        this.s = s;
        JsonObject all = new com.google.gson.JsonParser().parse(new InputStreamReader(
                MyHomeApi.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        seed = all.getAsJsonObject("myHome");
        for (JsonElement e : seed.getAsJsonArray("catalog")) catalog.put(str(e.getAsJsonObject(), "itemId"), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> owner : seed.getAsJsonObject("owned").entrySet()) {
            for (JsonElement id : owner.getValue().getAsJsonArray()) give(owner.getKey(), id.getAsString());
        }
        for (Map.Entry<String, JsonElement> h : seed.getAsJsonObject("history").entrySet()) {
            for (JsonElement e : h.getValue().getAsJsonArray()) s.account(h.getKey()).history.add(e.getAsJsonObject());
        }
    }

    static MyHomeApi register(BackendStandIn s) {
        MyHomeApi api = new MyHomeApi(s);
        api.routes();
        return api;
    }

    private void routes() {
        s.route("GET", "/named/v1/myItems/category", true, c -> {
            JsonArray r = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("categories")) {
                JsonObject cat = e.getAsJsonObject().deepCopy();
                int count = mine(c.account, i -> str(catalogOf(i), "category").equals(str(cat, "type"))).size();
                cat.addProperty("count", count);
                if (count > 0) r.add(cat);
            }
            return json(r);
        });
        // One row per item kind of the category, with the copies held and those that may be given.
        s.route("GET", "/named/v1/myItems/group", true, c -> {
            Map<String, JsonObject> groups = new java.util.LinkedHashMap<>();
            for (JsonObject i : mine(c.account, i -> str(catalogOf(i), "category").equals(c.query("category")))) {
                JsonObject g = groups.get(str(i, "itemId"));
                if (g == null) groups.put(str(i, "itemId"), view(i));
                else {
                    g.addProperty("count", g.get("count").getAsInt() + 1);
                    g.addProperty("leftGiftCount", g.get("leftGiftCount").getAsInt() + i.get("leftGiftCount").getAsInt());
                }
            }
            JsonArray r = new JsonArray();
            groups.values().forEach(g -> r.add(g));
            return json(r);
        });
        // The copies held, by item code or by item id, up to pageSize of them.
        s.route("GET", "/named/v1/myItems", true, c -> {
            String code = c.query("itemCode"), id = c.query("itemId");
            int size = c.query("pageSize") == null ? Integer.MAX_VALUE : Integer.parseInt(c.query("pageSize"));
            JsonArray r = new JsonArray();
            for (JsonObject i : mine(c.account, i -> (code == null || code.equals(str(catalogOf(i), "itemCode")))
                    && (id == null || id.isEmpty() || id.equals(str(i, "itemId"))))) {
                if (r.size() < size) r.add(view(i));
            }
            return json(r);
        });
        s.route("GET", "/named/v1/myItems/(\\d+)", true, c -> {
            JsonObject i = owned(c);
            return i == null ? notFound() : json(view(i));
        });
        s.route("POST", "/named/v1/myItems/(\\d+)/use", true, c -> use(c, null, i -> {
            int exp = catalogOf(i).has("exp") ? catalogOf(i).get("exp").getAsInt() : 0;
            if (exp > 0) credit(c.account, "EXP", exp, str(catalogOf(i), "itemName") + " 사용", "myItems", str(i, "no"));
            JsonObject r = view(i);
            r.addProperty("expFromRandomItem", exp);
            return json(r);
        }));
        s.route("POST", "/named/v1/myItems/(\\d+)/useNick", true, c -> {
            String nick = str(c.body(), "nickname");
            if (nick.trim().isEmpty()) return error(400, "InvalidNickError", "닉네임을 입력해 주세요.");
            for (BackendStandIn.Account a : s.accounts.values()) {
                if (a != c.account && nick.equals(a.nick)) return error(400, "DuplicatedNickError", "이미 사용 중인 닉네임입니다.");
            }
            return use(c, "INIT_NICK", i -> {
                c.account.nick = nick;
                return json(view(i));
            });
        });
        s.route("POST", "/named/v1/myItems/(\\d+)/useTodayWord", true, c -> {
            String word = str(c.body(), "todayWord");
            return use(c, "TODAY_WORD", i -> {
                c.account.todayWord = word;
                return json(view(i));
            });
        });
        s.route("POST", "/named/v1/myItems/(\\d+)/use(Profile|Background)", true, c -> {
            boolean profile = c.path.group(2).equals("Profile");
            String url = str(c.body(), "url");
            if (!uploads.containsKey(url)) return error(400, "InvalidImageError", "올린 이미지가 없습니다.");
            return use(c, profile ? "INIT_PROFILE" : "INIT_BACKGROUND", i -> {
                if (profile) c.account.profileImagePath = url;
                else c.account.backgroundImagePath = url;
                return json(s.gson.toJson(url));
            });
        });
        s.route("POST", "/named/v1/myItems/(\\d+)/openRandomBoxItem", true, c -> use(c, "RAND_ITEM_BOX", i -> {
            JsonArray prizes = seed.getAsJsonArray("prizes");
            JsonObject prize = prizes.get(random.nextInt(prizes.size())).getAsJsonObject();
            String type = str(prize, "type");
            int value = prize.get("value").getAsInt();
            String name = String.format("%,d %s", value, type.equals("POINT") ? "포인트" : type.equals("GP") ? "GP" : "경험치");
            credit(c.account, type, value, "랜덤박스 " + name, "randomBox", str(prize, "alphaIndex"));
            JsonObject r = prize.deepCopy();
            r.addProperty("itemId", i.get("no").getAsLong());
            r.addProperty("itemName", name);
            return json(r);
        }));
        s.route("POST", "/named/v1/myItems/(\\d+)/gift", true, c -> {
            JsonObject body = c.body();
            BackendStandIn.Account to = s.byNick(str(body, "receiverNick"));
            if (to == null) return error(404, "NotFoundUserError", "존재하지 않는 사용자입니다.");
            if (to == c.account) return error(400, "SelfGiftError", "자신에게는 선물할 수 없습니다.");
            JsonObject i = owned(c);
            if (i == null) return notFound();
            if (i.get("used").getAsBoolean()) return error(400, "AlreadyUsedItemError", "이미 사용한 아이템입니다.");
            if (i.get("leftGiftCount").getAsInt() <= 0) return error(400, "NotGiftableItemError", "선물할 수 없는 아이템입니다.");
            i.addProperty("owner", to.userId);
            i.addProperty("leftGiftCount", 0);
            i.addProperty("itemSendNickName", c.account.nick);
            JsonObject g = new JsonObject();
            g.addProperty("createDatetime", BackendStandIn.dateTime());
            g.addProperty("itemName", str(catalogOf(i), "itemName"));
            g.addProperty("itemGiftNickName", to.nick);
            g.addProperty("itemSendNickName", c.account.nick);
            g.addProperty("giftMessage", str(body, "giftMessage"));
            g.addProperty("from", c.account.userId);
            g.addProperty("to", to.userId);
            gifts.add(0, g);
            return json(new JsonObject());
        });
        // Items in use with an expiry (the chat colours): the catalog sells none, so none is in use.
        s.route("GET", "/named/v1/users/itemUsage", true, c -> {
            JsonObject r = new JsonObject();
            r.addProperty("userId", c.account.userId);
            return json(r);
        });
        s.route("GET", "/named/v1/users/items", true, c -> {
            String side = "send".equals(c.query("type")) ? "from" : "to";
            List<JsonElement> list = new ArrayList<>();
            for (JsonObject g : gifts) if (c.account.userId.equals(str(g, side))) list.add(g);
            return json(page(list, c, "list"));
        });
        s.route("POST", "/named/v1/users/upload(Profile|Background)", true, c -> {
            Buffer body = c.request.getBody();
            String type = c.request.getHeader("Content-Type");
            byte[] bytes = body.readByteArray();
            String text = new String(bytes, StandardCharsets.ISO_8859_1), boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4, end = text.indexOf("\r\n" + boundary, start);
            if (start < 4 || end < 0 || end == start) return error(400, "EmptyFileError", "이미지 파일이 없습니다.");
            String path = "/data/" + c.path.group(1).toLowerCase() + "/" + c.account.userId + "/" + nextNo.getAndIncrement() + ".jpg";
            uploads.put(path, java.util.Arrays.copyOfRange(bytes, start, end));
            JsonObject r = new JsonObject();
            r.addProperty("fileName", path.substring(path.lastIndexOf('/') + 1));
            r.addProperty("fileSize", end - start);
            r.addProperty("fileContentType", "image/jpeg");
            r.addProperty("attachmentUrl", path);
            return json(r);
        });
        // The uploaded images, as the image host's resize service serves them.
        s.route("GET", "/thumbnail/normal/resize/[^/]+/(.+)", false, c -> {
            byte[] image = uploads.get("/data/" + c.path.group(1));
            return image == null ? notFound() : new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(image));
        });
        s.route("DELETE", "/named/v1/users/todayWord", true, c -> {
            c.account.todayWord = "";
            return json(new JsonObject());
        });
        s.route("DELETE", "/named/v1/users/(profile|background)", true, c -> {
            if (c.path.group(1).equals("profile")) c.account.profileImagePath = null;
            else c.account.backgroundImagePath = null;
            return json(new JsonObject());
        });
        s.route("GET", "/named/v1/info/grades", false, c -> json(seed.getAsJsonArray("grades")));
        // Point, GP and EXP history: one kind of the account's history each, newest first.
        s.route("GET", "/named/v1/users/(points|GPs|exps)", true, c -> {
            String kind = c.path.group(1).equals("points") ? "POINT" : c.path.group(1).equals("GPs") ? "GP" : "EXP";
            List<JsonElement> list = new ArrayList<>();
            long today = 0;
            for (JsonObject h : c.account.history) {
                if (!kind.equals(str(h, "type"))) continue;
                int amount = h.get("amount").getAsInt();
                if (str(h, "createDateTime").startsWith(java.time.LocalDate.now().toString())) today += amount;
                JsonObject row = h.deepCopy();
                row.addProperty(kind.equals("POINT") ? "lastDateTime" : "createDateTime", str(h, "createDateTime"));
                row.addProperty("count", 1);
                row.addProperty(kind.equals("POINT") ? "getPoint" : "getGP", Math.max(amount, 0));
                row.addProperty(kind.equals("POINT") ? "usePoint" : "useGP", Math.min(amount, 0));
                row.addProperty("exp", amount);
                row.addProperty("relatedAction", str(h, "relatedAction"));
                list.add(row);
            }
            JsonObject r = new JsonObject();
            r.add("page", page(list, c, "list"));
            r.addProperty(kind.equals("POINT") ? "todayPoint" : kind.equals("GP") ? "todayGp" : "requireExp",
                    kind.equals("EXP") ? requireExp(c.account) : today);
            return json(r);
        });
    }

    interface ItemAction {
        MockResponse apply(JsonObject item) throws Exception;
    }

    /** Uses one held copy (of the given code, when one is given) and marks it used after the action. */
    private MockResponse use(BackendStandIn.Call c, String code, ItemAction action) throws Exception {
        JsonObject i = owned(c);
        if (i == null) return notFound();
        if (i.get("used").getAsBoolean()) return error(400, "AlreadyUsedItemError", "이미 사용한 아이템입니다.");
        if (code != null && !code.equals(str(catalogOf(i), "itemCode")))
            return error(400, "InvalidItemError", "이 기능에 쓸 수 없는 아이템입니다.");
        MockResponse r = action.apply(i);
        i.addProperty("used", true);
        return r;
    }

    /** A bought copy: it may be given once. */
    private void give(String owner, String itemId) {
        JsonObject i = new JsonObject();
        i.addProperty("no", nextNo.getAndIncrement());
        i.addProperty("itemId", itemId);
        i.addProperty("owner", owner);
        i.addProperty("used", false);
        i.addProperty("leftGiftCount", 1);
        i.addProperty("createDatetime", BackendStandIn.dateTime());
        items.add(i);
    }

    private void credit(BackendStandIn.Account a, String type, int value, String content, String table, String id) {
        if (type.equals("POINT")) a.point += value;
        else if (type.equals("GP")) a.gp += value;
        else a.exp += value;
        JsonObject h = new JsonObject();
        h.addProperty("type", type);
        h.addProperty("content", content);
        h.addProperty("amount", value);
        h.addProperty("createDateTime", BackendStandIn.dateTime());
        h.addProperty("relatedTable", table);
        h.addProperty("relatedId", id);
        a.history.add(0, h);
    }

    private long requireExp(BackendStandIn.Account a) {
        for (JsonElement g : seed.getAsJsonArray("grades")) {
            long need = g.getAsJsonObject().get("requiredExp").getAsLong() - a.exp;
            if (need > 0) return need;
        }
        return 0;
    }

    /** The unused copies the caller holds that match. */
    List<JsonObject> mine(BackendStandIn.Account a, Predicate<JsonObject> match) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject i : items) {
            if (a.userId.equals(str(i, "owner")) && !i.get("used").getAsBoolean() && match.test(i)) r.add(i);
        }
        return r;
    }

    /** The copy of the path's number, if the caller holds it (used or not). */
    private JsonObject owned(BackendStandIn.Call c) {
        for (JsonObject i : items) {
            if (str(i, "no").equals(c.path.group(1)) && c.account.userId.equals(str(i, "owner"))) return i;
        }
        return null;
    }

    /** A held copy as the app's MessageItem reads it. */
    private JsonObject view(JsonObject i) {
        JsonObject v = catalogOf(i).deepCopy();
        for (String k : new String[]{"no", "leftGiftCount", "createDatetime", "itemSendNickName"}) v.add(k, i.get(k));
        v.addProperty("count", 1);
        v.addProperty("itemUseYn", i.get("used").getAsBoolean() ? "Y" : "N");
        return v;
    }

    private JsonObject catalogOf(JsonObject item) {
        return catalog.get(str(item, "itemId"));
    }

    /** A page of the list (pageNo from 1) in the form PointPage, GpPage and ItemGiftResponse share. */
    private static JsonObject page(List<JsonElement> all, BackendStandIn.Call c, String key) {
        int no = Math.max(1, c.query("pageNo") == null ? 1 : Integer.parseInt(c.query("pageNo")));
        int size = c.query("pageSize") == null ? 30 : Math.max(1, Integer.parseInt(c.query("pageSize")));
        JsonArray list = new JsonArray();
        for (int k = (no - 1) * size; k < Math.min(all.size(), no * size); k++) list.add(all.get(k));
        JsonObject p = new JsonObject();
        p.addProperty("pageNo", no);
        p.addProperty("pageSize", size);
        p.addProperty("totalCount", all.size());
        p.addProperty("totalPageCount", (all.size() + size - 1) / size);
        p.add(key, list);
        return p;
    }

    private static MockResponse notFound() {
        return error(404, "NotFoundItemError", "아이템을 찾을 수 없습니다.");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
