/*
 * Carries a raw data string and an optional FCMModel, both null by default.
 */
package com.norvodor.app.model

data class FCMBus(
    var data: String? = null,
    var message: FCMModel? = null
)
