package com.norvodor.app.model

/**
 * 링크 타입
 */
enum class NoticeLinkType {
    /** 환경설정 */
    SETTING,

    /** 공지 */
    NOTICE,

    /** 출석 체크 */
    CHECKIN,

    /** QNA */
    QNA,

    /** 쪽지 */
    MESSAGE,

    /** 내집 */
    MYHOME,

    /** 알림 */
    NOTIFICATION,

    /** 상점 */
    STORE,

    /** 방송 */
    ROOMCHAT,

    /** 사다리 게임 */
    GAME_LADDER,

    /** 다이리 게임 */
    GAME_DIRI,

    /** 달팽이 게임 */
    GAME_SNAIL,

    /** 불꽃놀이 게임 */
    GAME_FIREWORKS
}
