/*
 * Carries two boolean message-receiving settings.
 */
package com.norvodor.app.model

/**
 * Both flags default to false when omitted.
 */
data class MessageSettingRequest(var receiveMessageFromWhiteContactsOnly : Boolean = false,
                                 var denyToReceiveRandomMessage : Boolean = false)
