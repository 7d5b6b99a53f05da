/*
 * Shows MessageItem entries in a RecyclerView with item_my_item rows built by
 * MessageItemViewHolder, which also receives the listener for click and long-click events. The
 * starting list comes from the constructor and is used directly, so addItems appends into that
 * same caller-owned list. setItems can later replace it with another list and redraw all rows.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.MessageItemViewHolder
import com.norvodor.app.model.MessageItem
import java.util.ArrayList

class MessageAdapter(context: Context, private var items: ArrayList<MessageItem>, private val listener: MessageItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as MessageItemViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): MessageItemViewHolder {
        return MessageItemViewHolder(inflater.inflate(R.layout.item_my_item, parent, false), listener)
    }

    fun bindHolder(h: MessageItemViewHolder?, position: Int) {
        h?.bind(items[position])
    }

    /**
     * Appends into whatever list is held, which may be the one passed to the constructor; with 12
     * items and 6 new, positions 12 to 17 are reported.
     */
    fun addItems(newItems: ArrayList<MessageItem>) {
        val previousDataSize = itemCount
        items.addAll(newItems)
        notifyItemRangeInserted(previousDataSize, newItems.size)
    }

    /**
     * A different list empties the old one first, which can clear the list the caller gave to the
     * constructor.
     */
    fun setItems(newItems: ArrayList<MessageItem>) {
        if (items !== newItems) items.clear()
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Both callbacks take a nullable item, so implementations must handle null.
     */
    interface MessageItemListener {
        fun onItemClick(item: MessageItem?)
        fun onItemLongClick(item: MessageItem?)
    }
}
