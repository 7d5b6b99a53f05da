package com.norvodor.app.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.norvodor.app.MessageActivity
import com.norvodor.app.MessageDetailActivity
import com.norvodor.app.R
import com.norvodor.app.adapter.MessageAdapter2
import com.norvodor.app.adapter.holder.MessageViewHolder
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.Message
import com.norvodor.app.model.MessageResponse
import com.norvodor.app.model.SaveDeleteMessageRequest
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.ItemDividerDecoration
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 메시지 함 프래그먼트
 */
class MessageListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var title: String
    private var previousItemCount = 0
    private var firstMessageId: Long = 0
    private var lastUnreadCount: Long = 0
    private var pageNo = 1
    private var canLoadMore = true

    val adapter: MessageAdapter2 by lazy {
        val context = context!!
        val isSendBox = FormatUtil.isSameString(title, context.getString(R.string.message_send_box))
        MessageAdapter2(context, isSendBox, object : MessageViewHolder.OnMessageClickListener {
            override fun onMessageClick(position: Int, message: Message) {
                //안읽은 시그널 카운트 체크
                if (!message.read && AppState.currentUser != null) {
                    AppState.currentUser.unreadConfirmMessageCount -= 1
                }

                val intent = Intent(activity as MessageActivity, MessageDetailActivity::class.java)
                intent.putExtra("TITLE", title)
                intent.putExtra("MESSAGE_ID", message.id)//message.id 전달
                startActivityForResult(intent, 2000)
            }
        })
    }

    override fun setArguments(bundle: Bundle?) {
        super.setArguments(bundle)
        title = bundle?.getString("TITLE")?:""
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val app = NMApplication.getInstance()
        app.trackScreen(title)

        return inflater?.inflate(R.layout.fragment_message_sub, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // SwipeRefreshLayout
        view!!.findViewById<SwipeRefreshLayout>(R.id.fragment_message_swipeRefreshLayout).setOnRefreshListener(this)

        val mRecyclerView = view!!.findViewById<RecyclerView>(R.id.fragment_message_recyclerView)
        val mLayoutManager = LinearLayoutManager(mRecyclerView.context)
        mRecyclerView.layoutManager = mLayoutManager
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.addItemDecoration(ItemDividerDecoration(mRecyclerView.context, R.drawable.divider_item_list_gray))
        mRecyclerView.addOnScrollListener(scrollListener)

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                updateEmptyView()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                updateEmptyView()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                updateEmptyView()
            }
        })
        mRecyclerView.adapter = adapter

        onRefresh()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val layoutManager = recyclerView?.layoutManager
            val itemCount = layoutManager?.itemCount?: 0
            val firstVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()

            if (canLoadMore && itemCount > previousItemCount) {
                canLoadMore = false
                previousItemCount = itemCount
            }

            if (!canLoadMore && lastVisibleItemPosition == itemCount - 1) {
                canLoadMore = true
                pageNo++
                requestMessages(true)
            }
        }
    }

    override fun onRefresh() {
        //message list function init
        adapter.updateSelection(false)
        (activity as? MessageActivity)?.apply {
            selectAllMenuItem()?.apply {
                this.title = getString(R.string.app_all_select)
            }
        }

        pageNo = 1
        previousItemCount = 0
        requestMessages(false)
    }

    private fun requestMessages(append: Boolean) {
        if (activity != null) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.fragment_message_swipeRefreshLayout).isRefreshing = true

            val call = when {
                FormatUtil.isSameString(title, getString(R.string.message_receive_box)) -> NMApplication.getInstance().restClient.getMessageReceiveList(pageNo, 20)
                FormatUtil.isSameString(title, getString(R.string.message_send_box)) -> NMApplication.getInstance().restClient.getMessageSendList(pageNo, 20)
                else -> NMApplication.getInstance().restClient.getMessageSaveList(pageNo, 20)
            }

            call.enqueue(object : NMCallBack<MessageResponse>(activity as Activity, true, true) {
                override fun onSuccess(response: Response<MessageResponse>) {
                    val body = response.body()!!
                    showPage(body, append)

                    if (!append) {

                        if (firstMessageId == 0L) {
                            if (body.list.size > 0) {
                                firstMessageId = body.list[0]?.id ?: 0L
                                if (AppState.currentUser != null) {
                                    lastUnreadCount = AppState.currentUser.unreadConfirmMessageCount.toLong()
                                }
                            }
                        } else {
                            if (AppState.currentUser != null) {
                                if (AppState.currentUser.unreadConfirmMessageCount.toLong() == lastUnreadCount) {
                                    AppState.currentUser.unreadConfirmMessageCount += adapter.countUnreadAfter(firstMessageId)
                                }
                            }
                        }

                    }
                }

                override fun onFailure(error: APIError) {
                    view!!.findViewById<SwipeRefreshLayout>(R.id.fragment_message_swipeRefreshLayout).isRefreshing = false
                }
            })
        }
    }

    private fun showPage(response: MessageResponse, append: Boolean) {
        val list = response.list

        if (append) {
            adapter.appendMessages(ArrayList(list.filterNotNull()))
        } else {
            adapter.setMessages(ArrayList(list.filterNotNull()))
        }

        if (response.totalPageCount != 0 && response.pageNo > response.totalPageCount && response.totalCount > 8 && view != null) {
            val r_community = view!!.findViewById<RelativeLayout>(R.id.fragment_message_layout)
            Snackbar.make(r_community.rootView, getString(R.string.community_last_page_msg), Snackbar.LENGTH_SHORT).show()
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.fragment_message_swipeRefreshLayout).isRefreshing = false
    }

    private fun updateEmptyView() {
        if (adapter.itemCount > 0) {
            view!!.findViewById<TextView>(R.id.frag_message_sub_tv_empty).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.frag_message_sub_tv_empty).visibility = View.VISIBLE
        }
    }

    fun deleteSelected() {
        if (activity != null) {
            val deleteRequest = SaveDeleteMessageRequest(adapter.getSelectedIds())
            if (deleteRequest.messageIdArray.size > 0) {

                val call =
                        when {
                            FormatUtil.isSameString(title, getString(R.string.message_receive_box)) ->
                                NMApplication.getInstance().restClient.deleteReceiveMessage(deleteRequest)
                            FormatUtil.isSameString(title, getString(R.string.message_send_box)) ->
                                NMApplication.getInstance().restClient.deleteSendMessage(deleteRequest)
                            else ->
                                NMApplication.getInstance().restClient.deleteSaveMessage(deleteRequest)
                        }
                call.enqueue(object : NMCallBack<ResponseBody>(activity as Activity, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        if (FormatUtil.isSameString(title, getString(R.string.message_receive_box)) && AppState.currentUser != null) {
                            AppState.currentUser.unreadConfirmMessageCount =
                                    (AppState.currentUser.unreadConfirmMessageCount - adapter.selectedUnreadCount).toInt()
                        }
                        Toast.makeText(activity as Context, R.string.message_delete, Toast.LENGTH_SHORT).show()
                        onRefresh()
                    }

                    override fun onFailure(error: APIError) {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.fragment_message_swipeRefreshLayout).isRefreshing = false
                    }
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra("MESSAGE_ID")) {
            return
        }

        val messageId = data.getLongExtra("MESSAGE_ID", 0)
        if (messageId > 0) {
            adapter.removeOrMarkRead(messageId, data.getBooleanExtra("MESSAGE_DELETE", false))
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
