/*
 * Binds one item category row, showing its name and count, and reports taps on the row to the
 * adapter's category listener. The bound category is kept so that the click handler set up once in
 * init always uses whatever row is currently shown.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import com.norvodor.app.adapter.ItemCategoryAdapter
import com.norvodor.app.model.ItemMyItemCategory
import kotlinx.android.synthetic.main.item_my_home_my_item_package.view.*

class ItemCategoryViewHolder(
    itemView: View,
    val onItemClickListener: ItemCategoryAdapter.CategoryClickListener
) : RecyclerView.ViewHolder(itemView) {

    // Holds the last category passed to bind; it is null until the first bind, so taps before then
    // do nothing.
    var category: ItemMyItemCategory? = null
        private set

    init {
        itemView.setOnClickListener {
            category?.let {
                // A null name or type is passed to the listener as an empty string.
                onItemClickListener.onCategoryClick(it.name ?: "", it.type ?: "")
            }
        }
    }

    fun bind(item: ItemMyItemCategory) {
        category = item

        with(itemView) {
            item_my_home_my_item_package_text.text = item.name
            item_my_home_my_item_package_count.text = item.count.toString()
        }
    }
}
