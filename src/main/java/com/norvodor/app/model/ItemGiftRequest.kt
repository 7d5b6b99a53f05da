/*
 * Gift request fields: an item id defaulting to 0, a receiver nickname and a nullable message.
 */
package com.norvodor.app.model

data class ItemGiftRequest(
    var giftMessage: String? = null,
    var myItemId: Long = 0,
    var receiverNick: String? = null)
