/*
 * Describes an uploaded file by name, size, content type and URL; the size defaults to 0.
 */
package com.norvodor.app.model

data class UploadProfileResponse (
    var fileName: String? = null,
    var fileSize: Int = 0,
    var fileContentType: String? = null,
    var attachmentUrl: String? = null
)
