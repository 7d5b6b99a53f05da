package com.norvodor.app.model

/**
 * 마이홈 사용자 정보 모델 클래스
 */
data class MyHomeInfo(var title : String? = null, var highlight : Boolean = false)
