/*
 * One page of medals with paging counts, defaulting to an empty list.
 */
package com.norvodor.app.model

data class MedalResponse(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<Medal> = arrayListOf(),
)
