/*
 * Binds one row of a collapsible notice list and toggles it open or closed on tap. bindNotice
 * stores the notice, sets the pinned marker, title, category label and a date or time, then calls
 * updateOpenState. The click handler flips the stored notice's isOpen flag in place, restyles the
 * row through the same updateOpenState, and then calls the NoticeAdapter listener with the notice
 * and its position.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.adapter.NoticeAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.model.AppNotice
import com.norvodor.app.util.FormatUtil
import java.text.SimpleDateFormat
import java.util.Locale

class NoticeViewHolder2(itemView: View, val onItemClickListener: NoticeAdapter.OnItemClickListener) : RecyclerView.ViewHolder(itemView) {
    var notice: AppNotice? = null
        private set

    init {
        itemView.setOnClickListener {
            // Ignores taps while the holder has no adapter position, so the listener never
            // receives NO_POSITION.
            if (adapterPosition != RecyclerView.NO_POSITION ) {
               notice?.let {
                   it.isOpen = !it.isOpen
                   updateOpenState(it)
                   onItemClickListener.onItemClick(it, adapterPosition)
               }
            }
        }
    }

    fun bindNotice(item: AppNotice, todayStr: String){
        notice = item

        // Only the first device entry decides pinning. With an empty list the top marker keeps
        // whatever visibility the recycled view last had.
        if(item.appNoticeDevice.size > 0) {
            if(item.appNoticeDevice[0].noticeTopAllowed){
                itemView.findViewById<ImageView>(ViewIds.imageview_top).visibility = View.VISIBLE
            }else{
                itemView.findViewById<ImageView>(ViewIds.imageview_top).visibility = View.GONE
            }
        }
        itemView.findViewById<TextView>(ViewIds.textview_title).text = item.title
        itemView.findViewById<TextView>(ViewIds.textview_category).text = AppConfig.getNoticeLabel(item.category)

        // 오늘 날짜는 시간으로, 그 외 날짜는 날짜로 표시함.
        val formatedDate = FormatUtil.convertIsoDate(item.reserveAt, FormatUtil.dotDateFormat)
        // This match only succeeds when todayStr is built with the same dotDateFormat.
        if (FormatUtil.isSameString(formatedDate, todayStr)) {
            itemView.findViewById<TextView>(ViewIds.textview_date).text = FormatUtil.convertIsoDate(item.reserveAt, SimpleDateFormat("HH:mm", Locale.KOREA))
        } else {
            itemView.findViewById<TextView>(ViewIds.textview_date).text = formatedDate
        }

        updateOpenState(item)
    }

    fun updateOpenState(item: AppNotice){
        if(item.isOpen){
            itemView.setBackgroundResource(R.color.named_white)
            itemView.findViewById<ImageView>(ViewIds.imageview_arrow).rotation = 180f
        }else{
            itemView.findViewById<ImageView>(ViewIds.imageview_arrow).rotation = 0f
            // A closed pinned notice gets the color_f7f7f7 background. An open one is always
            // white, so opening a pinned notice removes that background.
            if(item.appNoticeDevice.size > 0 && item.appNoticeDevice[0].noticeTopAllowed){
                itemView.setBackgroundResource(R.color.color_f7f7f7)
            }else{
                itemView.setBackgroundResource(R.color.named_white)
            }
        }
    }
}
