/*
 * Lists Medal entries in a RecyclerView using item_my_home_medal rows bound by MedalViewHolder.
 * addItems appends a page and reports only the new positions. setItems swaps in a whole list and
 * clearItems empties the current one, and both redraw everything. All methods change one shared
 * items field, so they are expected to run on the main thread.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.MedalViewHolder
import com.norvodor.app.model.Medal
import java.util.ArrayList

class MedalAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = ArrayList<Medal>()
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
        bindHolder(holder as MedalViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): MedalViewHolder {
        return MedalViewHolder(inflater.inflate(R.layout.item_my_home_medal, parent, false))
    }

    fun bindHolder(holder: MedalViewHolder?, position: Int) {
        holder?.bind(items[position])
    }

    /**
     * Adding 8 medals to 16 reports positions 16 to 23, so existing rows keep their views.
     */
    fun addItems(newItems: ArrayList<Medal>) {
        val previousDataSize = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(previousDataSize, newItems.size)
    }

    /**
     * A list other than the current one empties the current one first; the new list is then shared
     * with the caller, not copied.
     */
    fun setItems(newItems: ArrayList<Medal>) {
        if (items !== newItems) items.clear()
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Empties the list object itself, which after setItems is also the caller's list.
     */
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }
}
