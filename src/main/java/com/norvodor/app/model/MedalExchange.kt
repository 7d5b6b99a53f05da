/*
 * Mutable record of one medal exchange; numbers default to zero.
 */
package com.norvodor.app.model

data class MedalExchange(
    var id: Long = 0,
    var amount: Long = 0,
    var receiptPrice: Long = 0,
    var status: String? = null,
    var createDateTime: String? = null,
)
