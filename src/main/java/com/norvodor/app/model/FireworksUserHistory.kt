/*
 * Records one user's bet in a round: stake, cash-out, bonus, profit, crash point and outcome.
 */
package com.norvodor.app.model

data class FireworksUserHistory(
    var id: Long = 0,
    var userName: String? = null,
    var gameId: Long = 0,
    var roundId: Long = 0,
    var subRoundId: Int = 0,
    var crashPoint: Long = 0,
    var betAmount: Long = 0,
    var cashOut: Long = 0,
    var betResult: BetResultStatus? = null,
    var bonus: Long = 0,
    var profit: Long = 0,
    var createAt: String? = null,
    var fireColor: String? = null
) {
    /**
     * Outcome of a bet; betResult defaults to null, so it may hold none of these.
     */
    enum class BetResultStatus {
        WIN, LOSE, CANCEL
    }
}
