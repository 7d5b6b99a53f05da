// Part of the backend stand-in (see BackendStandIn): logging in, the logged-in user, the server
// clock and the push device records.
package standin;

import com.google.gson.JsonObject;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class AccountApi {
    private AccountApi() {
    }

    static void register(BackendStandIn s) {
        s.route("POST", "/named/v1/users/login", false, c -> {
            JsonObject body = c.body();
            String email = body.has("email") && !body.get("email").isJsonNull() ? body.get("email").getAsString() : "";
            String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : "";
            BackendStandIn.Account a = null;
            for (BackendStandIn.Account each : s.accounts.values()) {
                if (each.email.equalsIgnoreCase(email)) a = each;
            }
            if (a == null || !a.password.equals(password))
                return error(400, "MismatchedEmailOrPasswordError", "이메일 또는 비밀번호가 일치하지 않습니다.");
            JsonObject r = new JsonObject();
            r.addProperty("userAccessToken", s.issueToken(a, null));
            r.add("loginUser", s.user(a));
            r.add("loginStatus", s.loginStatus(a));
            r.addProperty("chatWordfilter", s.chatWordFilter);
            return json(r);
        });
        s.route("GET", "/named/v1/users/loginStatus", true, c -> json(s.loginStatus(c.account)));
        s.route("GET", "/named/v1/users/loggedIn", true, c -> json(s.user(c.account)));
        s.route("GET", "/named/v1/info/systemTime", false, c -> {
            JsonObject t = new JsonObject();
            t.addProperty("unixTime", String.valueOf(s.now()));
            return json(t);
        });

        // A device's record (no login), and the record joining the device to the logged-in user.
        s.route("POST", "/named/v1/pushes/device", false, c -> json(device(s, c.body(), null)));
        s.route("PUT", "/named/v1/pushes/device/([^/]+)", false, c -> {
            if (!s.devices.containsKey(c.path.group(1))) return error(404, "DeviceNotFoundError", "등록되지 않은 기기입니다.");
            s.devices.remove(c.path.group(1));
            return json(device(s, c.body(), null));
        });
        s.route("POST", "/named/v1/pushes/user/devices", true, c -> {
            JsonObject body = c.body();
            if (c.account.devices.containsKey(token(body)))
                return error(400, "RegisteredDeviceError", "이미 등록된 기기입니다.");
            return json(device(s, body, c.account));
        });
        s.route("PUT", "/named/v1/pushes/user/devices", true, c -> json(device(s, c.body(), c.account)));
        s.route("DELETE", "/named/v1/pushes/user/devices/([^/]+)", false, c -> {
            for (BackendStandIn.Account a : s.accounts.values()) a.devices.remove(c.path.group(1));
            return json(new JsonObject());
        });
    }

    private static String token(JsonObject request) {
        return request.get("deviceToken").getAsString();
    }

    private static JsonObject device(BackendStandIn s, JsonObject request, BackendStandIn.Account owner) {
        JsonObject d = new JsonObject();
        d.addProperty("deviceToken", token(request));
        d.addProperty("notify", request.has("notify") && request.get("notify").getAsBoolean());
        d.addProperty("latest", true);
        d.addProperty("createDatetime", java.time.LocalDateTime.now().toString());
        if (owner != null) {
            d.addProperty("userId", owner.userId);
            owner.devices.put(token(request), d);
        } else {
            s.devices.put(token(request), d);
        }
        return d;
    }
}
