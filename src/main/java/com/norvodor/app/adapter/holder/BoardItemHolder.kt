/*
 * Binds one board list row (type icon, new badge, comment count, author level and nickname, date
 * and title) and reports taps on the row to the adapter's listener. bind stores the item so that
 * the click listener set in the constructor can pass on the current board. Today's date is
 * formatted once, when the holder is built, and compared with each post's date to choose between
 * showing a time and showing a date.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.adapter.QnaListAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.util2.setNickName
import com.norvodor.app.util2.setUserLevelIcon
import com.norvodor.app.model.Board
import com.norvodor.app.util.FormatUtil
import java.text.SimpleDateFormat
import java.util.Date

class BoardItemHolder(itemView: View, private var boardItemClickListener: QnaListAdapter.BoardItemClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until the first bind, so a tap before then reports nothing.
     */
    private var board: Board? = null
    private val createdDate: Date = Date(System.currentTimeMillis())
    private val dateFormat: SimpleDateFormat
    private val todayDate: String

    init {
        dateFormat = SimpleDateFormat("yyyy-MM-dd")
        todayDate = dateFormat.format(createdDate)
        itemView.setOnClickListener { getBoard()?.let { boardItemClickListener.onBoardClicked(it) } }
    }

    fun getBoard(): Board? {
        return board
    }

    fun bind(item: Board) {

        board = item

        // Best wins over photo, and photo wins over text, so a best post with a photo still gets
        // the best icon.
        val typeIconUrl: String = if (item.best) {
            AppConfig.getMobileBaseUrl() + "/common/images/common/ico_best.png"
        } else if (item.photo) {
            AppConfig.getMobileBaseUrl() + "/common/images/common/ico_image.png"
        } else {
            AppConfig.getMobileBaseUrl() + "/common/images/common/ico_text.png"
        }

        val context = itemView.context
        AppConfig.loadImage(context, itemView.findViewById<ImageView>(ViewIds.item_board_iv_typeIcon), typeIconUrl, AppState.ImageSize.ORIGIN, R.drawable.alram_ico_no, null, false, false)

        if (item.new) {
            itemView.findViewById<ImageView>(ViewIds.item_board_iv_newIcon).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(ViewIds.item_board_iv_newIcon).visibility = View.GONE
        }

        val commentCount = item.commentCount

        // Shown only when comments are allowed and there is at least one; a count of 3 appears as
        // "[3]".
        if (item.commentable && commentCount > 0) {
            val commentCountString = commentCount.toString() + ""
            itemView.findViewById<TextView>(ViewIds.item_board_tv_commentCount).text = "[" + commentCountString + "]"
            itemView.findViewById<TextView>(ViewIds.item_board_tv_commentCount).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(ViewIds.item_board_tv_commentCount).visibility = View.GONE
        }

        setUserLevelIcon(item.user, itemView.findViewById<ImageView>(ViewIds.item_board_iv_lvIcon))
        setNickName(item.user, itemView.findViewById<TextView>(ViewIds.item_board_tv_nickName))

        // After conversion, the first ten characters are taken as the yyyy-MM-dd part, and the
        // text from index 11 onward, past the separator, is the time. Posts from the day the
        // holder was built show the time, others the date. The string must be at least ten
        // characters long or substring throws.
        val createdDateTime: String = FormatUtil.toSpaceSeparated(item.createdDateTime)

        val date = createdDateTime.substring(0, 10)

        if (todayDate == date) {
            val timeStr: String = createdDateTime.substring(11)
            itemView.findViewById<TextView>(ViewIds.item_board_tv_date).text = timeStr
        } else {
            itemView.findViewById<TextView>(ViewIds.item_board_tv_date).text = date
        }

        itemView.findViewById<TextView>(ViewIds.item_board_tv_title).text = item.title
        // The hit count is formatted into the community_lookup_count string resource.
        itemView.findViewById<TextView>(ViewIds.item_board_tv_hitCount).text = itemView.context.getString(R.string.community_lookup_count, item.hitCount)
    }
}
