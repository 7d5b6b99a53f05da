/*
 * One page of medal exchanges with paging counts; counts start at zero, list empty.
 */
package com.norvodor.app.model

data class MedalListExchangeResponse(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<MedalExchange> = arrayListOf(),
)
