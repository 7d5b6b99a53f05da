/*
 * Wraps a required list of Long message ids with no default value.
 */
package com.norvodor.app.model

data class SaveDeleteMessageRequest(
    var messageIdArray: ArrayList<Long>,
)
