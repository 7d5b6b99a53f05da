/*
 * Holds one post in a mutable data class where every property has a default, so an instance can be
 * created empty and filled later.
 */
package com.norvodor.app.model

/**
 * Strings and user default to null, counts to zero and flags to false.
 */
data class Board
(
    var id: Long=0,
    var notice: Boolean = false,
    var commentable: Boolean = false,
    var photo: Boolean = false,
    var new: Boolean=false,
    var best: Boolean=false,
    var pointClosed: Boolean=false,
    var thumbnailUrl: String?=null,
    var category: String?=null,
    var title: String?=null,
    var commentCount: Int = 0,
    var content: String?=null,
    var createdDateTime: String?=null,
    var hitCount: Int = 0,
    var likeCount: Int = 0,
    var hitPopular: Boolean = false,
    var likePopular: Boolean = false,
    var betStrength: Int = 0,
    var protoRegistered: Boolean = false,
    var userNick: String?=null,
    var user:  User?=null,

    var currentPostId: Int=0

)
