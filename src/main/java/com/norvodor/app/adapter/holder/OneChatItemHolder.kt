/*
 * Binds one entry of a one-to-one chat user list with name, profile thumbnail and grade image,
 * like OneChatExitHolder but without the today word. Click listeners are attached once in init and
 * read the item field at tap time, so after recycling they report the latest bound model. A row
 * tap sends all target user fields to onOneChatItemClicked. A tap on the exit icon sends only id,
 * name and time to onUserProfileClicked.
 */
package com.norvodor.app.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.adapter.OneChatUserAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.model.OneChatUserModel
import com.norvodor.app.util.FormatUtil

class OneChatItemHolder(itemView: View, oneChatListItemClickListener: OneChatUserAdapter.OneChatUserClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Assigned in bindItem. Taps that arrive before the first bind throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: OneChatUserModel

    init {
        itemView.setOnClickListener {
            oneChatListItemClickListener.onOneChatItemClicked(
                item.targetUserId, item.targetUserName, item.targetTime,
                item.targetUserNick, item.targetUserProfile, item.targetUserBackground,
                item.targetUserFaceIcon, item.targetUserTodayword, item.guestId,
                item.guestKey, item.targetUserAdmin)
        }

        itemView.findViewById<ImageView>(ViewIds.imageview_exit).setOnClickListener {
            oneChatListItemClickListener.onUserProfileClicked(item.targetUserId, item.targetUserName, item.targetTime)
        }
    }

    fun bindItem(item: OneChatUserModel){
        this.item = item

        itemView.findViewById<TextView>(ViewIds.textview_name).text = item.targetUserName

        // Null or blank profile paths show the profile_img placeholder without a load request.
        if(!FormatUtil.isBlank(item.targetUserProfile)) {
            AppConfig.loadImage(itemView.context, itemView.findViewById(ViewIds.imageview_thumbnail), item.targetUserProfile ?: "", AppState.ImageSize.SMALL,
                R.drawable.profile_img, null, false, true)
        }else{
            itemView.findViewById<ImageView>(ViewIds.imageview_thumbnail).setImageResource(R.drawable.profile_img)
        }

        var levelImagePath = AppConfig.getLevelImageBaseUrl() + item.targetUserFaceIcon

        AppConfig.loadImage(itemView.context, itemView.findViewById(ViewIds.imageview_grade), levelImagePath, AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false)
    }
}
