/*
 * Shows one entry of the home menu: a title, an icon and a subtitle picked by matching the title
 * against localized string resources. bind must run before any tap, since the click listener set
 * up in init reads the stored title and hands it to the TitleClickListener. Most entries show one
 * of the user's counters, such as items, cash, medals, experience, points or gp, formatted by
 * FormatUtil. The profile entry shows a fixed subtitle instead of a number.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.adapter.HomeMenuAdapter
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.R.id as ViewIds

class MyHomeViewHolder(
        itemView: View,
        myHomeClickListener: HomeMenuAdapter.TitleClickListener
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Set by bind and read by the click listener.
     */
    private lateinit var title: String

    init {
        itemView.setOnClickListener {
            // Ignores taps while the row has no adapter position, for example after it has been
            // removed.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                myHomeClickListener.onTitleClicked(title)
            }
        }
    }

    fun bind(title: String, user: User?) {
        this.title = title

        itemView.findViewById<TextView>(ViewIds.item_my_home_tv_title).text = title
        // With a null user only the title text changes; the icon and subtitle keep whatever this
        // recycled view showed last.
        if (user != null) {
            // Titles are compared with strings from resources, so matching follows the device
            // language; a title that matches none leaves the icon and subtitle unchanged.
            if (FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.my_info)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_profile)
                // The profile entry shows a fixed subtitle rather than a counter.
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title)
                    .setText(R.string.my_home_my_info_sub_title)
            } else if (
                FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.my_home_item)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_item)
                // Each counter goes through toString and then parseAndFormatNumber before it is
                // shown.
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title).text =
                    FormatUtil.parseAndFormatNumber(user.itemCount.toString())
            } else if (
                FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.cash)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_cash)
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title).text =
                    FormatUtil.parseAndFormatNumber(user.cash.toString())
            } else if (
                FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.medal)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_medal)
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title).text =
                    FormatUtil.parseAndFormatNumber(user.paymentMedal.toString())
            } else if (
                FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.exp)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_exp)
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title).text =
                    FormatUtil.parseAndFormatNumber(user.exp.toString())
            } else if (
                FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.point)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_point)
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title).text =
                    FormatUtil.parseAndFormatNumber(user.point.toString())
            } else if (
                FormatUtil.isSameString(
                    title,
                    itemView.context.getString(R.string.gp)
                )
            ) {
                itemView.findViewById<ImageView>(ViewIds.item_my_home_iv_icon)
                    .setImageResource(R.drawable.ico_gp)
                itemView.findViewById<TextView>(ViewIds.item_my_home_tv_sub_title).text =
                    FormatUtil.parseAndFormatNumber(user.gp.toString())
            }
        }
    }
}
