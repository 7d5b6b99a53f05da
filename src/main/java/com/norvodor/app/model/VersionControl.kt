/*
 * Holds three version strings and three optional messages, which default to null when they are not
 * given.
 */
package com.norvodor.app.model

data class VersionControl(
        var lastest_version: String,
        var forced_version: String,
        var semi_forced_version: String,
        var message: String? = null,
        var forced_message: String? = null,
        var update_message: String? = null
)
