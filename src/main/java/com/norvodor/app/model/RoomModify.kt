/*
 * Holds an integer status code and a status text as a mutable record.
 */
package com.norvodor.app.model

data class RoomModify(
    var HTTPCODE: Int = 0,
    var STATUS: String? = null,
)
