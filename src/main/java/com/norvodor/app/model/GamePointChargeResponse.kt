/*
 * Describes one point charge with its amount, balance amount and relation fields naming another
 * table, action, group and record.
 */
package com.norvodor.app.model

data class GamePointChargeResponse (
    var id: Long = 0,
    var userId: String? = null,
    var content: String? = null,
    var amount: Long = 0,
    var balanceAmount: Long = 0,
    var relationTable: String? = null,
    var relationAction: String? = null,
    var relationGroupId: Long = 0,
    var relationId: Long = 0,
    var createdDate: String? = null
)
