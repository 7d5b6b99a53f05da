/*
 * Pairs an optional GpPage with a todayGp total that defaults to zero.
 */
package com.norvodor.app.model

data class GPResponse (
        var page: GpPage? = null ,
        var todayGp: Long = 0
        )
