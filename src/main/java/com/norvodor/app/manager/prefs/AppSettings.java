/*
 * Maps each app setting to a fixed preference key and exposes static getters and setters over the
 * AppPreferences singleton. The settings cover the auth session, chat options, screen and push
 * options, fireworks values and notice popup suppression. Most setters go through put, which
 * applies asynchronously, while the chat-setting and screen setters commit synchronously. Getters
 * supply the default used when a key was never written, so those defaults decide behaviour before
 * the first save. clearAuth resets the stored session keys and the in-memory AppState user fields
 * in one call.
 */
package com.norvodor.app.manager.prefs;

import com.norvodor.app.application.AppState;
import com.norvodor.app.model.User;
import com.norvodor.app.util.FormatUtil;

import java.util.Set;

public class AppSettings {
    /**
     * These strings are the names under which values sit in the preferences file. Changing one
     * makes values already stored under the old name unreachable.
     */
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_AUTH_MB_ID = "auth_mb_id";
    private static final String KEY_AUTH_MB_PW = "auth_mb_pw";
    private static final String KEY_AUTH_MB_EMAIL = "auth_mb_email";
    private static final String KEY_AUTH_LOGIN_TYPE= "auth_login_type"; // 로그인 타입
    private static final String KEY_AUTH_GUEST_TOKEN = "auth_guest_token";
    /**
     * Holds epoch milliseconds as a Long, written by setGuestToken.
     */
    private static final String KEY_AUTH_GUEST_REFRESH_DATE = "auth_guest_refresh_date";
    private static final String KEY_AUTH_CHAT_WORD_FILTER = "auth_chat_word_filter";
    private static final String KEY_AUTH_FIRST_LOGIN_DATE = "auth_first_login_date";
    private static final String KEY_USER_CHECKED_LAST_VERSION = "user_checked_last_version";
    private static final String KEY_CHAT_SETTING_ONE = "chat_setting_one";
    private static final String KEY_CHAT_SETTING_WHISPER = "chat_setting_whisper";
    private static final String KEY_CHAT_SETTING_JOIN = "chat_setting_join";
    private static final String KEY_CHATING_DOBAE = "chating_dobae";
    private static final String KEY_DEVICE_SCREEN_SLEEP = "device_screen_sleep";
    private static final String KEY_DEVICE_SCREEN_AUDIO = "device_screen_audio";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PUSH_TOKEN_REGISTER = "push_token_register";
    private static final String KEY_PUSH_TOKEN_USER_REGISTER = "push_token_user_register";
    private static final String KEY_PUSH_TOKEN_USER_DELETE = "push_token_user_delete";
    private static final String KEY_IMAGE_CACHING_DAY = "image_caching_day";
    private static final String KEY_PUSH_SETTING_NOTIFY_USER = "setting_push_notify_user";
    private static final String KEY_PUSH_SETTING_NOTIFY_POST = "push_setting_notify_post";
    private static final String KEY_PUSH_SETTING_NOTIFY_MESSAGE = "push_setting_notify_message";
    private static final String KEY_PUSH_SETTING_NOTIFY_RANDOM = "push_setting_notify_random_message";
    private static final String KEY_PUSH_SETTING_NOTIFY_NIGHT = "push_setting_notify_night";
    /**
     * These keys are read with getLong or getInt, so their setters must keep writing long and int
     * values respectively to avoid a ClassCastException on read.
     */
    private static final String KEY_FIREWORKS_KEY_LAST_BEATTING_GP = "FIREWORKS_KEY_LAST_BEATTING_GP";
    private static final String KEY_FIREWORKS_BETTING_UI_X = "FIREWORKS_BETTING_UI_X";
    private static final String KEY_FIREWORKS_BETTING_UI_Y = "FIREWORKS_BETTING_UI_Y";
    private static final String KEY_CREATE_NOTIFICATION_MESSAGE = "CREATE_NOTIFICATION_MESSAGE";
    private static final String KEY_PUSH_SETTING_NOTIFY_NAMED = "setting_push_notify_named";

    // 공지 관련
    private final static String KEY_NOTICE_POPUP_STOP_IDS = "notice_popup_stop_ids";
    private final static String KEY_NOTICE_POPUP_STOP_DATE = "notice_popup_stop_date";


    /**
     * Returns "" when no token is stored, so a missing or cleared token reads the same.
     */
    public static String getAuthToken() {
        return AppPreferences.getInstance().getString(KEY_AUTH_TOKEN, "");
    }


