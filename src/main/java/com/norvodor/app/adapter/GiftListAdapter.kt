/*
 * Lists GiftList entries in a RecyclerView with item_my_home_gift_list rows bound by
 * GiftListViewHolder. Each row also receives the adapter's current type string, so changing type
 * changes how every row is bound. addItems appends a page, setItemsAndType replaces both the list
 * and the type together, and clearItems empties the list in place.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.GiftListViewHolder
import com.norvodor.app.model.GiftList
import java.util.ArrayList

/**
 * Passed to every bind; it changes only through setItemsAndType, which also redraws all rows.
 */
class GiftListAdapter(context: Context, private var type: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = ArrayList<GiftList>()
    private val inflater: LayoutInflater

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
        bindHolder(holder as GiftListViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): GiftListViewHolder {
        return GiftListViewHolder(inflater.inflate(R.layout.item_my_home_gift_list, parent, false))
    }

    fun bindHolder(holder: GiftListViewHolder?, position: Int) {
        holder?.bind(items[position], type)
    }

    /**
     * itemCount equals items.size here, so the reported range begins right after the last existing
     * row.
     */
    fun addItems(newItems: ArrayList<GiftList>) {
        val previousDataSize = itemCount
        items.addAll(newItems)
        notifyItemRangeInserted(previousDataSize, newItems.size)
    }

    /**
     * List and type change together before one full redraw, so no row is ever bound with a new
     * list and the old type; a different list first empties the old one.
     */
    fun setItemsAndType(newItems: ArrayList<GiftList>, type: String) {
        if (items !== newItems) items.clear()
        items = newItems
        this.type = type
        notifyDataSetChanged()
    }

    /**
     * Empties the current list object, so a list handed over through setItemsAndType is emptied
     * for its caller as well.
     */
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }


}
