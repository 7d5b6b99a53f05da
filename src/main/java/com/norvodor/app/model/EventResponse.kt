/*
 * Wrapper holding a single nullable Event, null when absent.
 */
package com.norvodor.app.model

data class EventResponse(
    var event:Event? = null,
) {

}
