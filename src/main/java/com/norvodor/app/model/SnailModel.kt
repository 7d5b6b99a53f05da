/*
 * Holds one round's data: its rank strings, a record, and two flags that default to false.
 */
package com.norvodor.app.model

data class SnailModel (
    private var reg_dt: String? = null,
    var round: String? = null,
    var rank: Array<String>? = null,
    var record: SnailRecordModel? = null,
    var notice: Boolean = false,
    var check: Boolean = false,
)
