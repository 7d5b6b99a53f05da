/*
 * Shows the chats currently held by OneChatListManager and lets the user open or remove them.
 * onCreate builds the views once. The list is reloaded from the manager in onResume, after a
 * removal and after a chat activity returns, and whenever the manager reports no chats the screen
 * closes itself. Item clicks are passed unchanged to OneChatActivity.newIntent.
 */
package com.norvodor.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.OneChatUserAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.chat2.OneChatListManager
import com.norvodor.app.widget.ItemDividerDecoration
import kotlinx.android.synthetic.main.activity_onechatlist.*

class OneChatListActivity: PushNotificationActivity(), OneChatUserAdapter.OneChatUserClickListener {
    // Created on first use in subscribeFcmBus; this activity receives both click callbacks.
    private val adapter by lazy { OneChatUserAdapter(this, onOneChatListItemClickListener = this) }

    override fun toString() = "1대1 채팅 리스트"


    override fun onCreate(args: Bundle?) {
        super.onCreate(args)

        // A restored instance is closed rather than rebuilt.
        if (args != null) {
            finish() // 이전에 종료되었던 액티비티
            return
        }

        setContentView(R.layout.activity_onechatlist)

        subscribeFcmBus()
    }


    // Only wires the back button and the list. It must run after setContentView because it touches
    // the layout's views.
    fun subscribeFcmBus() {
        btn_back.setOnClickListener { finish() }

        recyclerview.apply {
            layoutManager = LinearLayoutManager(this@OneChatListActivity)
            setHasFixedSize(true)
            addItemDecoration(ItemDividerDecoration(this@OneChatListActivity, R.drawable.divider_item_list_gray))
            adapter = this@OneChatListActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        openAlarm()
    }

    // Reloads the whole list. An empty result finishes the activity, so removing the last chat, or
    // returning with none left, closes this screen.
    fun openAlarm() {
        var data = OneChatListManager.getInstance().getChatUsers()
        if (data.size > 0) {
            adapter.setItems(data)
        } else {
            finish()
        }
    }

    // A profile click removes that chat rather than opening anything.
    override fun onUserProfileClicked(name: String?, nick: String?, token: String?) = removeChat(name, nick, token)

    override fun onOneChatItemClicked(userNo: String?, userName: String?, nickName: String?, nickNameMine: String?, faceIconMine: String?, profileImgMine: String?, backgroundImgMine: String?, faceIconTarget: String?, token: String?, todayword: String?, showUserProfileImage: Boolean) = startChatActivity(userNo, userName, nickName, nickNameMine, faceIconMine, profileImgMine, backgroundImgMine, faceIconTarget, token, todayword, showUserProfileImage)

    private fun removeChat(name: String?, nick: String?, token: String?) {
        // A null token or name becomes an empty string before being used as a removal key.
        OneChatListManager.getInstance().removeChat(token ?: "", name ?: "")

        // Logged with fixed "0" ids rather than the removed chat's identifiers.
        NMApplication.getInstance().trackEvent(toString(), "0", "0")

        openAlarm()
    }

    private fun startChatActivity(userNo: String?, userName: String?, nickName: String?, nickNameMine: String?, faceIconMine: String?, profileImgMine: String?, backgroundImgMine: String?, faceIconTarget: String?, token: String?, todayword: String?, showUserProfileImage: Boolean) {
        // Started for a result so that onActivityResult refreshes the list when the chat closes;
        // request code 0 is never checked.
        startActivityForResult(OneChatActivity.newIntent(this, userNo, userName, nickName, nickNameMine, faceIconMine, profileImgMine, backgroundImgMine, faceIconTarget, token, todayword, showUserProfileImage), 0)
    }

    // Refreshes regardless of request or result code.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        openAlarm()
    }

    companion object {

        /**
         * Plain intent with no extras; the list comes entirely from OneChatListManager.
         */
        fun createIntent(context: Context) = Intent(context, OneChatListActivity::class.java)
    }
}
