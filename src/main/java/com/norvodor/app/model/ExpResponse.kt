/*
 * Pairs an optional ExpPage with a requireExp count that defaults to zero.
 */
package com.norvodor.app.model

data class ExpResponse(
    var page: ExpPage? = null,
    var requireExp: Long = 0
)
