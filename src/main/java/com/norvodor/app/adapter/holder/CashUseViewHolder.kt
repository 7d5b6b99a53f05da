/*
 * Fills one cash-use history row from a CashUse. Each field is set on both branches of its check,
 * so a recycled row never shows the previous item's values. Null or blank text becomes an empty
 * string or a hidden view. The type and status strings each pick one of two string resources.
 * Counts and amounts that are not positive show "0".
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id.item_my_home_cash_use_tv_buy
import com.norvodor.app.R.id.item_my_home_cash_use_tv_buy_count
import com.norvodor.app.R.id.item_my_home_cash_use_tv_content
import com.norvodor.app.R.id.item_my_home_cash_use_tv_date_time
import com.norvodor.app.R.id.item_my_home_cash_use_tv_status
import com.norvodor.app.R.id.item_my_home_cash_use_tv_title
import com.norvodor.app.R.id.item_my_home_cash_use_tv_total_amount
import com.norvodor.app.adapter.CashUseAdapter
import com.norvodor.app.model.CashUse
import com.norvodor.app.util.FormatUtil

class CashUseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: CashUse) {
        // A null createDateTime clears the date field rather than being formatted.
        if (item.createDateTime != null) {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_date_time).text = FormatUtil.toDateTime(item.createDateTime)
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_date_time).text = ""
        }

        if (item.name != null) {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_title).text = item.name
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_title).text = ""
        }

        // The memo view is shown only when memo is non-null and FormatUtil.isBlank returns false
        // for it; otherwise it is hidden and emptied.
        if (item.memo != null && !FormatUtil.isBlank(item.memo)) {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_content).visibility = View.VISIBLE
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_content).text = item.memo
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_content).visibility = View.GONE
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_content).text = ""
        }

        if (item.type != null) {
            // BUY picks item_receive_buy. Any other non-null type, whatever its value, falls back
            // to gift_ko.
            if (FormatUtil.isSameString(item.type, CashUseAdapter.UseType.BUY.toString())) {
                itemView.findViewById<TextView>(item_my_home_cash_use_tv_buy).text = itemView.context.getString(R.string.item_receive_buy)
            } else {
                itemView.findViewById<TextView>(item_my_home_cash_use_tv_buy).text = itemView.context.getString(R.string.gift_ko)
            }
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_buy).text = ""
        }

        // A count of zero or below, e.g. -1, is shown as the literal "0" instead of being
        // formatted. A positive count is widened to Long for formatNumber.
        if (item.count > 0) {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_buy_count).text = FormatUtil.formatNumber(item.count.toLong())
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_buy_count).text = "0"
        }

        // Same rule as count: an amount of 0 or below shows "0" instead of going through
        // formatNumber.
        if (item.amount > 0) {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_total_amount).text = FormatUtil.formatNumber(item.amount)
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_total_amount).text = "0"
        }

        if (item.status != null) {
            // Only COMPLETE maps to buy_complete; every other non-null status is shown as
            // app_cancel.
            if (FormatUtil.isSameString(item.status, CashUseAdapter.UseStatus.COMPLETE.toString())) {
                itemView.findViewById<TextView>(item_my_home_cash_use_tv_status).text = itemView.context.getString(R.string.buy_complete)
            } else {
                itemView.findViewById<TextView>(item_my_home_cash_use_tv_status).text = itemView.context.getString(R.string.app_cancel)
            }
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_use_tv_status).text = ""
        }

    }
}
