/*
 * Holds two time values as nullable strings; nothing here parses them.
 */
package com.norvodor.app.model

data class ServerTime(
    var dateTime: String? = null,
    var unixTime: String? = null,
)
