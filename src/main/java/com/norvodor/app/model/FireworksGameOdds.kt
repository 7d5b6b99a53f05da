/*
 * Mutable holder pairing a server seed with its crash point and usage flag.
 */
package com.norvodor.app.model

data class FireworksGameOdds(
    var serverSeedid: Long = 0,
    var seed: String? = null,
    var crashPoint: Long = 0,
    var isUsed: String? = null,
    var createAt: String? = null,
    var updateAt: String? = null
)
