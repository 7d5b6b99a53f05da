/*
 * Binds one entry of a one-to-one chat user list that also shows the user's today word. The bound
 * model is kept in item, and the click listeners set once in init read it at tap time, so a
 * recycled holder reports the model from its latest bindItem. A row tap passes the full set of
 * target user fields to onOneChatItemClicked. A tap on the exit icon passes only id, name and time
 * to onUserProfileClicked.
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

class OneChatExitHolder(itemView: View, oneChatListItemClickListener: OneChatUserAdapter.OneChatUserClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bindItem. A tap before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: OneChatUserModel

    init {
        itemView.setOnClickListener {
            oneChatListItemClickListener.onOneChatItemClicked(
                item.targetUserId, item.targetUserName, item.targetTime,
                item.targetUserNick, item.targetUserProfile, item.targetUserBackground,
                item.targetUserFaceIcon, item.targetUserTodayword, item.guestId,
                item.guestKey, item.targetUserAdmin
            )
        }

        itemView.findViewById<ImageView>(ViewIds.imageview_exit).setOnClickListener {
            oneChatListItemClickListener.onUserProfileClicked(item.targetUserId, item.targetUserName, item.targetTime)
        }
    }

    fun bindItem(item: OneChatUserModel){
        this.item = item

        itemView.findViewById<TextView>(ViewIds.textview_name).text = item.targetUserName
        itemView.findViewById<TextView>(ViewIds.textview_today).text = item.targetUserTodayword

        // Blank or null profile paths skip loading and show the profile_img placeholder directly.
        if(!FormatUtil.isBlank(item.targetUserProfile)) {
            AppConfig.loadImage(itemView.context, itemView.findViewById(ViewIds.imageview_thumbnail), item.targetUserProfile ?: "", AppState.ImageSize.SMALL, R.drawable.profile_img, null, false, true)
        }else{
            itemView.findViewById<ImageView>(ViewIds.imageview_thumbnail).setImageResource(R.drawable.profile_img)
        }

        // The grade image path is the level image base URL with the face icon value appended.
        var levelImagePath = AppConfig.getLevelImageBaseUrl() + item.targetUserFaceIcon

        AppConfig.loadImage(itemView.context, itemView.findViewById(ViewIds.imageview_grade), levelImagePath, AppState.ImageSize.SMALL, R.drawable.exp_level_00, null, false, false)
    }
}
