/*
 * Shows a paged list of notices fetched from the REST client, ten per page, with a "more" row that
 * loads the next page and rows that expand to show a notice's content inline. setupExtras requests
 * the current page, and onNoticesLoaded appends the result and decides whether "more" stays
 * visible. The click listener raises page before asking again, and a failed request lowers it
 * back. An adapter data observer toggles the empty-state text whenever the list changes.
 */
package com.norvodor.app

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.NoticeAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.util2.DividerDecoration
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.AppNotice
import com.norvodor.app.model.NoticeCategory
import com.norvodor.app.model.NoticeResponse
import com.norvodor.app.model.NoticeType
import kotlinx.android.synthetic.main.activity_notice.*
import okhttp3.ResponseBody
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class NoticeActivity : PushNotificationActivity() {

    /**
     * This is a zero-based page index sent to getNoticeList. It is raised in onMoreClick and
     * lowered on failure, so it tracks the last page actually loaded.
     */
    private var page: Int = 0
    private var hasMore: Boolean = true

    // Lazy 구현에서 설정한 값은 해당 키에 접근하는 쓰레드에 의해 스레드 안전하게 동기화 됩니다.
    // ( 여러 쓰레드에서 호출되어도 단 하나의 값을 생성하며 이후에는 모두 해당 값을 공유할 수 있습니다.)
    // 이 동작을 변경 할 수 있으며 필요한 경우 "LazyThreadSafetyMode" 매개 변수를 전달해주면 됩니다.
    // 한 쓰레드만 사용할 수 있을 때 모드는 LazyThreadSafetyMode.NONE 값은 더이상 동기화를 일으키지 않게 만듭니다.
    // 초기화가 다른 쓰레드에서 호출될 때 특정 쓰레드로부터의 초기화를 허용하는 모드는 LazyThreadSafetyMode.PUBLICATION 값입니다.
    private val adapter: NoticeAdapter by lazy {
        // The adapter receives today's date as a yyyy.MM.dd string computed in UTC, not the device
        // time zone. Since this runs on first access in setupViews, noticeListener, declared
        // below, is already initialized when passed here.
        val todayString = SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)
        NoticeAdapter(this, ArrayList(), noticeListener, todayString)
    }

    /**
     * Changed and removed notifications re-check the empty view. onItemRangeInserted is not
     * overridden, so insertItem calls alone do not trigger it.
     */
    private val scrollObserver = object : RecyclerView.AdapterDataObserver() {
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
    }

    val noticeListener = object : NoticeAdapter.OnItemClickListener {
        override fun onMoreClick() {
            hasMore = true
            // Incrementing first makes setupExtras request the next page. If that request fails,
            // onFailure undoes the increment.
            page++
            setupExtras()
        }

        override fun onItemClick(appNotice: AppNotice, position: Int) {
            // When isOpen is true, a copy marked as a content row is inserted directly below the
            // clicked row and the server is told via putNotice. Otherwise the row directly below,
            // where that copy was placed, is removed.
            if (appNotice.isOpen) {
                val noticeDetail = appNotice.copy(isContentView = true)
                adapter.insertItem(noticeDetail, position + 1)

                NMApplication.getInstance().commonRestClient.putNotice(appNotice.id)
                        .enqueue(object : NMCallBack<ResponseBody>(this@NoticeActivity, false, false) {
                            override fun onSuccess(call: Response<ResponseBody>) {
                            }

                            override fun onFailure(error: APIError) {
                            }
                        })
            } else {
                adapter.removeItem(position + 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notice)
        subscribeFcmBus()
        openAlarm()
        setupViews()
        setupExtras()
    }

    fun subscribeFcmBus() {}

    fun openAlarm() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViews() {
        recyclerview.layoutManager = LinearLayoutManager(this)
        val drawable = ContextCompat.getDrawable(recyclerview.context, R.drawable.divider_notice)
        // The !! throws if the divider drawable cannot be loaded.
        recyclerview.addItemDecoration(DividerDecoration(this, 1, drawable!!, -1))
        recyclerview.setHasFixedSize(true)
        recyclerview.adapter = adapter
        // The observer is registered only after the adapter is attached. Until the first change
        // notification, the empty text keeps the visibility given by the layout.
        recyclerview.adapter.registerAdapterDataObserver(scrollObserver)
    }

    fun setupExtras() {
        NMApplication.getInstance().commonRestClient
                .getNoticeList(NoticeType.GAME_ANDROID, NoticeCategory.ALL, false, page, 10)
                .enqueue(object : NMCallBack<NoticeResponse>(this, true, true) {
                    override fun onSuccess(call: Response<NoticeResponse>) {
                        // The !! throws on a successful response with an empty body.
                        onNoticesLoaded(call.body()!!)
                    }

                    override fun onFailure(error: APIError) {
                        // This rolls back the increment from onMoreClick, so a retry asks for the
                        // same page; it never drops below 0.
                        if (page > 0) page--
                    }
                })
    }

    fun onNoticesLoaded(response: NoticeResponse) {
        // The notices of the pages loaded so far are compared with the server total; e.g. 10 + 10
        // < 25 keeps "more" visible, while 20 + 5 = 25 hides it.
        adapter.setShowMore(page * 10 + response.appNoticeList.size < response.totalCount)
        // The notices are appended, so earlier pages stay in the list.
        adapter.addAll(response.appNoticeList)
    }

    private fun updateEmptyView() {
        if (adapter.itemCount > 0) {
            textview_empty.visibility = View.GONE
        } else {
            textview_empty.visibility = View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
