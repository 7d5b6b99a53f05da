/*
 * Holds one page of Exp items with its paging counters; every field has a default.
 */
package com.norvodor.app.model

data class ExpPage(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<Exp> = arrayListOf()
)