    /**
     * A null token removes the key through putString(null), and getAuthToken then returns "".
     */
    public static void setAuthToken(String token) {
        AppPreferences.getInstance().put(KEY_AUTH_TOKEN, token);
    }


    public static String getMbId() {
        return AppPreferences.getInstance().getString(KEY_AUTH_MB_ID, "");
    }


    public static void setMbPw(String pw) {
        AppPreferences.getInstance().put(KEY_AUTH_MB_PW, null);
    }

    public static String getMbEmail() {
        return AppPreferences.getInstance().getString(KEY_AUTH_MB_EMAIL, "");
    }

    /**
     * Login type is a free-form String. It is "" when unset or after clearAuth.
     */
    public static String getLoginType() {
        return AppPreferences.getInstance().getString(KEY_AUTH_LOGIN_TYPE, "");
    }

    public static void setLoginType(String loginType) {
        AppPreferences.getInstance().put(KEY_AUTH_LOGIN_TYPE, loginType);
    }

    /**
     * user must be non-null. The id and email are applied as two separate edits.
     */
    public static void setUserInfo(User user) {
        AppPreferences.getInstance().put(KEY_AUTH_MB_ID, user.getId());
        AppPreferences.getInstance().put(KEY_AUTH_MB_EMAIL, user.getEmail());
    }

    public static String getChatWordFilter() {
        return AppPreferences.getInstance().getString(KEY_AUTH_CHAT_WORD_FILTER, "");
    }

    public static void setChatWordFilter(String word) {
        AppPreferences.getInstance().put(KEY_AUTH_CHAT_WORD_FILTER, word);
    }

    public static String getFirstLoginDate() {
        return AppPreferences.getInstance().getString(KEY_AUTH_FIRST_LOGIN_DATE, "");
    }

    public static void setFirstLoginDate(String date) {
        AppPreferences.getInstance().put(KEY_AUTH_FIRST_LOGIN_DATE, date);
    }

    /**
     * The string keys are set to "" instead of being removed, and the password key is removed via
     * null, so every getter afterwards returns "". The three chat settings are reset to "Y", which
     * matches their getters' defaults. Push token, guest token, screen and notify settings are
     * left as they are. The AppState fields are cleared after the writes, which put has already
     * made visible in memory.
     */
    public static void clearAuth() {
        AppPreferences.getInstance().put(KEY_AUTH_TOKEN, "");
        AppPreferences.getInstance().put(KEY_AUTH_MB_ID, "");
        AppPreferences.getInstance().put(KEY_AUTH_MB_PW, null);
        AppPreferences.getInstance().put(KEY_AUTH_MB_EMAIL, "");
        AppPreferences.getInstance().put(KEY_AUTH_LOGIN_TYPE, "");
        AppPreferences.getInstance().put(KEY_AUTH_CHAT_WORD_FILTER, "");
        AppPreferences.getInstance().put(KEY_AUTH_FIRST_LOGIN_DATE, "");
        AppPreferences.getInstance().put(KEY_CHAT_SETTING_ONE, "Y");
        AppPreferences.getInstance().put(KEY_CHAT_SETTING_WHISPER, "Y");
        AppPreferences.getInstance().put(KEY_CHAT_SETTING_JOIN, "Y");

        AppState.currentUser = null;
        AppState.userIdSet = null;
        AppState.itemUsageResponse = null;
    }

    /**
     * Reads 0 when no version has been stored yet.
     */
    public static int getLastCheckedVersion() {
        return AppPreferences.getInstance().getInt(KEY_USER_CHECKED_LAST_VERSION, 0);
    }

    public static void setLastCheckedVersion(int version) {
        AppPreferences.getInstance().put(KEY_USER_CHECKED_LAST_VERSION, version);
    }

    /**
     * Chat settings are stored as strings, and "Y" is both the default and the value clearAuth
     * restores.
     */
    public static String getChatSettingOne() {
        return AppPreferences.getInstance().getString(KEY_CHAT_SETTING_ONE, "Y");
    }

    public static String getChatSettingWhisper() {
        return AppPreferences.getInstance().getString(KEY_CHAT_SETTING_WHISPER, "Y");
    }

    public static String getChatSettingJoin() {
        return AppPreferences.getInstance().getString(KEY_CHAT_SETTING_JOIN, "Y");
    }

