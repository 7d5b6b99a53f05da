/*
 * Data holder for one experience-point entry, its content and optional related record.
 */
package com.norvodor.app.model

data class Exp (
    var createDateTime: String? = null,
    var content: String? = null,
    var exp: Int = 0,
    var relatedTable: String? = null,
    var relatedId: String? = null,
    var relatedAction: String? = null
)
