/*
 * Lists MedalExchange records in a RecyclerView using item_my_home_exchange_history rows bound by
 * MedalExchangeViewHolder. addItems appends and reports only the inserted range, while setItems
 * replaces the list and redraws every row. ExchangeStatus names the four states an exchange can be
 * in.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.MedalExchangeViewHolder
import com.norvodor.app.model.MedalExchange
import java.util.ArrayList

class MedalExchangeAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = ArrayList<MedalExchange>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The constants are lower case, and Kotlin's valueOf matches names exactly, so only lower-case
     * text converts to these values.
     */
    enum class ExchangeStatus {
        progress, reject, complete, ready
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as MedalExchangeViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): MedalExchangeViewHolder {
        return MedalExchangeViewHolder(inflater.inflate(R.layout.item_my_home_exchange_history, parent, false))
    }

    fun bindHolder(holder: MedalExchangeViewHolder?, position: Int) {
        holder?.bind(items[position])
    }

    /**
     * The range starts at the old size; with 5 existing and 3 new records, positions 5 to 7 are
     * reported.
     */
    fun addItems(newItems: ArrayList<MedalExchange>) {
        val previousDataSize = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(previousDataSize, newItems.size)
    }

    /**
     * Passing the list already held skips the clear; any other list empties the old one and is
     * then shared, not copied.
     */
    fun setItems(newItems: ArrayList<MedalExchange>) {
        if (items !== newItems) items.clear()
        items = newItems
        notifyDataSetChanged()
    }
}
