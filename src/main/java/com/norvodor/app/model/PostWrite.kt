/*
 * Creates post entries from text, turning HTML breaks back into line separators.
 */
package com.norvodor.app.model

data class PostWrite(
    var id: Long = 0,
    var text: String? = null,
    var imageUri: String? = null
) {
    companion object {
        fun createWithText(text: String?): PostWrite {
            val write = PostWrite()
            write.text = text

            // Null text stays null, and only the exact "<br />" spelling is replaced.
            if (text != null) {
                // HTML line breaks become the platform line separator
                val lineSeparator = System.getProperty("line.separator")
                write.text = text.replace("<br />", lineSeparator)
            }

            return write
        }
    }
}
