/*
 * Holds one scoreboard row; all seven fields, round and date included, are nullable strings.
 */
package com.norvodor.app.model

data class GameScoreBoardModel (

    var round: String? = null,
    var date: String? = null,
    var snailRacings: String? = null,
    var preRank: String? = null,
    var status: String? = null,
    var start: String? = null,
    var line: String? = null
)
