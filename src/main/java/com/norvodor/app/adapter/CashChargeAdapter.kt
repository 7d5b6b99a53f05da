/*
 * Lists CashCharge records in a RecyclerView using item_my_home_cash_charging rows bound by
 * CashChargeViewHolder. Data enters two ways: addItems appends and reports only the inserted
 * range, and setItems swaps in a whole list and redraws everything. The inflater is built once
 * from the constructor's context and used for every row.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.CashChargeViewHolder
import com.norvodor.app.model.CashCharge
import java.util.ArrayList

class CashChargeAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = ArrayList<CashCharge>()
    private val inflater: LayoutInflater

    enum class AccountType {
        NONACC, VACC
    }

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as CashChargeViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): CashChargeViewHolder {
        return CashChargeViewHolder(inflater.inflate(R.layout.item_my_home_cash_charging, parent, false))
    }

    fun bindHolder(holder: CashChargeViewHolder?, position: Int) {
        holder?.bind(items[position])
    }

    /**
     * The inserted range starts at the old size, so existing rows are kept; for example, 10 items
     * plus 5 new reports positions 10 to 14.
     */
    fun addItems(newItems: ArrayList<CashCharge>) {
        val previousDataSize = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(previousDataSize, newItems.size)
    }

    /**
     * A different list empties the old one before the field is switched; passing the current list
     * skips the clear, so its contents are kept.
     */
    fun setItems(newItems: ArrayList<CashCharge>) {
        if (items !== newItems) items.clear()
        items = newItems
        notifyDataSetChanged()
    }
}
