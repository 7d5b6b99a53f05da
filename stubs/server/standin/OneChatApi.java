// Part of the backend stand-in (see BackendStandIn): what the one-to-one ("date") chat asks over
// REST, a member's public profile (the invitation dialog shows the inviter's). The date frames
// themselves are served by ChatSocketStandIn (dateFrame).
package standin;

import com.google.gson.JsonObject;

import static standin.BackendStandIn.error;
import static standin.BackendStandIn.json;

final class OneChatApi {
    private OneChatApi() {
    }

    static void register(BackendStandIn s) {
        s.route("GET", "/named/v1/users/(u\\d+)", false, c -> {
            BackendStandIn.Account a = s.account(c.path.group(1));
            if (a == null) return error(404, "NotFoundUserError", "존재하지 않는 회원입니다.");
            JsonObject u = new JsonObject();
            u.addProperty("id", a.userId);
            u.addProperty("userId", a.userId);
            u.addProperty("nick", a.nick);
            u.addProperty("todayWord", a.todayWord);
            u.addProperty("grade", a.grade);
            u.addProperty("sex", a.sex);
            u.addProperty("male", "M".equals(a.sex));
            u.addProperty("female", "F".equals(a.sex));
            u.addProperty("exists", true);
            return json(u);
        });
    }
}
