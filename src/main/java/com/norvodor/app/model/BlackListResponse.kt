/*
 * A page of User entries plus paging counts, each defaulting to zero or empty.
 */
package com.norvodor.app.model

data class BlackListResponse(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<User> = arrayListOf()
)
