/*
 * Shows one owned item with its icon, title, description, validity date, total count and remaining
 * gift count. It forwards taps on the gift and use buttons to the adapter's MessageItemListener.
 * Both click handlers are set once in init and read the item field, which bind replaces, so they
 * always act on the row currently shown.
 */
package com.norvodor.app.adapter.holder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.norvodor.app.R
import com.norvodor.app.adapter.MessageAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.model.MessageItem
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.item_my_item.view.*

class MessageItemViewHolder(itemView: View, private val onClickListener: MessageAdapter.MessageItemListener): RecyclerView.ViewHolder(itemView) {

    // Null until bind runs; both button handlers read it at click time.
    private var item: MessageItem? = null

    init {
        // The gift button reports a click only once an item is bound, and it passes the item as
        // non-null.
        itemView.item_my_item_btn_gift.setOnClickListener {
            item?.let {
                onClickListener.onItemClick(it)
            }
        }

        // The use button forwards the item through onItemLongClick without a null check, so the
        // listener must accept a null item.
        itemView.item_my_item_btn_use.setOnClickListener {
            onClickListener.onItemLongClick(item)
        }
    }

    fun bind(item: MessageItem) {
        this.item = item
        // The icon loads at small size, cross-faded, from the full item-shop URL (no thumbnail).
        itemView.item_my_item_gift_iv_ico.apply {
            AppConfig.loadImage(itemView.context, this, AppConfig.getItemShopImageUrl(item.itemId), AppState.ImageSize.SMALL, 0, null, true, false)
        }
        itemView.item_my_item_tv_title.text = item.itemName
        itemView.item_my_item_tv_description.text = item.itemDesc

        // With a validity time the date is shown in red; without one, the no_validity string is
        // shown in gray. The same item_validity_date format string is used in both cases.
        item.validDatetime?.let {
            itemView.item_my_item_tv_receive.text = itemView.context.getString(R.string.item_validity_date, FormatUtil.toDateTime(it))
            itemView.item_my_item_tv_receive.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_e50000))
        } ?: run {
            itemView.item_my_item_tv_receive.text = itemView.context.getString(R.string.item_validity_date, itemView.context.getString(R.string.no_validity))
            itemView.item_my_item_tv_receive.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_c0c0c0))
        }

        itemView.item_my_item_tv_total.text = itemView.context.getString(R.string.item_total_count, item.count)
        itemView.item_my_item_tv_present_amount.text = itemView.context.getString(R.string.item_present_amount, item.leftGiftCount)

        // The gift button is shown only while gifts remain, for example leftGiftCount 2 makes it
        // VISIBLE and 0 makes it GONE.
        if(item.leftGiftCount > 0) {
            itemView.item_my_item_btn_gift.visibility = View.VISIBLE
        } else {
            itemView.item_my_item_btn_gift.visibility = View.GONE
        }
    }

}
