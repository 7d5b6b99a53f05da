/*
 * Feeds a list of chat entries to a RecyclerView and keeps it near 500 entries. getItemViewType
 * splits items into messages (received or sent by me) and notices. For messages,
 * createOneChatViewHolder inflates either a bubble layout or an older styled layout, chosen by a
 * remote config flag, and for notices it inflates a notice layout; every holder gets the click
 * listener. addItem trims the front of the list before appending and returns the new item's index.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.ChatBubbleHolder
import com.norvodor.app.adapter.holder.ChatMessageHolder
import com.norvodor.app.adapter.holder.ChatStyledMessageHolder
import com.norvodor.app.model.ChatModel

class OneChatAdapter(
		context: Context,
		private var itemList: ArrayList<ChatModel> = ArrayList(),
		private var onItemClickListener: AdapterView.OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private var messageViewType = 0
	private val noticeViewType = 1
	private val maxItemCount = 500
	private var layoutInflater: LayoutInflater = LayoutInflater.from(context)
	/**
	 * The flag is read once per adapter on first use, so a config change only affects adapters
	 * created later.
	 */
	private val isOneChatUiNew by lazy { FirebaseRemoteConfig.getInstance().getBoolean("has_onechat_new_ui") }

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
		return createOneChatViewHolder(parent, viewType)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
		// The cast holds because createOneChatViewHolder returns only ChatMessageHolder or its
		// subtypes.
		bindOneChatViewHolder(holder as ChatMessageHolder?, position)
	}

	fun createOneChatViewHolder(parent: ViewGroup?, viewType: Int): ChatMessageHolder {
		return if (viewType == messageViewType) {

			if (isOneChatUiNew) {
				val view = layoutInflater.inflate(R.layout.item_one_chat, parent, false)
				ChatBubbleHolder(view, onItemClickListener)
			} else {
				val view = layoutInflater.inflate(R.layout.item_one_chat_old, parent, false)
				ChatStyledMessageHolder(view, onItemClickListener)
			}


		} else {
			val view = layoutInflater.inflate(R.layout.item_one_chat_notice, parent, false)
			ChatMessageHolder(view, onItemClickListener)
		}
	}

	override fun getItemViewType(position: Int): Int {
		val item = itemList[position]
		return if (item.mType == ChatModel.TYPE.MESSAGE || item.mType == ChatModel.TYPE.MESSAGE_BY_ME) {
			messageViewType
		} else {
			noticeViewType
		}
	}

	override fun getItemCount(): Int {
		return itemList.size
	}

	fun bindOneChatViewHolder(holder: ChatMessageHolder?, position: Int) {
		holder?.bind(itemList[position])
	}

	fun addItem(item: ChatModel): Int {
		removeOldestItems()
		val index = itemList.size
		itemList.add(item)
		notifyItemInserted(index)
		return index
	}

	private fun removeOldestItems() {
		// Once the list exceeds 500, the two oldest entries are removed. At 501 items this drops
		// the list to 499, the append in addItem brings it back to 500, and the next add grows it
		// to 501 again.
		if (maxItemCount < itemCount) {
			itemList.removeAt(0)
			itemList.removeAt(0)
			notifyItemRangeRemoved(0, 2)
		}
	}
}
