/*
 * Base chat row holder: bind puts the message text into textview_msg, and taps on the whole row go
 * to an AdapterView-style listener. Subclasses override bind to add styling.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.model.ChatModel

open class ChatMessageHolder(itemView: View, private var onItemClickListener: AdapterView.OnItemClickListener): RecyclerView.ViewHolder(itemView) {
    open fun bind(item: ChatModel) {
        textview_msg.text = item.mMessage
    }

    init {
        // Always reports a null parent, position 0 and id 0, so the listener can only tell rows
        // apart by the view.
        itemView.setOnClickListener { _ -> onItemClickListener.onItemClick(null, itemView, 0, 0) }
    }

    val textview_msg: TextView by lazy {
        itemView.findViewById(R.id.textview_msg) as TextView
    }
}
