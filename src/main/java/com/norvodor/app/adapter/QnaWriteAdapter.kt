/*
 * Holds the blocks of a Q&A post being written, each a text or image entry, and lets the user
 * reorder them. The list starts with one empty text block. addWriteItem appends a new block plus a
 * trailing blank one, and compare moves a block by adjacent swaps for drag reordering. Each holder
 * is given view type 1 for blocks with an image URI and 0 otherwise, and the count helpers tell
 * callers how many blocks carry images or text.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.QnaWriteViewHolder
import com.norvodor.app.callback.Callback2
import com.norvodor.app.model.PostWrite
import java.util.Collections

class QnaWriteAdapter(context: Context,
                      private val onQnaWriteListener: QnaWriteListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Callback2 {

	interface QnaWriteListener {
		fun onRemoveClicked(position: Int)
		fun onAddClicked()
	}


	private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
	private var itemList: ArrayList<PostWrite> = ArrayList()

	init {
		itemList.add(PostWrite.createWithText(""))
	}

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
		return createWriteViewHolder(parent, viewType)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
		bindWriteViewHolder(holder as QnaWriteViewHolder?, position)
	}

	fun getWriteItems(): ArrayList<PostWrite> {
		// Returns the live list, so callers see and can change the adapter's contents.
		return itemList
	}

	fun getWriteItem(position: Int): PostWrite {
		return itemList[position]
	}

	fun removeWriteItem(position: Int) {
		itemList.removeAt(position)
		notifyItemRemoved(position)
	}

	fun addWriteItem(item: PostWrite) {
		var index = itemList.size

		// Delete latest if it is empty
		if (index > 0) {
			val latestIndex = index - 1
			val latestItem = itemList[latestIndex]
			// A trailing block with neither image nor text is dropped first, so only one blank
			// block sits at the end: adding B to [A, blank] gives [A, B, blank].
			if (latestItem.imageUri.isNullOrEmpty() && latestItem.text.isNullOrEmpty()) {
				itemList.removeAt(latestIndex)
				notifyItemRemoved(latestIndex)
				index = itemList.size
			}
		}

		itemList.add(item)
		itemList.add(PostWrite())
		notifyItemRangeInserted(index, 2)
	}

	fun createWriteViewHolder(parent: ViewGroup?, viewType: Int): QnaWriteViewHolder {
		val view = layoutInflater.inflate(R.layout.item_qna_write, parent, false)
		return QnaWriteViewHolder(view, viewType, onQnaWriteListener)
	}

	override fun getItemCount(): Int {
		return itemList.size
	}

	override fun getItemViewType(position: Int): Int {
		val imageUri = itemList[position].imageUri
		return if (imageUri.isNullOrEmpty()) {
			0
		} else {
			1
		}
	}

	fun bindWriteViewHolder(holder: QnaWriteViewHolder?, position: Int) {
		holder?.bind(itemList[position], position)
	}


	override fun compare(fromPosition: Int, toPosition: Int): Boolean {
		// Moving from 0 to 2 swaps positions 0 and 1, then 1 and 2, so the moved block lands at 2
		// and the blocks in between shift up by one.
		if (fromPosition < toPosition) {
			for (i in fromPosition until toPosition) {
				Collections.swap(itemList, i, i + 1)
			}
		} else {
			// fromPosition >= toPosition
			for (i in fromPosition downTo toPosition + 1) {
				Collections.swap(itemList, i, i - 1)
			}
		}
		notifyItemMoved(fromPosition, toPosition)
		return true
	}


	override fun select(position: Int) {

	}

	fun countItemsWithImage(): Int {
		return countMatchingItems(true)
	}

	fun countItemsWithText(): Int {
		return countMatchingItems(false)
	}

	/**
	 * Count items matching specific criteria.
	 * If hasImage is null, all items are counted.
	 * If hasImage is true, only items with images are counted.
	 * If hasImage is false, only items with text are counted.
	 */
	fun countMatchingItems(hasImage: Boolean? = null): Int {
		var count = 0
		for (item in itemList) {
			// A block with both an image and text counts toward both the image total and the text
			// total.
			if (hasImage != null) {
				if (hasImage) {
					if (!item.imageUri.isNullOrEmpty()) {
						count++
					}
				} else {
					if (!item.text.isNullOrEmpty()) {
						count++
					}
				}
			} else {
				count++
			}
		}
		return count
	}

	companion object
}
