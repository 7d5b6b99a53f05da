/*
 * Describes one item category by id, name, type and count, with every field defaulted.
 */
package com.norvodor.app.model

data class ItemMyItemCategory(
    var id: Int = 0,
    var name: String? = null,
    var type: String? = null,
    var count: Int = 0
)
