/*
 * Lists app notices with an optional trailing "more" row and routes each position to one of three
 * holders. getItemViewType returns -1 for the more row, 0 for plain notices and the notice id for
 * web-content notices. onCreateViewHolder maps any other value to the web layout. The list passed
 * in is edited in place.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.MoreButtonViewHolder
import com.norvodor.app.adapter.holder.NoticeViewHolder
import com.norvodor.app.adapter.holder.NoticeViewHolder2
import com.norvodor.app.model.AppNotice

class NoticeAdapter(context: Context, private val itemList: ArrayList<AppNotice>, private val onItemClickListener: OnItemClickListener,
                    private val todayStr: String)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater = LayoutInflater.from(context)
    private var showMore = true

    interface OnItemClickListener {
        fun onItemClick(item: AppNotice, position: Int)
        fun onMoreClick()
    }

    fun addAll(itemList: ArrayList<AppNotice>) {
        this.itemList.addAll(itemList)
        notifyDataSetChanged()
    }

    fun insertItem(item: AppNotice, position: Int) {
        itemList.add(position, item)
        notifyItemInserted(position)
    }

    /**
     * Adapter positions equal list indices because the more row is always last, so position must
     * be a valid list index.
     */
    fun removeItem(position: Int) {
        itemList.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Sends no notification, so the extra row appears or disappears only on the caller's next
     * refresh. An empty list shows no rows either way.
     */
    fun setShowMore(flag: Boolean) { this.showMore = flag }

    // One extra row for the "more" button when it is shown
    override fun getItemCount(): Int = if (itemList.size > 0) itemList.size + (if (showMore) 1 else 0) else 0

    override fun getItemViewType(position: Int): Int {
        // With three notices and showMore on, the count is 4. Position 3 is then the more row, and
        // positions 0 to 2 index itemList directly.
        return if (showMore && position == itemCount - 1) {
            -1
        } else {
            // Web-content notices use their id as view type
            if (itemList[position].isContentView) itemList[position].id.toInt() else 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            NoticeViewHolder2(layoutInflater.inflate(R.layout.item_notice, parent, false), onItemClickListener)
        } else if(viewType == -1) {
            MoreButtonViewHolder(layoutInflater.inflate(R.layout.item_more, parent, false), onItemClickListener)
        } else {
            NoticeViewHolder(layoutInflater.inflate(R.layout.item_notice_web, parent, false))
        }
    }

    /**
     * The more-row holder is not bound here; its constructor gives it the listener.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        if (viewHolder is NoticeViewHolder2) {
            viewHolder.bindNotice(itemList[position], todayStr)
        } else if (viewHolder is NoticeViewHolder) {
            viewHolder.bind(itemList[position])
        }
    }
}
