/*
 * Mutable record of one medal entry; numbers default to zero, text to null.
 */
package com.norvodor.app.model

data class Medal(
    var id: Long = 0,
    var amount: Long = 0,
    var balance: Long = 0,
    var content: String? = null,
    var createDateTime: String? = null,
    var latest: Boolean = false
)
