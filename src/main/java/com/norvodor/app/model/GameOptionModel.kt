/*
 * Carries four nullable strings for the CHK start and end times and numbers.
 */
package com.norvodor.app.model

data class GameOptionModel (
    var CHK_START_TIME: String? = null,
    var CHK_END_TIME: String? = null,
    var CHK_END_NO: String? = null,
    var CHK_START_NO: String? = null


)
