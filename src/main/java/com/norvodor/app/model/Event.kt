/*
 * Mutable data holder for one event: identifiers, target, service, date strings, detail text and
 * an image list.
 */
package com.norvodor.app.model

data class Event(
    var event_idx: String? = null,
    var target: String? = null,
    var service: String? = null,
    var event_start_date: String? = null,
    var event_end_date: String? = null,
    var event_detail: String? = null,
    var event_images: ArrayList<String> = arrayListOf()
)
