/*
 * Lists CashUse records in a RecyclerView with item_my_home_cash_use rows bound by
 * CashUseViewHolder. addItems appends and reports just the new range. setItems replaces the whole
 * list through replaceItems and redraws all rows. UseType and UseStatus give fixed names for two
 * kinds of use and two end states.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.CashUseViewHolder
import com.norvodor.app.model.CashUse
import java.util.ArrayList

class CashUseAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<CashUse> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    enum class UseType {
        BUY, GIFT
    }

    enum class UseStatus {
        COMPLETE, CANCEL
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as CashUseViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): CashUseViewHolder {
        return CashUseViewHolder(inflater.inflate(R.layout.item_my_home_cash_use, parent, false))
    }

    fun bindHolder(holder: CashUseViewHolder?, position: Int) {
        holder?.bind(items[position])
    }

    /**
     * With 20 rows and 10 new ones, positions 20 to 29 are reported as inserted, so rows already
     * on screen are not rebound.
     */
    fun addItems(newItems: ArrayList<CashUse>) {
        val previousDataSize = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(previousDataSize, newItems.size)
    }

    /**
     * Only a list other than the current one causes the clear, so handing back the same list keeps
     * its items.
     */
    fun setItems(newItems: ArrayList<CashUse>) {
        if (items !== newItems) items.clear()
        replaceItems(newItems)
        notifyDataSetChanged()
    }

    /**
     * Points the field at the caller's list without copying it, so the caller and the adapter
     * share one list from here on.
     */
    private fun replaceItems(newItems: ArrayList<CashUse>) {
        items = newItems
        notifyDataSetChanged()
    }
}
