/*
 * Carries one timer tick: a reset flag, Unix time, three per-game counters and a second count.
 */
package com.norvodor.app.model

data class GameTimeTic(
    val isReset: Boolean = false,
    val currentUnixTime: Long = 0L,
    val snailGameTime: Int = 0,
    val ladderGameTime: Int = 0,
    val dariGameTime: Int = 0,
    val currentSecond: Long = 0L) {
}
