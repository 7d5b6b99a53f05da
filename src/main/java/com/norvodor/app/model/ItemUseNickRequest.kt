/*
 * Wraps a single nullable, mutable nickname string that defaults to null.
 */
package com.norvodor.app.model

data class ItemUseNickRequest(
    var nickname: String? = null
)
