/*
 * Request body that carries a version string for a random box item.
 */
package com.norvodor.app.model

data class RandomBoxItemRequest(
    var version: String? = null
)
