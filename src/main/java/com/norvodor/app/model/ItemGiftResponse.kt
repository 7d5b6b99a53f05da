/*
 * Holds one page of GiftList entries with paging counts; every field has a default, so it can be
 * built with no arguments.
 */
package com.norvodor.app.model

data class ItemGiftResponse(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<GiftList> = arrayListOf()
)
