/*
 * Fills one row of the medal exchange history: the date, the number of medals exchanged, the
 * amount received and a colored result label. The result label and color come from matching the
 * item's status string against the names of the adapter's ExchangeStatus values. Each field is
 * either set or cleared on every bind, so a recycled row never keeps text from an earlier item.
 */
package com.norvodor.app.adapter.holder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.norvodor.app.R
import com.norvodor.app.adapter.MedalExchangeAdapter.ExchangeStatus
import com.norvodor.app.model.MedalExchange
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.item_my_home_exchange_history.view.*

class MedalExchangeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    // The three colors are resolved on first use from the item view's context and then reused for
    // every later bind of this holder.
    private val defaultTextColor: Int by lazy { ContextCompat.getColor(itemView.context, R.color.named_black) }
    private val completeTextColor: Int by lazy { ContextCompat.getColor(itemView.context, R.color.colorPrimary) }
    private val refuseTextColor: Int by lazy { ContextCompat.getColor(itemView.context, R.color.color_ea001c) }

    fun bind(item: MedalExchange) {
        // Rows without a creation time get empty text rather than keeping the previous item's
        // date.
        item.createDateTime?.let {
            itemView.item_my_home_exchange_history_tv_date_time.text = FormatUtil.toDateTime(it)
        } ?: run {
            itemView.item_my_home_exchange_history_tv_date_time.text = ""
        }

        itemView.item_my_home_exchange_history_tv_exchange_medal_count.text = FormatUtil.formatNumber(item.amount)
        itemView.item_my_home_exchange_history_tv_amount_received.text = FormatUtil.formatNumber(item.receiptPrice)

        // Status is compared with each enum value's toString through FormatUtil.isSameString; the
        // first match chooses the label and color.
        item.status?.let {
            when {
                FormatUtil.isSameString(it, ExchangeStatus.complete.toString()) -> {
                    itemView.item_my_home_exchange_history_tv_result.setText(R.string.exchange_complete)
                    itemView.item_my_home_exchange_history_tv_result.setTextColor(completeTextColor)
                }
                FormatUtil.isSameString(it, ExchangeStatus.reject.toString()) -> {
                    itemView.item_my_home_exchange_history_tv_result.setText(R.string.reject)
                    itemView.item_my_home_exchange_history_tv_result.setTextColor(refuseTextColor)
                }
                FormatUtil.isSameString(it, ExchangeStatus.progress.toString()) -> {
                    itemView.item_my_home_exchange_history_tv_result.setText(R.string.progress)
                    itemView.item_my_home_exchange_history_tv_result.setTextColor(defaultTextColor)
                }
                else -> {
                    itemView.item_my_home_exchange_history_tv_result.setText(R.string.apply)
                    itemView.item_my_home_exchange_history_tv_result.setTextColor(defaultTextColor)
                }
            }
        } ?: run {
            // A null status clears only the text and leaves the last color set.
            itemView.item_my_home_exchange_history_tv_result.text = ""
        }
    }

}
