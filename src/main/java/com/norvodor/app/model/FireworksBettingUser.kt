/*
 * Holds one user's stake, cash-out, reward and bonus as Long amounts.
 */
package com.norvodor.app.model

data class FireworksBettingUser(
    var userName: String? = null,
    var userId: String? = null,
    var betAmount: Long = 0,
    var cashOut: Long = 0,
    var rewardAmount: Long = 0,
    var bonusAmount: Long = 0
)
