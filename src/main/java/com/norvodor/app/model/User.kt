/*
 * Holds a user's account, profile, currency, messaging and moderation fields as one mutable data
 * record, with defaults for every field except nick so callers can supply only what they know.
 */
package com.norvodor.app.model

/**
 * As a data class, equals, hashCode, toString and copy are generated over every property listed
 * here, and nick is the only one a caller must pass.
 */
data class User(
    var id: String = "",
    var userId: String = "",
    var email: String? = null,
    var name: String = "",
    var gradeDescription: String? = null,
    var nick: String,
    var todayWord: String? = null,
    var cash: Long = 0,
    var point: Long = 0,
    var gp: Long = 0,
    var exp: Long = 0,
    var maxDailySendMessageCount: Int = 0,
    var todaySendMessageCount: Int = 0,
    var freeChatExpiredDateTime: String? = null,
    var chatLevel: Int = 0,
    var grade: Int = 0,
    var releasedFromJailDate: String? = null,
    var convictCount: Int = 0,
    var itemAvailableCount: Long = 0,
    var birthday: String? = null,
    var sex: String = "M",
    var hasProfileImage: Boolean = false,
    var unreadNotificationCount: Int = 0,
    var certifiedPhone: Boolean = false,
    var mChatChannel: Int = 0,
    var paymentMedal: Long = 0L,
    var profitMedal: Long = 0L,
    var exchangeMedal: Long = 0L,
    var nickRed: Boolean = false,
    var nickBlue: Boolean = false,
    var nickPink: Boolean = false,
    var certifiedSecondPassword: Boolean = false,
    var exists: Boolean = false,
    var male: Boolean = false,
    var female: Boolean = false,
    var superAdmin: Boolean = false,
    var admin: Boolean = false,
    var prisoner: Boolean = false,
    var freeSendMessageCount: Int = 0,
    var unreadConfirmMessageCount: Int = 0,
    var isSns: Boolean = false,
    var profileImagePath: String? = null,
    var backgroundImagePath: String? = null,
    var maxBlackContactCount: Int = 0,
    var receiveMessageFromWhiteContactsOnly: Boolean = false,
    var denyToReceiveRandomMessage: Boolean = false,
    var itemCount: Long = 0,
    var passwordChangedDate: String? = null,
    var certifiedIPin: Boolean = false,
    var secondPasswordChangeDateTime: String? = null,
    var face_icon: String? = null
) {
    // Fills both id and userId from the first argument and both name and nick from the second,
    // leaving the rest at defaults; for example User("u1", "Ann") gives id and userId "u1" and
    // name and nick "Ann".
    constructor(id: String, name: String) : this(id, id, name = name, nick = name)
}
