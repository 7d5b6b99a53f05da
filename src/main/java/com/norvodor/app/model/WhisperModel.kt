/*
 * Pairs a target user id, empty by default, with an optional target username.
 */
package com.norvodor.app.model

data class WhisperModel(var target_userid: String = "", var target_username: String? = null)
