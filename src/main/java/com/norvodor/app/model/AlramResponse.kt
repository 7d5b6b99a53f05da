/*
 * One page of AlramModel entries with its page number, page size and total counts; all fields
 * default to zero or an empty list.
 */
package com.norvodor.app.model

data class AlramResponse(
    var pageNo : Int = 0,
    var pageSize : Int = 0,
    var totalCount : Int = 0,
    var totalPageCount : Int = 0,
    var list : ArrayList<AlramModel> = ArrayList()
    )
