/*
 * Entry with read and confirm flags, a type, content, and a related table and object id. Every
 * field has a default, so it can be built with no arguments.
 */
package com.norvodor.app.model

data class AlramModel(
    var id : Long = 0,
    var read : Boolean = false,
    var relatedToPost : Boolean = false,
    var relatedToMessage : Boolean = false,
    var deletedMessage : Boolean = false,
    var type : String? = null,
    var content : String? = null,
    var relatedTable : String? = null,
    var relatedObjectId : String? = null,
    var createdDateTime : String? = null,
    var confirm : Boolean = false

)
