/*
 * Holds one page of GP items with page number, page size and total counts.
 */
package com.norvodor.app.model

import java.util.ArrayList

data class GpPage(
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<GP> = arrayListOf())
