/*
 * Adapts ItemTouchHelper gestures to a Callback2. A long-press drag reports the source and target
 * adapter positions to compare, and a swipe reports the swiped position to select. Every holder
 * gets the same flags, so no row can be excluded from dragging.
 */
package com.norvodor.app.widget

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.norvodor.app.callback.Callback2

class AdapterSwipeCallback(
        private val adapter: Callback2
) : ItemTouchHelper.Callback() {
    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        // Drag flags 3 and swipe flags 0 apply to every view holder, whatever its type or
        // position.
        return ItemTouchHelper.Callback.makeMovementFlags(3, 0)
    }

    override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
        if (viewHolder != null && target != null) {
            adapter.compare(viewHolder.adapterPosition, target.adapterPosition)
        }
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {
        if (viewHolder != null) {
            adapter.select(viewHolder.adapterPosition)
        }
    }
}
