package com.norvodor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.AlarmAdapter
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.AlramModel
import com.norvodor.app.model.AlramResponse
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 알림함: 받은 알림을 페이지 단위로 보여주고, 누르면 읽음 처리 후 관련 쪽지나 문의로 이동합니다.
 */
class AlramActivity : PushNotificationActivity() {

    override fun toString(): String = "알림함"

    /**
     * Every page loaded so far, in order. Each new page is appended and the whole list is handed
     * to the adapter again.
     */
    private val alarms = ArrayList<AlramModel>()
    private var pageNo = 1
    private var totalPageCount = 0
    /**
     * Set while a page request is out, so scrolling sends no second one. Both callbacks clear it.
     */
    private var isLoading = false

    private val adapter: AlarmAdapter by lazy {
        AlarmAdapter(this, AdapterView.OnItemClickListener { _, _, position, _ -> onAlarmClicked(adapter.getAlarm(position)) })
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Relies on the LinearLayoutManager that setupViews sets.
            val lastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // The next page is asked for once the last row shows and the server has more pages.
            if (!isLoading && lastVisibleItem >= adapter.itemCount - 1 && pageNo < totalPageCount) {
                // pageNo is raised before the request, so it always names the page being asked
                // for.
                pageNo++
                loadAlarms()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance closes instead of showing a list whose pages and counts were not
        // kept.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_alram)

        setupToolbar()
        setupViews()
        loadAlarms()

        NMApplication.getInstance().trackScreen(toString())
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.act_alram_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.alram_title)
    }

    fun setupViews() {
        val recyclerView = findViewById<RecyclerView>(R.id.act_alram_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(scrollListener)

        findViewById<Button>(R.id.act_alram_btn_delete_all).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.alram_delete_all_check)
                    .setPositiveButton(R.string.app_ok) { dialog, _ ->
                        dialog.dismiss()
                        deleteAlarms()
                    }
                    .setNegativeButton(R.string.app_cancel, DialogDismisser.instance)
                    .show()
        }
    }

    fun loadAlarms() {
        isLoading = true
        // Asks for page pageNo, with 20 rows a page.
        NMApplication.getInstance().restClient
                .getAlramList(false, false, null, pageNo, 20)
                .enqueue(object : NMCallBack<AlramResponse>(this, true, true) {
                    override fun onSuccess(response: Response<AlramResponse>) {
                        isLoading = false
                        response.body()?.let {
                            totalPageCount = it.totalPageCount
                            alarms.addAll(it.list)
                            adapter.setAlarmList(alarms)
                        }
                        updateEmptyView()
                    }

                    override fun onFailure(error: APIError) {
                        isLoading = false
                        // A failed next page steps pageNo back so the next scroll asks for it
                        // again. Page 1 stays at 1.
                        if (pageNo > 1) pageNo--
                        updateEmptyView()
                    }
                })
    }

    private fun onAlarmClicked(alarm: AlramModel) {
        if (!alarm.confirm) {
            // Only an unread alarm is marked read. The screen below opens at once, without waiting
            // for the answer.
            NMApplication.getInstance().restClient.readNotifications(alarm.id)
                    .enqueue(object : NMCallBack<ResponseBody>(this, false, false) {
                        override fun onSuccess(response: Response<ResponseBody>) {
                            // The holder already shows the row as read; the model follows so a
                            // rebind keeps it, and the unread badge count goes down by one.
                            alarm.confirm = true
                            AppState.currentUser?.let {
                                if (it.unreadNotificationCount > 0) it.unreadNotificationCount = it.unreadNotificationCount - 1
                            }
                            // RESULT_OK lets the opener know the unread count changed.
                            setResult(Activity.RESULT_OK)
                        }

                        override fun onFailure(error: APIError) {
                        }
                    })
        }

        // A missing or non-numeric related id leaves only the read mark, with nothing to open.
        val relatedId = alarm.relatedObjectId?.toLongOrNull() ?: return
        // A message alarm whose message was deleted falls through to the post check.
        if (alarm.relatedToMessage && !alarm.deletedMessage) {
            val intent = Intent(this, MessageDetailActivity::class.java)
            intent.putExtra("TITLE", getString(R.string.message_receive_box))
            intent.putExtra("MESSAGE_ID", relatedId)
            intent.putExtra("RESULT", true)
            startActivityForResult(intent, 2000)
        } else if (alarm.relatedToPost) {
            val intent = Intent(this, QnaDetailActivity::class.java)
            intent.putExtra("ID", relatedId)
            startActivityForResult(intent, 2000)
        }
    }

    private fun deleteAlarms() {
        NMApplication.getInstance().restClient.deleteAlramList()
                .enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        adapter.clearItems()
                        // With totalPageCount at 0, no scroll asks for another page.
                        pageNo = 1
                        totalPageCount = 0
                        // The badge count is zeroed here, without a reload of the user.
                        AppState.currentUser?.unreadNotificationCount = 0
                        setResult(Activity.RESULT_OK)
                        updateEmptyView()
                    }

                    override fun onFailure(error: APIError) {
                    }
                })
    }

    private fun updateEmptyView() {
        findViewById<TextView>(R.id.act_alram_tv_empty).visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
