/*
 * Keeps one shared list of one-to-one chat socket managers, each identified by the pair of target
 * time and target user id. getInstance returns the single instance built by the holder object, so
 * every caller sees the same list. addChat, findChat, finishChat and removeChat all match on that
 * pair. Removing or clearing calls logout on a manager before dropping it, while finishChat only
 * pauses it and leaves it listed. getChatUsers copies each manager's target fields into
 * OneChatUserModel rows in list order.
 */
package com.norvodor.app.manager.chat2

import com.norvodor.app.model.OneChatUserModel

class OneChatListManager {
    companion object {
        fun getInstance(): OneChatListManager {
            return InstanceHolder.sharedInstance
        }
    }

    private val oneChatList: ArrayList<ChatSocketManager> by lazy { ArrayList<ChatSocketManager>() }
    private var instance: OneChatListManager? = null

    /**
     * When an entry with the same time and target user id already exists, the new manager is not
     * stored, so the list holds at most one entry per pair.
     */
    fun addChat(chatManager_v1: ChatSocketManager, time: String, target_userid: String) {
        var isAdd = true
        oneChatList.forEach {
            if (it.targetTime == time && it.targetUserId == target_userid) {
                isAdd = false
                return@forEach
            }
        }
        if(isAdd) oneChatList.add(chatManager_v1)
    }

    /**
     * Only the first match is logged out and removed, and returning right after removeAt keeps the
     * loop from continuing over the list it just shrank.
     */
    fun removeChat(time: String, target_userid: String) {
        oneChatList.forEachIndexed { index, it ->
            if (it.targetTime == time && it.targetUserId == target_userid) {
                it.logout()
                oneChatList.removeAt(index)
                return
            }
        }
        if(oneChatList.size == 0) {
            instance = null
        }
    }

    fun finishChat(time: String, target_userid: String) {
        oneChatList.forEach {
            if (it.targetTime == time && it.targetUserId == target_userid) {
                it.pause()
                return
            }
        }
    }

    fun clearChats() {
        // Walks backward so that removeAt(i) never shifts an index still to visit; with three
        // entries it removes 2, then 1, then 0.
        for (i in (oneChatList.size - 1) downTo 0) {
            oneChatList[i].logout()
            oneChatList.removeAt(i)
        }

        instance = null
    }

    /**
     * Returns the first entry matching both keys, or null when none does.
     */
    fun findChat(time: String, target_userid: String): ChatSocketManager? {
        oneChatList.forEach {
            if (it.targetTime == time && it.targetUserId == target_userid) {
                return it
            }
        }

        return null
    }

    fun getChatCount(): Int {
        return oneChatList.size
    }

    fun getChatUsers(): ArrayList<OneChatUserModel> {
        val tempList = ArrayList<OneChatUserModel>()

        for(i in 0 until oneChatList.size) {
            var todaywordTime = ""
            var token = ""
            oneChatList[i].let {
                // Only when showTodayWord is set do the manager's user_id and key go into the row;
                // otherwise both are passed as empty strings.
                if(it.showTodayWord) {
                    todaywordTime = it.user_id
                    token = it.key
                }
            }

            tempList.add(
                OneChatUserModel(
                    oneChatList[i].targetUserId,
                    oneChatList[i].targetUserName,
                    oneChatList[i].targetTime,
                    oneChatList[i].targetUserNick,
                    oneChatList[i].targetUserProfile,
                    oneChatList[i].targetUserBackground,
                    oneChatList[i].targetUserFaceIcon,
                    oneChatList[i].targetUserTodayword,
                    todaywordTime,
                    token,
                    oneChatList[i].ready
                )
            )
        }

        return tempList
    }

    object InstanceHolder { val sharedInstance = OneChatListManager() }

    /**
     * Callback carrying a chat's target time and user id, the same pair that keys the list.
     */
    interface OnChatChangeListener {
        fun onChatChanged(targetUserTime: String, targetUserId: String)
    }
}
