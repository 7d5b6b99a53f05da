/*
 * Pairs a nullable user id with an exists flag that defaults to false.
 */
package com.norvodor.app.model

data class UserCheck (
    var userId: String?,
    var exists: Boolean = false
)
