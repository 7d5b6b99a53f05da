/*
 * Static builders turn arguments into the JSON text frames the chat socket sends. Most frames are
 * a map holding a header and a body. The header has version 1.0, direction server and a type of
 * LOGIN, LOBBY, ROOM or DATE; the body has a cmd field naming the action. buildEndDate is the one
 * flat frame, with just a top-level cmd. Several builders read the whisper and one-to-one settings
 * from AppSettings at call time, so each frame shows the settings current when it is built. Gson
 * writes HashMap entries in iteration order, so the server must not depend on field order.
 */
package com.norvodor.app.manager.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvodor.app.manager.prefs.AppSettings;
import com.norvodor.app.util.FormatUtil;

import java.util.HashMap;

public class SocketMessageBuilder {

    /**
     * Shared serializer for most frames; a few builders create their own through GsonBuilder instead, so
     * changes to serializer settings must cover both paths.
     */
    private static final Gson gson = new Gson();

    /**
     * LOGIN frame in ROOM mode. The parameter siteId goes into session_id and mode into room_uid,
     * while site_id is fixed to localhost, so callers must match arguments by position. Model,
     * uuid, age, area and description are sent empty.
     */
    public static String buildRoomLogin(String siteId, String key, String level, String mode, String username, String faceIcon, String gender, String allowWhisper, String allowDate, String allowInvite, String userStatus, String profileImg, String recmdWord, String userid) {
        HashMap<String, Object> message = new HashMap<>();
        HashMap<String, Object> header = new HashMap<>();
        HashMap<String, Object> body = new HashMap<>();

        message.put("header", header);
        message.put("body", body);

        header.put("version", "1.0");
        header.put("type", "LOGIN");
        header.put("direction", "server");

        body.put("site_id", "localhost");
        body.put("connect_mode", "normal");
        body.put("mode", "ROOM");
        body.put("session_id", siteId);
        body.put("key", key);
        body.put("version", "0.82.7");
        body.put("model", "");
        body.put("level", level);
        body.put("room_uid", mode);
        body.put("username", username);
        body.put("face_icon", faceIcon);
        body.put("gender", gender);
        body.put("allow_whisper", allowWhisper);
        body.put("allow_date", allowDate);
        body.put("allow_invite", allowInvite);
        body.put("uuid", "");
        body.put("age", "");
        body.put("area", "");
        body.put("description", "");
        body.put("browser_type", "ANDROID_APP");
        body.put("user_status", userStatus);
        body.put("cmd", "LOGIN_ROOM_USER");
        body.put("profile_img", profileImg);
        body.put("today_word", recmdWord);
        body.put("userid", userid);

        return gson.toJson(message);
    }

    /**
     * LOGIN frame in DATE mode. Here siteId becomes userid and sessionId becomes session_id; both
     * site ids are fixed to localhost and date_mode to ACT_DATE.
     */
    public static String buildDateLogin(String siteId, String sessionId, String username, String faceIcon, String level, String key, String targetUserId) {
        HashMap<String, Object> message = new HashMap<>();
        HashMap<String, Object> header = new HashMap<>();
        HashMap<String, Object> body = new HashMap<>();

        message.put("header", header);
        message.put("body", body);

        header.put("version", "1.0");
        header.put("type", "LOGIN");
        header.put("direction", "server");

        body.put("site_id", "localhost");
        body.put("connect_mode", "normal");
        body.put("mode", "DATE");
        body.put("session_id", sessionId);
        body.put("key", key);
        body.put("version", "0.82.7");
        body.put("model", "");
        body.put("level", level);
        body.put("username", username);
        body.put("face_icon", faceIcon);
        body.put("uuid", "");
        body.put("age", "");
        body.put("area", "");
        body.put("browser_type", "ANDROID_APP");
        body.put("target_site_id", "localhost");
        body.put("target_userid", targetUserId);
        body.put("date_mode", "ACT_DATE");
        body.put("cmd", "LOGIN_DATE_USER");
        body.put("userid", siteId);

        return gson.toJson(message);
    }

