/*
 * Fills one cash-charge history row from a CashCharge. The payType string chooses the layout. For
 * the VACC type, the bank block is hidden and the vacc button is shown. For any other type, the
 * bank block shows payName, and it also shows the bank name, but only for NONACC with a non-null
 * bankName. Date, status and the three amounts are filled for every item. Null text fields become
 * an empty string, so a recycled row does not keep the previous item's text.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.norvodor.app.R.id.item_my_home_cash_charging_btn_vacc
import com.norvodor.app.R.id.item_my_home_cash_charging_ll_bank
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_add_cash
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_bank_name
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_buy_money
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_buy_status
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_charging_cash
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_date_time
import com.norvodor.app.R.id.item_my_home_cash_charging_tv_title
import com.norvodor.app.adapter.CashChargeAdapter
import com.norvodor.app.model.CashCharge
import com.norvodor.app.util.FormatUtil

class CashChargeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(item: CashCharge) {

        // A null createDateTime is never passed to FormatUtil.toDateTime; the date field is
        // cleared instead.
        if (item.createDateTime != null) {
            itemView.findViewById<TextView>(item_my_home_cash_charging_tv_date_time).text = FormatUtil.toDateTime(item.createDateTime)
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_charging_tv_date_time).text = ""
        }

        // payType is matched through FormatUtil.isSameString against the name returned by the
        // AccountType constant's toString().
        if (FormatUtil.isSameString(item.payType, CashChargeAdapter.AccountType.VACC.toString())) {
            //vacc
            itemView.findViewById<LinearLayout>(item_my_home_cash_charging_ll_bank).visibility = View.GONE
            itemView.findViewById<Button>(item_my_home_cash_charging_btn_vacc).visibility = View.VISIBLE
        } else {

            // Both visibilities are set on each branch, because a recycled row may still carry the
            // other layout from an earlier item.
            itemView.findViewById<LinearLayout>(item_my_home_cash_charging_ll_bank).visibility = View.VISIBLE
            itemView.findViewById<Button>(item_my_home_cash_charging_btn_vacc).visibility = View.GONE

            if (item.payName != null) {
                itemView.findViewById<TextView>(item_my_home_cash_charging_tv_title).text = item.payName
            } else {
                itemView.findViewById<TextView>(item_my_home_cash_charging_tv_title).text = ""
            }

            // Example: NONACC with a null bankName hides the bank name. Any other non-VACC type
            // hides it whatever bankName holds.
            if (FormatUtil.isSameString(item.payType, CashChargeAdapter.AccountType.NONACC.toString())) {
                if (item.bankName != null) {
                    itemView.findViewById<TextView>(item_my_home_cash_charging_tv_bank_name).text = item.bankName
                    itemView.findViewById<TextView>(item_my_home_cash_charging_tv_bank_name).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(item_my_home_cash_charging_tv_bank_name).text = ""
                    itemView.findViewById<TextView>(item_my_home_cash_charging_tv_bank_name).visibility = View.GONE
                }
            } else {
                itemView.findViewById<TextView>(item_my_home_cash_charging_tv_bank_name).visibility = View.GONE
            }
        }

        if (item.status != null) {
            itemView.findViewById<TextView>(item_my_home_cash_charging_tv_buy_status).text = item.status
        } else {
            itemView.findViewById<TextView>(item_my_home_cash_charging_tv_buy_status).text = ""
        }

        // The three amounts go straight to formatNumber, with no null check and no special case
        // for zero, unlike the text fields above.
        itemView.findViewById<TextView>(item_my_home_cash_charging_tv_buy_money).text = FormatUtil.formatNumber(item.payAmount)
        itemView.findViewById<TextView>(item_my_home_cash_charging_tv_charging_cash).text = FormatUtil.formatNumber(item.chargeAmount)
        itemView.findViewById<TextView>(item_my_home_cash_charging_tv_add_cash).text = FormatUtil.formatNumber(item.chargeBonus)

    }
}
