/*
 * Holds a notification's fields as nullable strings with no defaults, so the primary constructor
 * needs all thirteen arguments.
 */
package com.norvodor.app.model

data class FCMModel(
    var title: String?,
    var body: String?,
    var topic: String?,
    var sound: String?,
    var badge: String?,
    var category: String?,
    var component: String?,
    var componentId: String?,
    var url: String?,
    var notificationText: String?,
    var notificationImgUrl: String?,
    var notificationType: String?,
    var notificationSound: String?,
) {
    /**
     * Sets only category, component, componentId and url; the other nine fields become null.
     */
    constructor(category: String?, component: String?, componentId: String?, url: String?): this(null, null, null, null, null, category, component, componentId, url, null, null, null, null)
}
