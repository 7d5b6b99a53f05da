/*
 * Wraps one page of cash charge records with paging counts.
 */
package com.norvodor.app.model

data class CashChargeResponse (
    var pageNo: Int = 0,
    var pageSize: Int = 0,
    var totalCount: Int = 0,
    var totalPageCount: Int = 0,
    var list: ArrayList<CashCharge> = ArrayList()
)
