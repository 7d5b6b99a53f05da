package com.norvodor.app.model

/**
 * 카테고리
 */
enum class NoticeCategory {
    /** 전체 */
    ALL,

    /** 일반 공지 */
    NOTICE,

    /** 업데이트 */
    UPDATE,

    /** 이벤트 */
    EVENT
}
