/*
 * Records one round by round and sub-round ids, with odds and status.
 */
package com.norvodor.app.model

data class FireworksGameHistory(
    var id: Long = 0,
    var roundId: Long = 0,
    var subRoundId: Int = 0,
    var fireColor: String? = null,
    var createAt: String? = null,
    var updateAt: String? = null,
    var odds: FireworksGameOdds? = null,
    var status: GameStatus = GameStatus.ENDED,
    var gameId: Long = 0
) {
    /**
     * A record built without a status counts as ENDED.
     */
    enum class GameStatus {
        ENDED, CANCEL, READY, IN_PROGRESS
    }
}
