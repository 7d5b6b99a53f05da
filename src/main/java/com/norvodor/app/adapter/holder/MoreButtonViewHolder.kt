/*
 * Row holding one button; each click is forwarded to the NoticeAdapter listener's onMoreClick,
 * with no bound data or position.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import com.norvodor.app.adapter.NoticeAdapter
import com.norvodor.app.R.id as ViewIds

class MoreButtonViewHolder(
    itemView: View,
    val onItemClickListener: NoticeAdapter.OnItemClickListener
) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.findViewById<Button>(ViewIds.button_more).setOnClickListener { onItemClickListener.onMoreClick() }
    }
}
