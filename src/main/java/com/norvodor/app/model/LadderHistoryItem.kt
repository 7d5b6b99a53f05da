/*
 * Holds one history record as nullable strings, each null by default, with no parsing or
 * validation.
 */
package com.norvodor.app.model

data class LadderHistoryItem (
    var date: String? = null,
    var start: String? = null,
    var line: String? = null,
    var answer: String? = null,
    var answerString: String? = null,
    var oddPercent: String? = null,
    var evenPercent: String? = null
)
