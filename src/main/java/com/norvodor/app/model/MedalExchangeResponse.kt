/*
 * Same shape as MedalExchange, except amount is an Int, not a Long.
 */
package com.norvodor.app.model

data class MedalExchangeResponse(
    var id: Long = 0,
    var amount: Int = 0,
    var receiptPrice: Long = 0,
    var status: String? = null,
    var createDateTime: String? = null,
)
