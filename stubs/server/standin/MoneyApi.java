// Part of the backend stand-in (see BackendStandIn): MyMoney (cash) charge and use history, medal
// payment/profit/exchange history, and the medal exchange request (multipart ID-card and bankbook
// copies). Each account's records live in Account.money by kind, newest first.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class MoneyApi {
    private static final Pattern PART = Pattern.compile("name=\"(\\w+)\"; filename=\"([^\"]*)\"");

    private MoneyApi() {
    }

    static void register(BackendStandIn s, JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            for (Map.Entry<String, JsonElement> kind : e.getValue().getAsJsonObject().entrySet()) {
                for (JsonElement r : kind.getValue().getAsJsonArray()) records(s.account(e.getKey()), kind.getKey()).add(r.getAsJsonObject());
            }
        }
        page(s, "/named/v1/cash/charges", "cashCharges");
        page(s, "/named/v1/cash/uses", "cashUses");
        page(s, "/named/v1/medal/payments", "medalPayments");
        page(s, "/named/v1/medal/profits", "medalProfits");
        page(s, "/named/v1/medal/exchanges", "medalExchanges");

        s.route("POST", "/named/v1/medal/exchange", true, c -> {
            BackendStandIn.Account a = c.account;
            JsonObject r = new JsonObject();
            Matcher m = PART.matcher(new String(c.request.getBody().readByteArray(), StandardCharsets.ISO_8859_1));
            while (m.find()) r.addProperty(m.group(1), m.group(2));
            if (!r.has("idImage") || !r.has("bankImage"))
                return error(400, "RequiredFileError", "신분증 사본과 통장 사본을 첨부해 주세요.");
            long amount = Long.parseLong(c.query("amount")), price = Long.parseLong(c.query("price"));
            if (amount <= 0 || amount > totals(a)[1] - totals(a)[2])
                return error(400, "NotEnoughMedalError", "환전 가능한 메달이 부족합니다.");
            // Income tax 3% and local tax 0.3%, each cut to tens.
            long tax = price * 3 / 1000 * 10 + price * 3 / 10000 * 10;
            r.addProperty("id", records(a, "medalExchanges").size() + 1);
            r.addProperty("amount", amount);
            r.addProperty("price", price);
            r.addProperty("receiptPrice", price - tax);
            r.addProperty("name", c.query("name"));
            r.addProperty("bankName", c.query("bankName"));
            r.addProperty("bankAccount", c.query("bankAccount"));
            r.addProperty("status", "ready");
            r.addProperty("createDateTime", BackendStandIn.dateTime());
            records(a, "medalExchanges").add(0, r);
            return json(r);
        });
    }

    static List<JsonObject> records(BackendStandIn.Account a, String kind) {
        return a.money.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    /** Medals paid, earned and exchanged: the sums of the account's records. */
    static long[] totals(BackendStandIn.Account a) {
        long[] t = new long[3];
        String[] kinds = {"medalPayments", "medalProfits", "medalExchanges"};
        for (int i = 0; i < 3; i++) for (JsonObject r : records(a, kinds[i])) t[i] += r.get("amount").getAsLong();
        return t;
    }

    private static void page(BackendStandIn s, String path, String kind) {
        s.route("GET", path, true, c -> {
            List<JsonObject> all = records(c.account, kind);
            int page = Integer.parseInt(c.query("page")), size = Integer.parseInt(c.query("size"));
            JsonArray list = new JsonArray();
            for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) list.add(all.get(i));
            JsonObject r = new JsonObject();
            r.addProperty("pageNo", page);
            r.addProperty("pageSize", size);
            r.addProperty("totalCount", all.size());
            r.addProperty("totalPageCount", (all.size() + size - 1) / size);
            r.add("list", list);
            return json(r);
        });
    }
}
