/*
 * Wraps a single nullable string field, data, which defaults to null.
 */
package com.norvodor.app.model

data class ItemRequest(
    var data: String? = null
)
