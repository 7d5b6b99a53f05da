/*
 * Holds one round of history as received, with every field kept as a nullable string: round
 * number, state, totals, result, and the count, price and record for each of three players.
 */
package com.norvodor.app.model

/**
 * Every field defaults to null, so an item can be built with no arguments and filled in
 * afterwards. Numeric values stay as text, so a reader has to parse them and handle null or
 * malformed input.
 */
data class SnailHistoryItem(
    var reg_dt: String? = null          // 등록 일
    , var round_no: String? = null     // 회차번호
    , var state: String? = null        // 상태
    , var total_bet_price: String? = null   // 총 배팅금액
    , var total_person_count: String? = null    // 총 배팅인원수
    , var result: String? = null       // 결과
    ,var player1_count: String? = null
    ,var player2_count: String? = null
    ,var player3_count: String? = null

    ,var player1_price: String? = null
    ,var player2_price: String? = null
    ,var player3_price: String? = null

    ,var player1_record: String? = null
    ,var player2_record: String? = null
    ,var player3_record: String? = null

    ,var unover:String? =null
)
