/*
 * Holds one point entry: timestamp, user, content, and gained and used point counts.
 */
package com.norvodor.app.model

data class GP (
    var createDateTime: String? = null,
    var userId: String? = null,
    var content: String? = null,
    var getGP: Int = 0,
    var useGP: Int = 0)
