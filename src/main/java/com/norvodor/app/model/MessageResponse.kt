/*
 * Holds one page of messages together with paging counts for the whole result.
 */
package com.norvodor.app.model

/**
 * Every field has a default, so it can be built with no arguments, and list entries may be null.
 */
data class MessageResponse(var pageNo : Int = 0,
                           var pageSize : Int = 0,
                           var totalCount : Int = 0,
                           var totalPageCount : Int = 0,
                           var list : ArrayList<Message?> = arrayListOf())
