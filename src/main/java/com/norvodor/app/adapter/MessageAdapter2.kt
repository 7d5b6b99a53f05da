/*
 * Lists messages in a RecyclerView and keeps a per-message selection flag driven by two
 * adapter-wide switches: toolbar visibility and selection mode. Each message set, appended or
 * rechecked through updateSelection gets isSelected from shouldSelect, so the flag depends on the
 * switch and on the message's gift and point fields. Hiding the toolbar switches selection off and
 * clears every flag. getSelectedIds reads the flags back and recounts unread messages.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.MessageViewHolder
import com.norvodor.app.model.Message
import com.norvodor.app.util.FormatUtil

class MessageAdapter2(
        context: Context,
        private val compactMode: Boolean,
        private val onItemClickListener: MessageViewHolder.OnMessageClickListener)
    : RecyclerView.Adapter<MessageViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var messages = ArrayList<Message>()

    private var toolbarVisible: Boolean = false
    private var selectionEnabled: Boolean = false
    /**
     * Number of unread messages among those returned by the last getSelectedIds call; it stays
     * zero until that call first runs.
     */
    var selectedUnreadCount = 0L
        private set

    override fun onBindViewHolder(holder: MessageViewHolder?, position: Int) {
        holder?.bind(messages[position], toolbarVisible)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MessageViewHolder {
        return MessageViewHolder(
                inflater.inflate(R.layout.item_message, parent, false),
                colorFilter,
                compactMode,
                onItemClickListener)
    }

    fun getSelectedIds(): ArrayList<Long> {
        selectedUnreadCount = 0L

        // Counting happens inside map after filter, so only selected messages are counted; three
        // selected messages with one unread give three ids and a count of 1.
        return ArrayList(messages.filter { it.isSelected }.map { message ->
            if (!message.read) selectedUnreadCount++
            message.id
        })
    }

    /**
     * Compares ids, not positions: with ids 5, 7 and 9 where 7 and 9 are unread, lastMessageId 6
     * gives 2.
     */
    fun countUnreadAfter(lastMessageId: Long): Int {
        return messages.count { it.id > lastMessageId && !it.read }
    }

    fun appendMessages(messageArrayList: ArrayList<Message>) {
        val fromIndex = messages.size

        messageArrayList.forEach {
            it.isSelected = shouldSelect(it)
            messages.add(it)
        }

        notifyItemRangeInserted(fromIndex, messageArrayList.size)
    }

    fun setMessages(messageArrayList: ArrayList<Message>) {
        messageArrayList.forEach {
            it.isSelected = shouldSelect(it)
        }

        // The caller's list becomes the backing list itself, so later changes to that list change
        // the adapter's data.
        messages = messageArrayList

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    fun setToolbarVisible(visible: Boolean) {
        toolbarVisible = visible

        if (!toolbarVisible) {
            selectionEnabled = false
            messages.forEach {
                it.isSelected = false
            }
        }

        notifyDataSetChanged()
    }

    fun updateSelection(select: Boolean) {
        selectionEnabled = select

        messages.forEach {
            it.isSelected = shouldSelect(it)
        }

        notifyDataSetChanged()
    }

    private fun shouldSelect(message: Message): Boolean {
        // ITEM gifts count only once received; other messages also when no gift points were sent
        return selectionEnabled && (if (FormatUtil.isSameString(message.giftType, "ITEM")) message.recvPoint else message.recvPoint || message.sendGiftPoint <= 0)
    }

    fun removeOrMarkRead(messageId: Long, remove: Boolean) {
        (0 until itemCount).forEach { i ->
            messages[i].let {
                if (messageId == it.id) {
                    if (remove) {
                        messages.removeAt(i)
                        notifyItemRemoved(i)
                    } else {
                        it.recvPoint = true
                        notifyItemChanged(i)
                    }

                    // Stops at the first matching id, which also keeps the loop from indexing past
                    // the list after removeAt shortened it.
                    return
                }
            }
        }
    }

    /**
     * Zero saturation yields a grayscale filter, built on first use and shared by every holder.
     */
    private val colorFilter by lazy {
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        ColorMatrixColorFilter(matrix)
    }
}
