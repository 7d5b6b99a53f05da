/*
 * Scrolls the chat list to its newest item whenever the view's bottom edge moves, such as when the
 * soft keyboard resizes it, and marks the activity as at the bottom.
 */
package com.norvodor.app

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Chatting
 * 채팅이 등록되거나 수신되면 레이아웃 갱신시 스크롤 자동 업데이트
 */
internal class ScrollToBottomListener(private val recyclerView: RecyclerView, private val activity: OneChatActivityOld) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Empty lists are skipped because the target would be -1; a change to only left, top or
        // right does nothing.
        if (bottom != oldBottom && recyclerView.adapter.itemCount > 0) {
            recyclerView.scrollToPosition(recyclerView.adapter.itemCount - 1)
            activity.scrolledToBottom = true
        }
    }
}
