/*
 * Binds one alarm entry to a RecyclerView row. bind picks an icon from relatedToPost and type,
 * fills the content and time, and sets the read label's text and checked state from confirm. A
 * click on the row sends the position last given to bind to the shared
 * AdapterView.OnItemClickListener, then marks the row's read label as checked.
 */
package com.norvodor.app.adapter.holder

import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id.alram_item_content
import com.norvodor.app.R.id.alram_item_icon
import com.norvodor.app.R.id.alram_item_read
import com.norvodor.app.R.id.alram_item_time
import com.norvodor.app.model.AlramModel
import com.norvodor.app.util.FormatUtil

class AlarmViewHolder(itemView: View, onItemClickListener: AdapterView.OnItemClickListener) : RecyclerView.ViewHolder(itemView) {

    val itemClickListener: AdapterView.OnItemClickListener
    /**
     * Holds the position from the latest bind call. The click handler reads it, so bind must run
     * before a click can report the right row.
     */
    private var position: Int = 0

    init {
        itemClickListener = onItemClickListener
        itemView.setOnClickListener {
            // Parent and view are passed as null and the id as 0, so the listener can only rely on
            // the position argument.
            itemClickListener.onItemClick(null, null, position, 0)
            // Only the views change here, using the same text and checked state that bind sets for
            // a confirmed item. A later bind redraws them from item.confirm.
            itemView.findViewById<CheckedTextView>(alram_item_read).text = "확인완료"
            itemView.findViewById<CheckedTextView>(alram_item_read).isChecked = true
        }
    }

    fun bind(item: AlramModel, position: Int) {

        this.position = position

        // relatedToPost takes precedence over type, so a post-related item with type "GIFT_ITEM"
        // still gets the bbs icon. Only "GIFT_ITEM" gets the gift icon; any other type, or a null
        // type, gets the msg icon.
        if (item.relatedToPost) {
            itemView.findViewById<ImageView>(alram_item_icon).setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, R.drawable.selector_alram_list_icon_bbs, null))
        } else if (item.type != null) {
            if (item.type == "GIFT_ITEM") {
                itemView.findViewById<ImageView>(alram_item_icon).setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, R.drawable.selector_alram_list_icon_gift, null))
            } else {
                itemView.findViewById<ImageView>(alram_item_icon).setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, R.drawable.selector_alram_list_icon_msg, null))
            }
        } else {
            itemView.findViewById<ImageView>(alram_item_icon).setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, R.drawable.selector_alram_list_icon_msg, null))
        }

        itemView.findViewById<TextView>(alram_item_content).text = item.content
        itemView.findViewById<TextView>(alram_item_time).text = FormatUtil.toSpaceSeparated(item.createdDateTime)
        if (item.confirm) {
            itemView.findViewById<CheckedTextView>(alram_item_read).text = "확인완료"
            itemView.findViewById<CheckedTextView>(alram_item_read).isChecked = true
        } else {
            itemView.findViewById<CheckedTextView>(alram_item_read).text = "읽지않음"
            itemView.findViewById<CheckedTextView>(alram_item_read).isChecked = false
        }
    }
}
