/*
 * Describes one cash charge record: payment method, bank account, status and amounts.
 */
package com.norvodor.app.model

/**
 * Amounts are Long values defaulting to 0; text fields default to null.
 */
data class CashCharge (
    var createDateTime: String? = null,
    var status: String? = null,
    var payType: String? = null,
    var payName: String? = null,
    var bankName: String? = null,
    var bankAccountNum: String? = null,
    var holder: String? = null,
    var payAmount: Long = 0,
    var chargeAmount: Long = 0,
    var chargeBonus: Long = 0
)
