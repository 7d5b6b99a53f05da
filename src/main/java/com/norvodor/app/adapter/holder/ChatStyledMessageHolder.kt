/*
 * Draws a chat row as one HTML-styled line in textview_msg. bind first reads the message's
 * comma-separated style codes to choose the name and message colours. It then fills a string
 * resource format with those colours and the HTML-escaped name and text, and converts the result
 * through UiUtil.fromHtmlCompat.
 */
package com.norvodor.app.adapter.holder

import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.model.ChatModel
import com.norvodor.app.util.UiUtil

class ChatStyledMessageHolder(itemView: View, onItemClickListener: AdapterView.OnItemClickListener) : ChatMessageHolder(itemView, onItemClickListener) {
    override fun bind(item: ChatModel) {
        var usernameColor = "#000000"
        var messageColor = "#333333"

        // Codes apply in order, so a later code for the same target wins: "c_m,c_r" leaves
        // usernameColor at #E02012. Unknown codes are ignored and keep the defaults.
        if (item.mStyle.isNotEmpty()) {
            for (style in item.mStyle.split(",")) {
                when (style) {
                    "b_b" -> messageColor = "#1287EB"
                    "c_m" -> usernameColor = "#FF69B4"
                    "c_r" -> usernameColor = "#E02012"
                    "c_b" -> usernameColor = "#0988CB"
                    "c_p" -> usernameColor = "#990099"
                    "c_g" -> usernameColor = "#1C701C"
                }
            }
        }

        val styledLine: String
        if (item.mType == ChatModel.TYPE.MESSAGE_BY_ME) {
            val format: Int = R.string.chatting_format_message_by_me
            // Own messages use a fixed message colour, not messageColor. Name and text are escaped
            // so their characters show as literal text, not markup.
            styledLine = itemView.context.getString(format, usernameColor, TextUtils.htmlEncode(item.mUsername ?: ""), TextUtils.htmlEncode(item.mMessage ?: ""), "#ef5b12")
        } else if (item.mType == ChatModel.TYPE.MESSAGE) {
            val format: Int = R.string.chatting_format_message
            styledLine = itemView.context.getString(format, usernameColor, TextUtils.htmlEncode(item.mUsername ?: ""), TextUtils.htmlEncode(item.mMessage ?: ""), messageColor)
        } else {
            // Other types pass mMessage unescaped, so any markup it holds is rendered by
            // fromHtmlCompat.
            styledLine = item.mMessage
        }

        textview_msg.text = UiUtil.fromHtmlCompat(styledLine)
    }

    private val textview_name: TextView by lazy {
        itemView.findViewById(R.id.textview_name) as TextView
    }

    @Suppress("unused")
    private val noticeBackground: Int by lazy {
        ContextCompat.getColor(itemView.context, R.color.color_41b40a)
    }
}
