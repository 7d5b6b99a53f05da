package com.norvodor.app.model

import com.norvodor.app.manager.prefs.AppSettings

data class FCMTokenRequest constructor(
    // 앱이름 Game
    val appName: String = "Game",
    // 플랫폼 Android
    val platform: String = "Android",
    // FCM 토큰
    var token: String? = null,
    // 디바이스 토큰
    var deviceToken: String = "",
    // 실시간 유저 알림
    private var notify: Boolean = true,
    var gameId: String? = null,
    var gameIds: String? = null,
    // 실시간 메모 알림
    private var memoNotify: Boolean = false,
    // 야간 알림 off, on
    private var nightNotify: Boolean = false,
    // 실시간 소식 알림 off, on
    private var noticeNotify: Boolean = false,
    private var postNotify: Boolean = false,
    // 랜덤 메모 알림 Y/N
    private var randomMemoNotify: Boolean = false,
) {
    /**
     * Flag arguments passed to the primary constructor, and by copy(), are discarded here; every
     * instance reports the current AppSettings values.
     */
    init {
        // 전달된 값과 상관없이 저장된 알림 설정으로 덮어씀
        notify = AppSettings.isPushNotifyUser()
        noticeNotify = AppSettings.isPushNotifyNamed()
        postNotify = AppSettings.isPushNotifyPost()
        memoNotify = AppSettings.isPushNotifyMessage()
        randomMemoNotify = AppSettings.isPushNotifyRandomMessage()
        nightNotify = AppSettings.isPushNotifyNight()
    }

    /**
     * The argument fills deviceToken, not token, so token stays null; init has already run by
     * then, so the flags come from AppSettings.
     */
    constructor(token: String) : this() {
        deviceToken = token
    }
}
