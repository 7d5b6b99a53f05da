/*
 * Lists chat conversations with other users, using one of two row layouts picked by a remote
 * config flag. The same lazily read flag chooses the holder class in onCreateViewHolder and the
 * cast in onBindViewHolder, so the two agree within one adapter. The click listener is handed to
 * every holder, and setItems swaps in a new list and redraws everything.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.OneChatExitHolder
import com.norvodor.app.adapter.holder.OneChatItemHolder
import com.norvodor.app.model.OneChatUserModel

class OneChatUserAdapter(context: Context, private var itemList: ArrayList<OneChatUserModel> = ArrayList(), private val onOneChatListItemClickListener: OneChatUserClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Passed to each row holder. One method carries the fields of a tapped conversation, and the
	 * other carries the user behind a tapped profile.
	 */
	interface OneChatUserClickListener {

		fun onOneChatItemClicked(id: String?, userId: String?, userNickname: String?, userImage: String?, userDeviceToken: String?, chatItemTime: String?, chatItemKey: String?, title: String?, lastMessage: String?, badge: String?, hasAccess: Boolean)
		fun onUserProfileClicked(userId: String?, userName: String?, image: String?)
	}


	private var layoutInflater: LayoutInflater = LayoutInflater.from(context)
	private val isOneChatUiNew by lazy { FirebaseRemoteConfig.getInstance().getBoolean("has_onechat_new_ui") }


	fun setItems(itemList: ArrayList<OneChatUserModel>) {
		// The passed list is kept by reference, so later changes by the caller appear only after
		// the next notify.
		this.itemList = itemList
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

		return if (isOneChatUiNew) {
			val view = layoutInflater.inflate(R.layout.item_onechat_list, parent, false)
			OneChatExitHolder(view, onOneChatListItemClickListener)
		} else {
			val view = layoutInflater.inflate(R.layout.item_onechat_list_old, parent, false)
			OneChatItemHolder(view, onOneChatListItemClickListener)
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

		if (isOneChatUiNew) {
			(holder as? OneChatExitHolder)?.bindItem(itemList[position])
		} else {
			(holder as? OneChatItemHolder)?.bindItem(itemList[position])
		}

	}

	override fun getItemCount(): Int {
		return itemList.size
	}
}
