/*
 * Wraps one nullable, mutable url string, which stays null unless set.
 */
package com.norvodor.app.model

data class ItemUseProfileRequest(
    var url: String? = null
)
