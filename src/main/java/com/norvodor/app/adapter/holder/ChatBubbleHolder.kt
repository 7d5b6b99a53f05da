/*
 * Draws one chat row as a speech bubble whose side and look depend on the message type. The user's
 * own messages sit right on a blue bubble, other users' messages sit left on a white bubble, and
 * every other type is centred on a plain colour with the name hidden. Click wiring and the
 * textview_msg lookup come from ChatMessageHolder.
 */
package com.norvodor.app.adapter.holder

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.model.ChatModel

class ChatBubbleHolder(itemView: View, onItemClickListener: AdapterView.OnItemClickListener) : ChatMessageHolder(itemView, onItemClickListener) {
    /**
     * The message view's own LayoutParams object, fetched once and then changed on every bind. The
     * cast assumes the view sits in a LinearLayout.
     */
    private val magLayoutParams: LinearLayout.LayoutParams by lazy {
        textview_msg.layoutParams as LinearLayout.LayoutParams
    }

    override fun bind(item: ChatModel) {
        if (item.mType == ChatModel.TYPE.MESSAGE_BY_ME) {
            textview_name.gravity = Gravity.RIGHT
            textview_msg.setBackgroundResource(R.drawable.bg_speech_blue)
            magLayoutParams.gravity = Gravity.RIGHT
            textview_name.visibility = View.VISIBLE
        } else if (item.mType == ChatModel.TYPE.MESSAGE) {
            textview_name.gravity = Gravity.LEFT
            textview_msg.setBackgroundResource(R.drawable.bg_speech_white)
            magLayoutParams.gravity = Gravity.LEFT
            textview_name.visibility = View.VISIBLE
        } else {
            // A solid colour replaces the bubble drawable here. The colour is resolved once
            // through the lazy noticeBackground.
            textview_msg.setBackgroundColor(noticeBackground)
            magLayoutParams.gravity = Gravity.CENTER
            textview_name.visibility = View.GONE
        }
        // Reassigning the changed params makes the view lay out again with the new gravity.
        // Setting the field alone does not request a layout.
        textview_msg.layoutParams = magLayoutParams

        textview_name.text = item.mUsername
        textview_msg.text = item.mMessage
    }

    private val textview_name: TextView by lazy {
        itemView.findViewById(R.id.textview_name) as TextView
    }

    private val noticeBackground: Int by lazy {
        ContextCompat.getColor(itemView.context, R.color.color_41b40a)
    }
}