    /**
     * The three chat setters use commitString, saveString and storeString, which all do putString
     * followed by a synchronous commit, so the three settings are written the same way.
     */
    public static void setChatSettingOne(String value) {
        AppPreferences.getInstance().commitString(KEY_CHAT_SETTING_ONE, value);
    }

    public static void setChatSettingWhisper(String value) {
        AppPreferences.getInstance().saveString(KEY_CHAT_SETTING_WHISPER, value);
    }

    public static void setChatSettingJoin(String value) {
        AppPreferences.getInstance().storeString(KEY_CHAT_SETTING_JOIN, value);
    }

    /**
     * 화면 절전모드
     * @param value : 기본값: true
     */
    public static void setScreenSleep(boolean value) {
        // Commits synchronously. If the key is unset, isScreenSleep reads true.
        AppPreferences.getInstance().commitBoolean(KEY_DEVICE_SCREEN_SLEEP, value);
    }

    public static boolean isScreenSleep() {
        return AppPreferences.getInstance().getBoolean(KEY_DEVICE_SCREEN_SLEEP, true);
    }

    /**
     * 화면 오디오 설정
     * @param value : 기본값: true
     */
    public static void setScreenAudio(boolean value) {
        // Commits synchronously. If the key is unset, isScreenAudio reads true.
        AppPreferences.getInstance().saveBoolean(KEY_DEVICE_SCREEN_AUDIO, value);
    }

    public static boolean isScreenAudio() {
        return AppPreferences.getInstance().getBoolean(KEY_DEVICE_SCREEN_AUDIO, true);
    }

    /**
     * The token and its refresh date are applied as two separate edits.
     */
    public static void setGuestToken(String token) {
        AppPreferences.getInstance().put(KEY_AUTH_GUEST_TOKEN, token);

        // refresh 날짜
        long freshDate = System.currentTimeMillis() + (86400L * 7 * 1000);
        // 86400L * 7 * 1000 = 604,800,000 ms, which is seven days, added to the current epoch
        // time. The long literal keeps the sum in long arithmetic, and put stores the boxed Long
        // through putLong.
        AppPreferences.getInstance().put(KEY_AUTH_GUEST_REFRESH_DATE, freshDate);

    }

    public static void setChatingDobae(long chatingDobae) {
        // Stored through putLong as a boxed Long. It reads 0 when unset.
        AppPreferences.getInstance().put(KEY_CHATING_DOBAE, chatingDobae);
    }

    public static long getChatingDobae() {
        return AppPreferences.getInstance().getLong(KEY_CHATING_DOBAE, 0);
    }

    public static String getPushToken() {
        return AppPreferences.getInstance().getString(KEY_PUSH_TOKEN, "");
    }


    public static void setPushToken(String token) {
        AppPreferences.getInstance().put(KEY_PUSH_TOKEN, token);
    }


