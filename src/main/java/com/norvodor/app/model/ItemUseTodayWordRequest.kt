/*
 * Wraps one nullable, mutable todayWord string that defaults to null.
 */
package com.norvodor.app.model

data class ItemUseTodayWordRequest(
    var todayWord: String? = null
)
