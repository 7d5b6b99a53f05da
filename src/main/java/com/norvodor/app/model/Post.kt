/*
 * Builds the HTML body of a post from an ordered list of written entries. The result is an intro
 * paragraph, then an image tag for each entry with an image URI or an escaped paragraph for each
 * text entry. Every string taken from an entry passes through escapeHtml before it is inserted.
 */
package com.norvodor.app.model

import java.util.ArrayList

data class Post(var category: String? = null, var title: String? = null, var content: String? = null) {
    companion object {
        fun getContent(postWrites: ArrayList<PostWrite>, info: String): String {
            val content = StringBuilder()

            // An empty list gives an empty string, and info is dropped as well.
            if (postWrites.size > 0) {
                content.append("<p>")
                content.append(info)
                content.append("<p>")

                for (write in postWrites) {
                    val imageUri = write.imageUri

                    // A non-empty image URI wins over any text in the same entry. An entry without
                    // one must have non-null text, or the !! throws.
                    if (imageUri != null && !imageUri.isEmpty()) {
                        content.append("<img src='")
                        content.append(escapeHtml(imageUri))
                        content.append("' class='picker-photo photo-center' />")
                        content.append("<br>")
                    } else {
                        val text = write.text

                        content.append("<p>")
                        // Escaping runs before newlines become <br/>, so the inserted tags are not
                        // escaped. \r\n is replaced first, so "a\r\nb" gives one break
                        // ("a<br/>b"), not two.
                        content.append(escapeHtml(text!!).replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>"))
                        content.append("</p>")
                    }
                }
            }

            return content.toString()
        }

        /**
         * Escapes "&" along with the other characters, so "a<b" becomes "a&lt;b" and existing
         * entities are escaped again.
         */
        private fun escapeHtml(value: String): String {
            val out = StringBuilder(value.length)
            for (c in value) {
                when (c) {
                    '&' -> out.append("&amp;")
                    '<' -> out.append("&lt;")
                    '>' -> out.append("&gt;")
                    '"' -> out.append("&quot;")
                    '\'' -> out.append("&#39;")
                    else -> out.append(c)
                }
            }
            return out.toString()
        }
    }
}
