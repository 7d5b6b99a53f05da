/*
 * Carries an item's id, name, type, alphaIndex and integer value; the string fields are nullable
 * and default to null.
 */
package com.norvodor.app.model

data class ItemInfo(
    var alphaIndex: String? = null,
    var type: String? = null,
    var value: Int = 0,
    var itemId: Long = 0,
    var itemName: String? = null
)