    /**
     * roomMode picks site_id: 1 game, 3 racing, 2 esports, 4 fireworks, any other value
     * room_localhost. A blank siteId becomes GUEST_ plus a random token, so each guest login gets
     * a fresh id. Example: (3, "", "") gives site_id racing, an empty session_id and a GUEST_
     * userid.
     */
    public static String buildUserLogin(int roomMode, String siteId, String sessionId) {
        HashMap<String, Object> message = new HashMap<>();
        HashMap<String, Object> header = new HashMap<>();
        HashMap<String, Object> body = new HashMap<>();

        message.put("header", header);
        message.put("body", body);

        header.put("version", "1.0");
        header.put("type", "LOGIN");
        header.put("direction", "server");

        body.put("session_id", sessionId);
        body.put("connect_mode", "normal");
        body.put("browser_type", "ANDROID_APP");

        body.put("cmd", "LOGIN_USER");


        if (roomMode == 1) {
            body.put("site_id", "game");
        }else if(roomMode == 3){
            body.put("site_id", "racing");
        }else  if (roomMode == 2) {
            body.put("site_id", "esports");
        } else if ( roomMode == 4) {
            body.put("site_id", "fireworks");
        }  else {
            body.put("cmd", "LOGIN_USER");
            body.put("site_id", "room_localhost");
        }

        if (FormatUtil.isBlank(siteId)) {
            body.put("userid", "GUEST_" + FormatUtil.randomToken());
        } else {
            body.put("userid", siteId);
        }

        return gson.toJson(message);
    }

    /**
     * Face icon and status are fixed and allow_invite is always Y; allow_whisper and allow_date
     * come from settings.
     */
    public static String buildJoinLobby() {
        HashMap<String, Object> message = new HashMap<>();
        HashMap<String, Object> header = new HashMap<>();
        HashMap<String, Object> body = new HashMap<>();

        message.put("header", header);
        message.put("body", body);

        header.put("version", "1.0");
        header.put("type", "LOBBY");
        header.put("direction", "server");

        body.put("cmd", "JOIN_LOBBY");
        body.put("face_icon", "1.gif");
        body.put("user_status", "normal");
        body.put("allow_whisper", AppSettings.getChatSettingWhisper());
        body.put("allow_invite", "Y");
        body.put("allow_date", AppSettings.getChatSettingOne());
        body.put("user_agent", "ANDROID_APP");

        // Serialized through a separately built GsonBuilder rather than the shared instance, like the
        // other builders that read AppSettings values.
        return new GsonBuilder().create().toJson(message);
    }

    /**
     * Lobby chat line: siteId becomes userid, the text goes in msg, and style is fixed to lv3.
     */
    public static String buildLobbyMessage(String siteId, String message) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("direction", "server");
        h.put("type", "LOBBY");

        b.put("cmd", "MSG");
        b.put("face_icon", "1.gif");
        b.put("msg", message);
        b.put("userid", siteId);
        b.put("style", "lv3");

