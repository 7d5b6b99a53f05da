/*
 * Carries one page of CashUse entries with paging counts; the list defaults to empty and its type
 * is non-nullable.
 */
package com.norvodor.app.model

import java.util.ArrayList

data class CashUseResponse(
    var pageNo :Int = 0
    , var pageSize :Int = 0
    , var totalCount :Int = 0
    , var totalPageCount : Int = 0
    , var list : ArrayList<CashUse> = ArrayList()
)
