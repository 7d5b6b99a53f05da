/*
 * Shows Q&A board posts as a RecyclerView list with a single row type, and each row gets the
 * listener used to open a post. setBoards replaces the list and redraws it, while appendBoards
 * adds a page to the end and notifies only the inserted range.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.BoardItemHolder
import com.norvodor.app.model.Board

class QnaListAdapter(context: Context,
                     private var boardItemClickListener: BoardItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


	interface BoardItemClickListener {
		fun onBoardClicked(board: Board)
	}

	private var itemList: ArrayList<Board> = ArrayList()
	private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
		return createBoardViewHolder(parent, viewType)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
		bindBoardViewHolder(holder as BoardItemHolder?, position)
	}

	override fun getItemViewType(position: Int): Int {
		// There is only one row type, so every position reports 0.
		return 0
	}


	fun createBoardViewHolder(parent: ViewGroup?, viewType: Int): BoardItemHolder {
		val view = layoutInflater.inflate(R.layout.item_qna, parent, false)
		return BoardItemHolder(view, boardItemClickListener)
	}

	override fun getItemCount(): Int {
		return itemList.size
	}

	fun bindBoardViewHolder(holder: BoardItemHolder?, position: Int) {
		holder?.bind(itemList[position])
	}

	fun appendBoards(arrayPhotoBoard: ArrayList<Board>) {
		// Insertion starts at the old size: with 20 boards and 10 more appended, rows 20 to 29 are
		// announced.
		val startIndex = itemList.size
		itemList.addAll(arrayPhotoBoard)
		notifyItemRangeInserted(startIndex, arrayPhotoBoard.size)
	}

	fun setBoards(value: ArrayList<Board>) {
		// The given list itself is kept, so a later appendBoards adds into the caller's list.
		itemList = value
		notifyDataSetChanged()
	}
}