        return gson.toJson(v);
    }

    /**
     * tSiteId goes to userid, siteId to username and kind to target_userid. buildDateMessage
     * places them the same way under a DATE header.
     */
    public static String buildRoomMessage(String tSiteId, String msg, String kind, String faceIcon, String siteId){
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("direction", "server");
        h.put("type", "ROOM");

        b.put("cmd", "MSG");
        b.put("face_icon", faceIcon);
        b.put("msg", msg);
        b.put("userid", tSiteId);
        b.put("username", siteId);
        b.put("target_userid", kind);
        b.put("style", "lv3");

        return gson.toJson(v);
    }

    public static String buildDateMessage(String tSiteId, String msg, String kind, String faceIcon, String siteId) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("direction", "server");
        h.put("type", "DATE");

        b.put("cmd", "MSG");
        b.put("face_icon", faceIcon);
        b.put("msg", msg);
        b.put("userid", tSiteId);
        b.put("username", siteId);
        b.put("target_userid", kind);
        b.put("style", "lv3");

        return gson.toJson(v);
    }

    /**
     * recmdWord is sent as user_status and chatPossible as allow_invite; the whisper and
     * one-to-one flags are read from settings at call time.
     */
    public static String buildUserSetting(String faceIcon, String recmdWord, String chatPossible) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("type", "ROOM");
        h.put("direction", "server");

        b.put("cmd", "USER_SETTING");
        b.put("face_icon", faceIcon);
        b.put("user_status", recmdWord);
        b.put("allow_whisper", AppSettings.getChatSettingWhisper());
        b.put("allow_invite",  chatPossible);
        b.put("allow_date", AppSettings.getChatSettingOne());
        b.put("user_agent", "ANDROID_APP");

        return new GsonBuilder().create().toJson(v);
    }

    /**
     * Same body layout as buildUserSetting under cmd MODIFY_USER_INFO, serialized with the shared
     * instance.
     */
    public static String buildModifyUserInfo(String targetUserId, String faceIcon, String recmdWord, String chatPossible) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("type", "ROOM");
        h.put("direction", "server");

        b.put("cmd", "MODIFY_USER_INFO");
        b.put("face_icon", faceIcon);
        b.put("user_status", recmdWord);
        b.put("allow_whisper", AppSettings.getChatSettingWhisper());
        b.put("allow_invite", chatPossible);
        b.put("allow_date", AppSettings.getChatSettingOne());
        b.put("user_agent", "ANDROID_APP");

        return gson.toJson(v);
    }

    /**
     * Body carries only cmd EXIT_OK under a ROOM header.
     */
    public static String buildExitOk() {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("type", "ROOM");
        h.put("direction", "server");

        b.put("cmd", "EXIT_OK");

        return gson.toJson(v);
    }

    /**
     * The only frame with no header or body: it serializes to {"cmd":"END_DATE"}.
     */
    public static String buildEndDate() {
        HashMap<String, Object> v = new HashMap<>();
        v.put("cmd", "END_DATE");
        return gson.toJson(v);
    }

    /**
     * The body has its own type DATE next to cmd REJECT, apart from the LOBBY header type; the
     * target site is fixed to localhost.
     */
    public static String buildRejectDate(String userId) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("direction", "server");
        h.put("type", "LOBBY");

        b.put("type", "DATE");
        b.put("cmd", "REJECT");
        b.put("target_userid", userId);
        b.put("target_site_id", "localhost");

        return new GsonBuilder().create().toJson(v);
    }

    /**
     * channelIndex 0 gives a ROOM header and 5 a DATE header; any other value gives LOBBY.
     * Example: ChatSocketManager passes 6, which yields LOBBY.
     */
    public static String buildPing(int channelIndex) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        switch (channelIndex) {
            case 0:
                h.put("type", "ROOM");
                break;
            case 5:
                h.put("type", "DATE");
                break;
            default:
                h.put("type", "LOBBY");
                break;
        }
        h.put("direction", "server");

        b.put("cmd", "PING");

        return gson.toJson(v);
    }

    /**
     * Sends ACT_DATE under a DATE header with userId as target_userid and the target site fixed to
     * localhost.
     */
    public static String buildActDate(String userId) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("type", "DATE");
        h.put("direction", "server");

        b.put("cmd", "ACT_DATE");
        b.put("target_userid", userId);
        b.put("target_site_id", "localhost");

        return gson.toJson(v);
    }

    /**
     * userId becomes userid and siteId username, under a DATE header with cmd TYPING.
     */
    public static String buildTyping(String userId, String siteId) {
        HashMap<String, Object> v = new HashMap<>();
        HashMap<String, Object> h = new HashMap<>();
        HashMap<String, Object> b = new HashMap<>();

        v.put("header", h);
        v.put("body", b);

        h.put("version", "1.0");
        h.put("type", "DATE");
        h.put("direction", "server");
        b.put("cmd", "TYPING");
        b.put("userid", userId);
        b.put("username", siteId);

        return gson.toJson(v);
    }

}
