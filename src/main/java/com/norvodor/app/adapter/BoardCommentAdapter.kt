/*
 * Shows a board post followed by a comment header and its comments in one RecyclerView list of
 * mixed objects. getItemViewType maps each item's class to an int, onCreateViewHolder turns that
 * int into a layout and holder, and onBindViewHolder picks the binding by the holder's class.
 * Callers fill the public items list through addItem, which redraws the whole list on each call.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.BoardContentHolder
import com.norvodor.app.adapter.holder.BoardPlainHolder
import com.norvodor.app.adapter.holder.CommentHolder
import com.norvodor.app.model.Board
import com.norvodor.app.model.Comment
import com.norvodor.app.model.CommentHeader

class BoardCommentAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

	val items: ArrayList<Any> = ArrayList()


	/**
	 * The view type ints must all differ, because onCreateViewHolder tests for the board type
	 * first, then the header type, and treats any other value as a comment.
	 */
	private val commentHeaderViewType: Int = 10
	private val commentViewType: Int = 1
	private var boardViewType: Int = 0


	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
		return if (viewType == boardViewType) {
			val topView = layoutInflater.inflate(R.layout.item_community_holder_content_top, parent, false)
			BoardContentHolder(topView)
		} else if (viewType == commentHeaderViewType) {
			val commentHeaderView = layoutInflater.inflate(R.layout.item_qna_comment_head, parent, false)
			BoardPlainHolder(commentHeaderView)
		} else {
			val commentView = layoutInflater.inflate(R.layout.item_qna_comment, parent, false)
			CommentHolder(commentView)
		}
	}

	override fun getItemViewType(position: Int): Int {
		val item = items[position]
		// Any item that is neither a Board nor a CommentHeader gets the comment type, but it is
		// bound only if it is a Comment.
		return when (item) {
			is Board -> boardViewType
			is CommentHeader -> commentHeaderViewType
			else -> commentViewType
		}
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
		if (holder is BoardContentHolder) {
			(items[0] as? Board)?.let {
				holder.bind(it)
			}
		} else if (holder is BoardPlainHolder) {
			// the comment header has nothing to bind
		} else if (holder is CommentHolder) {
			(items[position] as? Comment)?.let {
				holder.bind(it)
			}
		}
	}

	fun addItem(item: Any) {
		items.add(item)
		notifyDataSetChanged()
	}
}
