/*
 * One gift record with creation time, item name and two nicknames, all nullable.
 */
package com.norvodor.app.model

data class GiftList(
    var createDatetime: String? = null,
    var itemName: String? = null,
    var itemGiftNickName: String? = null,
    var itemSendNickName: String? = null)
