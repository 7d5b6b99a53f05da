/*
 * Shows ItemMyItemCategory entries in a RecyclerView using item_my_home_my_item rows built by
 * ItemCategoryViewHolder. The CategoryClickListener given to the constructor goes to every holder
 * at creation, so taps go straight from the rows to the screen that owns the adapter.
 * setCategories is the only way data comes in, and it redraws every row.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.ItemCategoryViewHolder
import com.norvodor.app.model.ItemMyItemCategory
import java.util.ArrayList

class ItemCategoryAdapter(context: Context, private val listener: CategoryClickListener) : android.support.v7.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = ArrayList<ItemMyItemCategory>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as ItemCategoryViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): ItemCategoryViewHolder {
        return ItemCategoryViewHolder(inflater.inflate(R.layout.item_my_home_my_item,parent, false),listener)
    }

    /**
     * index must lie within the current list, or the lookup throws before the null check on holder
     * is reached.
     */
    fun bindHolder(holder: ItemCategoryViewHolder?, index: Int) {
        val c = items[index]
        holder?.bind(c)
    }

    /**
     * Keeps the caller's list without copying or clearing, so later edits to that list show only
     * after the next notify call.
     */
    fun setCategories(categoryList: ArrayList<ItemMyItemCategory>) {
        items = categoryList
        notifyDataSetChanged()
    }

    /**
     * ItemCategoryViewHolder receives this in createHolder; the category and sub-category strings
     * it sends come from that holder.
     */
    interface CategoryClickListener {
        fun onCategoryClick(category: String, subCategory: String)
    }

}
