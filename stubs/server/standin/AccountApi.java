// Part of the backend stand-in (see BackendStandIn): logging in (reCAPTCHA after three wrong
// passwords, Naver), signing up with an e-mail code, finding the e-mail and resetting or changing
// passwords, identity checks (phone / i-PIN DI), the logged-in user, the server clock and the push
// device records.
package standin;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class AccountApi {
    private AccountApi() {
    }

    static void register(BackendStandIn s) {
        s.route("POST", "/named/v1/users/login", false, c -> {
            JsonObject body = c.body();
            BackendStandIn.Account a = byEmail(s, str(body, "email"));
            // After three wrong passwords in a row the account asks for a reCAPTCHA answer.
            if (a != null && a.failedLogins >= 3 && str(body, "reCaptchaResponseToken").isEmpty())
                return error(400, "RequiredReCaptchaResponseTokenError", "자동 입력 방지 확인이 필요합니다.");
            if (a == null || !a.password.equals(str(body, "password"))) {
                if (a != null) a.failedLogins++;
                return error(400, "MismatchedEmailOrPasswordError", "이메일 또는 비밀번호가 일치하지 않습니다.");
            }
            a.failedLogins = 0;
            return json(loginResponse(s, a));
        });
        // Naver's access token stands for one Naver user: the first login with it signs them up.
        s.route("POST", "/named/v1/users/loginOrSignUpBySns", false, c -> {
            JsonObject body = c.body();
            if (!"NAVER".equals(str(body, "oauthType")))
                return error(400, "SnsTypeParameterMissingError", "지원하지 않는 로그인 방식입니다.");
            String token = str(body, "token");
            BackendStandIn.Account a = null;
            for (BackendStandIn.Account each : s.accounts.values()) if (token.equals(each.snsToken)) a = each;
            if (a == null) a = newAccount(s, null, null, "네이버" + (s.accounts.size() + 1));
            a.snsToken = token;
            return json(loginResponse(s, a));
        });
        // The e-mail code: made here and kept where the run reads it, as a user reads the mail.
        s.route("POST", "/named/v1/users/sendAuthNo", false, c -> {
            JsonObject body = c.body();
            String email = str(body, "email").toLowerCase();
            if (body.has("checkExists") && body.get("checkExists").getAsBoolean() && byEmail(s, email) != null)
                return error(400, "DuplicatedEmailError", "이미 가입된 이메일입니다.");
            s.authNos.put(email, String.format("%06d", new java.util.Random().nextInt(1000000)));
            return json(new JsonObject());
        });
        s.route("POST", "/named/v1/users/verifyAuthNo", false, c -> {
            JsonObject body = c.body();
            String email = str(body, "email").toLowerCase();
            if (!authNoMatches(s, email, str(body, "authNo")))
                return error(400, "MismatchedAuthNoError", "인증번호가 일치하지 않습니다.");
            s.verifiedEmails.add(email);
            return json(new JsonObject());
        });
        s.route("POST", "/named/v1/users", false, c -> {
            JsonObject body = c.body();
            String email = str(body, "email").toLowerCase();
            if (byEmail(s, email) != null) return error(400, "DuplicatedEmailError", "이미 가입된 이메일입니다.");
            if (!s.verifiedEmails.remove(email)) return error(400, "NotCertifiedEmailError", "이메일 인증을 완료해 주세요.");
            BackendStandIn.Account a = newAccount(s, email, str(body, "password"), email.substring(0, email.indexOf('@')));
            return json(loginResponse(s, a));
        });
        s.route("GET", "/named/v1/users/findEmail", false, c -> {
            BackendStandIn.Account a = certified(s, c.query("certifyType"), c.query("encodeData"));
            if (a == null || a.email == null) return error(404, "UserNotFoundError", "인증한 정보로 가입한 계정이 없습니다.");
            JsonObject u = new JsonObject();
            u.addProperty("email", a.email);
            u.addProperty("nick", a.nick);
            return json(u);
        });
        s.route("PUT", "/named/v1/users/resetPasswordByEmail", false, c -> {
            JsonObject body = c.body();
            BackendStandIn.Account a = byEmail(s, str(body, "email"));
            if (a == null || !authNoMatches(s, a.email, str(body, "authNo")))
                return error(400, "MismatchedAuthNoError", "인증번호가 일치하지 않습니다.");
            return setPassword(s, a, body, "password");
        });
        s.route("PUT", "/named/v1/users/resetPasswordByCertification", false, c -> {
            JsonObject body = c.body();
            BackendStandIn.Account a = byEmail(s, str(body, "email"));
            if (a == null || a != certified(s, str(body, "certifyType"), str(body, "encodeData")))
                return error(400, "MismatchedCertificationError", "본인인증 정보가 계정과 일치하지 않습니다.");
            return setPassword(s, a, body, "password");
        });
        s.route("PUT", "/named/v1/users/changePassword", true, c -> {
            JsonObject body = c.body();
            if (!c.account.password.equals(str(body, "nowPassword")))
                return error(400, "MismatchedPasswordError", "현재 비밀번호가 일치하지 않습니다.");
            return setPassword(s, c.account, body, "password");
        });
        // The identity pages hand the app the person's DI; an account takes it as its own.
        s.route("POST", "/named/v1/users/certifyBy(Phone|Ipin)", true, c -> {
            String di = str(c.body(), "encodeData");
            for (BackendStandIn.Account each : s.accounts.values())
                if (each != c.account && di.equals(each.di))
                    return error(400, "AlreadyCertifiedUserError", "다른 계정에서 이미 인증한 정보입니다.");
            c.account.di = di;
            if (c.path.group(1).equals("Phone")) c.account.certifiedPhone = true;
            else c.account.certifiedIpin = true;
            return json(s.user(c.account));
        });
        s.route("PUT", "/named/v1/users/resetSecondPassword", true, c -> {
            JsonObject body = c.body();
            BackendStandIn.Account a = c.account;
            boolean proven = "Email".equals(str(body, "certifyType")) ? authNoMatches(s, a.email, str(body, "authNo"))
                    : a == certified(s, str(body, "certifyType"), str(body, "encodeData"));
            if (!proven) return error(400, "MismatchedCertificationError", "본인인증 정보가 계정과 일치하지 않습니다.");
            return setPassword(s, a, body, "secondPassword");
        });
        s.route("GET", "/named/v1/users/loginStatus", true, c -> json(s.loginStatus(c.account)));
        s.route("GET", "/named/v1/users/loggedIn", true, c -> json(s.user(c.account)));
        s.route("GET", "/named/v1/info/systemTime", false, c -> {
            JsonObject t = new JsonObject();
            t.addProperty("unixTime", String.valueOf(s.now()));
            return json(t);
        });

        // A device's record (no login) is keyed by its Firebase token ("token"), and the record joining
        // a registered device to the logged-in user by "deviceToken".
        s.route("POST", "/named/v1/pushes/device", false, c -> {
            JsonObject body = c.body();
            if (s.devices.containsKey(token(body, null))) return error(400, "RegisteredDeviceError", "이미 등록된 기기입니다.");
            return json(device(s, body, null));
        });
        s.route("PUT", "/named/v1/pushes/device/([^/]+)", false, c -> {
            if (!s.devices.containsKey(c.path.group(1))) return error(404, "DeviceNotFoundError", "등록되지 않은 기기입니다.");
            s.devices.remove(c.path.group(1));
            return json(device(s, c.body(), null));
        });
        s.route("POST", "/named/v1/pushes/user/devices", true, c -> {
            JsonObject body = c.body();
            if (!s.devices.containsKey(token(body, c.account)))
                return error(404, "DeviceNotFoundError", "등록되지 않은 기기입니다.");
            if (c.account.devices.containsKey(token(body, c.account)))
                return error(400, "RegisteredDeviceError", "이미 등록된 기기입니다.");
            return json(device(s, body, c.account));
        });
        s.route("PUT", "/named/v1/pushes/user/devices", true, c -> json(device(s, c.body(), c.account)));
        s.route("DELETE", "/named/v1/pushes/user/devices/([^/]+)", false, c -> {
            for (BackendStandIn.Account a : s.accounts.values()) a.devices.remove(c.path.group(1));
            return json(new JsonObject());
        });
    }

    private static String str(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static BackendStandIn.Account byEmail(BackendStandIn s, String email) {
        for (BackendStandIn.Account each : s.accounts.values())
            if (each.email != null && each.email.equalsIgnoreCase(email)) return each;
        return null;
    }

    /** The account whose owner proved this DI by the given way (Phone or Ipin), or null. */
    private static BackendStandIn.Account certified(BackendStandIn s, String type, String di) {
        for (BackendStandIn.Account each : s.accounts.values())
            if (di != null && di.equals(each.di) && ("Phone".equals(type) ? each.certifiedPhone : "Ipin".equals(type) && each.certifiedIpin))
                return each;
        return null;
    }

    private static boolean authNoMatches(BackendStandIn s, String email, String authNo) {
        return email != null && !authNo.isEmpty() && authNo.equals(s.authNos.get(email.toLowerCase()));
    }

    private static BackendStandIn.Account newAccount(BackendStandIn s, String email, String password, String nick) {
        BackendStandIn.Account a = new BackendStandIn.Account();
        a.userId = "u" + (1001 + s.accounts.size());
        a.email = email;
        a.password = password;
        a.nick = nick;
        s.accounts.put(a.userId, a);
        return a;
    }

    /** Sets the login or the second password from "password" and "passwordRetyped". */
    private static MockResponse setPassword(BackendStandIn s, BackendStandIn.Account a, JsonObject body, String which) {
        String password = str(body, "password");
        if (password.isEmpty() || !password.equals(str(body, "passwordRetyped")))
            return error(400, "MismatchedPasswordRetypedError", "새 비밀번호가 일치하지 않습니다.");
        if (which.equals("password")) {
            a.password = password;
            a.passwordChangedDate = java.time.LocalDate.now().toString();
        } else {
            a.secondPassword = password;
            a.secondPasswordChangeDateTime = BackendStandIn.dateTime();
        }
        s.authNos.remove(a.email == null ? "" : a.email.toLowerCase());
        return json(new JsonObject());
    }

    private static JsonObject loginResponse(BackendStandIn s, BackendStandIn.Account a) {
        JsonObject r = new JsonObject();
        r.addProperty("userAccessToken", s.issueToken(a, null));
        r.add("loginStatus", s.loginStatus(a));
        r.add("loginUser", s.user(a));
        r.addProperty("chatWordfilter", s.chatWordFilter);
        return r;
    }

    private static String token(JsonObject request, BackendStandIn.Account owner) {
        return request.get(owner == null ? "token" : "deviceToken").getAsString();
    }

    private static JsonObject device(BackendStandIn s, JsonObject request, BackendStandIn.Account owner) {
        JsonObject d = new JsonObject();
        d.addProperty("deviceToken", token(request, owner));
        for (String flag : new String[]{"notify", "noticeNotify", "postNotify", "memoNotify", "randomMemoNotify", "nightNotify"})
            d.addProperty(flag, request.has(flag) && request.get(flag).getAsBoolean());
        d.addProperty("latest", true);
        d.addProperty("createDatetime", BackendStandIn.dateTime());
        if (owner != null) {
            d.addProperty("userId", owner.userId);
            owner.devices.put(token(request, owner), d);
        } else {
            s.devices.put(token(request, null), d);
        }
        return d;
    }
}
