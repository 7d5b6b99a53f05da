package com.norvodor.app.model

/**
 * @desc    : 공지사항&이벤트 타입
 */
enum class NoticeType {
    /** 모바일 공지사항 */
    MOBILE_WEB,

    /** 스포츠 안드로이드 앱 */
    SPORT_ANDROID,

    /** 스포츠 iOS 앱 */
    SPORT_IOS,

    /** 게임 안드로이드 앱 */
    GAME_ANDROID,

    /** 게임 iOS 앱 */
    GAME_IOS
}
