/*
 * Keeps OneChatActivityOld.scrolledToBottom current: when scrolling stops, it is true only if the
 * last item is visible, and during a drag or settle it is false.
 */
package com.norvodor.app

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

internal class ScrollStateListener(private val recyclerView: RecyclerView, private val activity: OneChatActivityOld) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        activity.scrolledToBottom = if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // With 10 items, last visible position 9 gives true and 8 gives false.
            this.recyclerView.adapter.itemCount - 1 <= (this.recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        } else false
    }
}
