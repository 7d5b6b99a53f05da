/*
 * Pairs a server seed with a crash point; only crashPoint is read-only.
 */
package com.norvodor.app.model

data class FireworksSeedCrashPointRequest(
    var serverSeed: String? = null,
    val crashPoint: Long = 0
)
