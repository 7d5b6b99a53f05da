/*
 * Holds one user's item usage state in a mutable data class: two integer counters, a boolean flag,
 * a third counter, and many date-time values kept as plain unparsed strings.
 */
package com.norvodor.app.model

/**
 * Every property has a default (null, zero or false), so an instance can be built with no
 * arguments and filled in later; equals and copy cover all of them.
 */
data class ItemUsageResponse(
    var userId: String? = null,

    var freeSendMessageCount: Int = 0,
    var minusFreeSendMessageCount: Boolean = false,
    var randomSendMessageCount: Int = 0,

    var freeBoardExpiredDateTime: String? = null,
    var freeChatExpiredDateTime: String? = null,
    var chatColorRedExpiredDateTime: String? = null,
    var chatColorBlueExpiredDateTime: String? = null,
    var chatColorPinkExpiredDateTime: String? = null,
    var chatColorGreenExpiredDateTime: String? = null,
    var chatColorPurpleExpiredDateTime: String? = null,
    var chatColorBodyBlueExpiredDateTime: String? = null,

    var changeProfileImage: String? = null,

    var doubleGoodDateTime: String? = null,
    var tripleGoodDateTime: String? = null,
    var quadGoodDateTime: String? = null,

    var createdDateTime: String? = null,
    var updatedDateTime: String? = null
)
