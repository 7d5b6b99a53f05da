/*
 * Data holder for one raw history record; every field is an optional string, null by default.
 */
package com.norvodor.app.model

data class DariHistoryItem(
    val regDate: String? = null,
    val round: String? = null,
    val start: String? = null,
    val line: String? = null,
    val answer: String? = null,
    val status: String? = null,
    val updateDate: String? = null

) {
}