    /**
     * The registration flags default to false, so they stay false until a setter writes true.
     */
    public static void setPushTokenRegistered(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_TOKEN_REGISTER, value);
    }


    public static boolean isPushTokenRegistered() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_TOKEN_REGISTER, false);
    }


    public static void setPushTokenUserRegistered(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_TOKEN_USER_REGISTER, value);
    }


    public static boolean isPushTokenUserRegistered() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_TOKEN_USER_REGISTER, false);
    }

    /**
     * Stores a token string under its own key. A null token removes the key, and the getter then
     * returns "".
     */
    public static void setPushTokenUserDelete(String token) {
        AppPreferences.getInstance().put(KEY_PUSH_TOKEN_USER_DELETE, token);
    }

    public static String getPushTokenUserDelete() {
        return AppPreferences.getInstance().getString(KEY_PUSH_TOKEN_USER_DELETE, "");
    }

    public static String getImageCachingDay() {
        return AppPreferences.getInstance().getString(KEY_IMAGE_CACHING_DAY, "");
    }

    public static void setImageCachingDay(String imageCachingDay) {
        // Null is turned into "" so the key is written rather than removed by put's null handling.
        if (imageCachingDay == null) {
            imageCachingDay = "";
        }
        AppPreferences.getInstance().put(KEY_IMAGE_CACHING_DAY, imageCachingDay);
    }

    /**
     * Negates FormatUtil.isBlank of the stored token, which is "" when absent or cleared. The
     * result is returned as a boxed Boolean.
     */
    public static Boolean hasAuthToken() {
        return !FormatUtil.isBlank(getAuthToken());
    }

    /**
     * Each notify flag is applied asynchronously as a boolean.
     */
    public static void setPushNotifyUser(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_SETTING_NOTIFY_USER, value);
    }
    public static void setPushNotifyMessage(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_SETTING_NOTIFY_MESSAGE, value);
    }
    public static void setPushNotifyRandomMessage(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_SETTING_NOTIFY_RANDOM, value);
    }
    public static void setPushNotifyNight(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_SETTING_NOTIFY_NIGHT, value);
    }

    /**
     * The named and user notify flags default to true when unset. The post, message, random and
     * night flags default to false.
     */
    public static boolean isPushNotifyNamed() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_SETTING_NOTIFY_NAMED, true);
    }
    public static void setPushNotifyNamed(boolean value) {
        AppPreferences.getInstance().put(KEY_PUSH_SETTING_NOTIFY_NAMED, value);
    }

    public static boolean isPushNotifyUser() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_SETTING_NOTIFY_USER, true);
    }
    public static boolean isPushNotifyPost() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_SETTING_NOTIFY_POST, false);
    }
    public static boolean isPushNotifyMessage() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_SETTING_NOTIFY_MESSAGE, false);
    }
    public static boolean isPushNotifyRandomMessage() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_SETTING_NOTIFY_RANDOM, false);
    }
    public static boolean isPushNotifyNight() {
        return AppPreferences.getInstance().getBoolean(KEY_PUSH_SETTING_NOTIFY_NIGHT, false);
    }

    //불꽃놀이 베팅금액
    public static long getFireworksLastBetting() { return AppPreferences.getInstance().getLong(KEY_FIREWORKS_KEY_LAST_BEATTING_GP, 1000); }
    /**
     * lastBetting is boxed to Long and stored through putLong, matching getLong. When the key is
     * unset, the read returns 1000.
     */
    public static void setFireworksLastBetting(long lastBetting) {  AppPreferences.getInstance().put(KEY_FIREWORKS_KEY_LAST_BEATTING_GP, lastBetting); }

    //불꽃놀이 베팅 UI 위치값
    public static int getFireworksBettingUiX() { return AppPreferences.getInstance().getInt(KEY_FIREWORKS_BETTING_UI_X, 0); }
    /**
     * Stored through putInt as an Integer. The matching getter reads 0 when unset.
     */
    public static void setFireworksBettingUiX(int lastBetting) {  AppPreferences.getInstance().put(KEY_FIREWORKS_BETTING_UI_X, lastBetting); }

    public static int getFireworksBettingUiY() { return AppPreferences.getInstance().getInt(KEY_FIREWORKS_BETTING_UI_Y, 0); }
    /**
     * Stored through putInt as an Integer. getFireworksBettingUiY reads 0 when unset.
     */
    public static void setFireworksBettingUiY(int lastBetting) {  AppPreferences.getInstance().put(KEY_FIREWORKS_BETTING_UI_Y, lastBetting); }

    //메시지 옵션
    public static boolean isCreateNotificationMessage() {
        // Defaults to false until setCreateNotificationMessage writes a value.
        return AppPreferences.getInstance().getBoolean(KEY_CREATE_NOTIFICATION_MESSAGE, false);
    }

    public static void setCreateNotificationMessage(boolean value) {
        AppPreferences.getInstance().put(KEY_CREATE_NOTIFICATION_MESSAGE, value);
    }

    // 공지 관련
    public static void setNoticePopupStopIds(Set<String> stringSet) {
        // A non-null set is stored through putStringSet. A null set takes put's null branch and
        // removes the key.
        AppPreferences.getInstance().put(KEY_NOTICE_POPUP_STOP_IDS, stringSet);
    }

    public static Set<String> getNoticePopupStopIds() {
        // Returns null when no ids were stored or they were removed, so callers must check for
        // null.
        return AppPreferences.getInstance().getStringSet(KEY_NOTICE_POPUP_STOP_IDS);
    }

    public static String getNoticePopupStopDate() {
        // 기본값은 ""으로 리턴한다. 즉, 팝업 정지 설정이 안 된 상태임.
        return AppPreferences.getInstance().getString(KEY_NOTICE_POPUP_STOP_DATE, "");
    }

    public static void setNoticePopupStopDate(String date) {
        // A null date removes the key, and getNoticePopupStopDate then falls back to "".
        AppPreferences.getInstance().put(KEY_NOTICE_POPUP_STOP_DATE, date);
    }

}
