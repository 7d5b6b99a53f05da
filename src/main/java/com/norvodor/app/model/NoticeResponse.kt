package com.norvodor.app.model

/**
 * @desc    : 공지사항&이벤트 목록 응답 데이터
 * @param   : pageNo : 현재 페이지
 *            pageSize : 가져올 목록 수
 *            totalCount : 전체 항목 개수
 *            appNoticeList : 공지 목록
 */
data class NoticeResponse(
    val pageNo: Int,
    val pageSize: Int,
    val totalCount: Long,
    val appNoticeList: ArrayList<AppNotice> = arrayListOf()
)
