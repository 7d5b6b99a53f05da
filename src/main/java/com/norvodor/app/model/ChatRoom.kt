/*
 * Holds one chat room's data as a single Kotlin data class, with room details, creator flags and
 * sum counters side by side; a nested RoomUserSettingModel is the only non-primitive field.
 */
package com.norvodor.app.model

/**
 * Every property has a default, so ChatRoom() with no arguments is valid. Generated equals,
 * hashCode and copy use all properties, so changing any var after storing an instance in a HashSet
 * breaks lookup. currentUserCount and maxUserCount are nullable strings and need parsing before
 * arithmetic.
 */
data class ChatRoom(
    var code: String?= null
    ,var message: String?=null
    ,var VIEW_TYPE: Int = 0
    ,var id: String?= null
    ,var rank: Int= 0
    ,var preRank: Int= 0
    ,var createdDateTime: String?= null
    ,var profileImagePath: String?= null
    ,var currentUserCount: String?= null
    ,var maxUserCount: String?= null
    ,var category: String?= null
    ,var userNick: String?= null
    ,var title: String?= null
    ,var subtitle: String?= null
    ,var hasProfileImage: Boolean= false
    ,var userGrade: Int= 0
    ,var userGradeDescription: String?= null
    ,var payType: String?= null
    ,var joinPoint: Int= 0
    ,var joinLevel: Int= 0
    ,var deleted: Boolean= false
    ,var userMale: Boolean= false
    ,var userFemale: Boolean= false
    ,var userPrisoner: Boolean= false
    ,var userBanned: Boolean= false
    ,var userHacked: Boolean= false
    ,var private: Boolean= false
    ,var friendsOnly: Boolean= false
    ,var popular: Boolean= false
    ,var full: Boolean= false
    ,var new: Boolean= false
    ,var free: Boolean= false
    ,var userRecom: Int= 0
    ,var joinUserCount: Int= 0
    ,var expSum: Int= 0
    ,var recomSum: Int= 0
    ,var pointSum: Int= 0
    ,var dispUser: Boolean= false
    ,var userSetting: RoomUserSettingModel?= null
    ,var viewRank: Int= 0
)
