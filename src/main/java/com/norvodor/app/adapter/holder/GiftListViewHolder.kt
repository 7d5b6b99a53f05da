/*
 * Fills one gift history row from a GiftList, with the caller's type string choosing which
 * nickname field to show. Each text field is cleared when its value is null, so a recycled row
 * keeps nothing from the previous item.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.norvodor.app.R.id.item_my_home_gift_list_tv_date_time
import com.norvodor.app.R.id.item_my_home_gift_list_tv_item
import com.norvodor.app.R.id.item_my_home_gift_list_tv_nick_name
import com.norvodor.app.home.GiftListFragment
import com.norvodor.app.model.GiftList
import com.norvodor.app.util.FormatUtil

class GiftListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    fun bind(item: GiftList, type: String) {

        // A null createDatetime is not formatted; the date field is cleared instead.
        if (item.createDatetime != null) {
            itemView.findViewById<TextView>(item_my_home_gift_list_tv_date_time).text = FormatUtil.toDateTime(item.createDatetime)
        } else {
            itemView.findViewById<TextView>(item_my_home_gift_list_tv_date_time).text = ""
        }

        // A type matching the receive constant's toString() shows itemSendNickName. Any other type
        // string, including one that matches no GiftListType constant, shows itemGiftNickName.
        if (FormatUtil.isSameString(type, GiftListFragment.GiftListType.receive.toString())) {
            if (item.itemSendNickName != null) {
                itemView.findViewById<TextView>(item_my_home_gift_list_tv_nick_name).text = item.itemSendNickName
            } else {
                itemView.findViewById<TextView>(item_my_home_gift_list_tv_nick_name).text = ""
            }

        } else {
            if (item.itemGiftNickName != null) {
                itemView.findViewById<TextView>(item_my_home_gift_list_tv_nick_name).text = item.itemGiftNickName
            } else {
                itemView.findViewById<TextView>(item_my_home_gift_list_tv_nick_name).text = ""
            }
        }

        // itemName is shown as it is, with no formatting.
        if (item.itemName != null) {
            itemView.findViewById<TextView>(item_my_home_gift_list_tv_item).text = item.itemName
        } else {
            itemView.findViewById<TextView>(item_my_home_gift_list_tv_item).text = ""
        }
    }
}
