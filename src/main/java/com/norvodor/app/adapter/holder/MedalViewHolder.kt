/*
 * Fills one medal history row with its date, content, signed medal change and the balance held
 * after it. Null date or content clears the field so that recycled rows show no old values.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import com.norvodor.app.R
import com.norvodor.app.model.Medal
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.item_my_home_medal.view.*

class MedalViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    fun bind(item: Medal){
        item.createDateTime?.let {
            itemView.item_my_home_medal_tv_date_time.text = FormatUtil.toDateTime(it)
        } ?: run {
            itemView.item_my_home_medal_tv_date_time.text = ""
        }

        item.content?.let {
            itemView.item_my_home_medal_tv_content.text = it
        } ?: run {
            itemView.item_my_home_medal_tv_content.text = ""
        }

        // Positive amounts use the plus_view format string around the formatted number, zero is
        // written as a literal "0", and negative amounts go straight to FormatUtil.formatNumber.
        if(item.amount > 0) {
            itemView.item_my_home_medal_tv_medal.text = itemView.context.getString(R.string.plus_view, FormatUtil.formatNumber(item.amount))
        } else if(item.amount == 0L){
            itemView.item_my_home_medal_tv_medal.text = "0"
        } else {
            itemView.item_my_home_medal_tv_medal.text = FormatUtil.formatNumber(item.amount)
        }

        // The balance is always shown through formatNumber, whatever the sign of the amount.
        itemView.item_my_home_medal_tv_hold_medal.text = FormatUtil.formatNumber(item.balance)
    }

}
