/*
 * Shows the user's cash balance and a paged list of either charge history or use history, chosen
 * by two radio tabs. The balance arrives as the "CASH" intent extra that createIntent sets, and
 * openAlarm reads it once during onCreate. onRefresh resets paging and loads page 0 of the active
 * history, replacing the adapter's rows, while the scroll listener requests later pages and
 * appends them. Both adapters share one data observer that toggles the empty label for the active
 * tab, and each request's callback turns the refresh spinner off.
 */
package com.norvodor.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.CashChargeAdapter
import com.norvodor.app.adapter.CashUseAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.CashCharge
import com.norvodor.app.model.CashChargeResponse
import com.norvodor.app.model.CashUse
import com.norvodor.app.model.CashUseResponse
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.UiUtil
import com.norvodor.app.widget.ItemDividerDecoration
import kotlinx.android.synthetic.main.activity_my_home_cash.*
import retrofit2.Response

class CashActivity : PushNotificationActivity(), SwipeRefreshLayout.OnRefreshListener {
    override fun toString(): String {
        return "캐쉬 내역"
    }

    companion object {
        /**
         * Builds the intent this screen expects, putting the balance under "CASH", which is the
         * key openAlarm reads back.
         */
        fun createIntent(context: Context, cash: Long): Intent {
            val intent = Intent(context, CashActivity::class.java)
            intent.putExtra("CASH", cash)
            return intent
        }
    }

    /**
     * Zero-based page index sent with each request. onRefresh resets it to 0, and the scroll
     * listener increments it before each next-page request.
     */
    private var page = 0
    /**
     * Item count recorded when paging was last disarmed. Paging is only disarmed again after the
     * list grows past this count.
     */
    private var lastItemCount = 0;
    /**
     * True shows use history through mUseAdapter, false shows charge history through
     * mChargeAdapter. It starts false to match the charge adapter that setupTabsAndList attaches
     * first.
     */
    private var showingUseHistory = false
    private var cashBalance = 0L
    private var canLoadMore:Boolean = true
    private val mUseAdapter by lazy {
        CashUseAdapter(this)
    }

    private val mChargeAdapter by lazy {
        CashChargeAdapter(this)
    }

    /**
     * Paging trigger. The first scroll after the item count grows records that count and disarms
     * loading. Once the last row is shown whole, the next page is
     * requested and loading is re-armed.
     */
    private var scrollListener = object : RecyclerView.OnScrollListener() {
        // Example: page 0 returns 30 rows while lastItemCount is 0. The next scroll sees 30 > 0,
        // disarms and stores 30. When row 29 is fully visible, page becomes 1 and the active load
        // appends. If that page is empty, the count stays 30, so the first check never disarms
        // again and no further page is requested. Both checks run in one call, so a grown list
        // whose last row is already fully visible requests at once.
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val c = recyclerView!!.layoutManager.itemCount
            val lastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            val lastCompletelyVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
            if (canLoadMore && c > lastItemCount) {
                canLoadMore = false
                lastItemCount = c
            }
            if (!canLoadMore && lastCompletelyVisibleItem == c - 1) {
                canLoadMore = true;
                page++;
                if (showingUseHistory)
                {
                    loadUseHistory(true)
                }
                else{
                    loadChargeHistory(true)
                }

            }

        }
    }

    /**
     * Serves pull-to-refresh, the first load and tab switches. It passes false so the response
     * replaces the list instead of appending, and it leaves canLoadMore unchanged.
     */
    override fun onRefresh() {
        page = 0
        lastItemCount = 0
        if (showingUseHistory) {
            loadUseHistory(false)
        } else {
            loadChargeHistory(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance is closed rather than restored, so page, tab and balance never have
        // to survive recreation.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_my_home_cash)
            openAlarm()
            setupToolbar()
            setupTabsAndList()

            // request data.
            onRefresh()

            // Displays the balance read by openAlarm. The history requests don't change it.
            act_my_home_cash_tv_ppossesion_cash.text = FormatUtil.formatNumber(cashBalance)
        }
    }

    fun openAlarm() {
        cashBalance = intent.getLongExtra("CASH", 0L)
    }

    fun setupToolbar() {
        setSupportActionBar(act_my_home_info_toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupTabsAndList() {
        //Configure the tab.
        act_my_home_cash_radio_group.setOnCheckedChangeListener { _, checkedId ->
            act_my_home_cash_horizontal_scroll_view.fullScroll(View.FOCUS_UP)
            act_my_home_cash_tv_empty.visibility = View.GONE
            when (checkedId) {
                R.id.act_my_home_cash_btn_charging_history -> {
                    showingUseHistory = false
                    // The request is queued before the adapter swap. Its callback later fills the
                    // adapter of the tab selected here.
                    onRefresh()
                    updateAdapterVisibility()
                }

                R.id.act_my_home_cash_btn_used_history -> {
                    showingUseHistory = true
                    onRefresh()
                    updateAdapterVisibility()
                }
            }
        }

        //Configure the list
        act_my_home_cash_recyclerview.layoutManager = LinearLayoutManager(this)
        act_my_home_cash_recyclerview.addItemDecoration(ItemDividerDecoration(this, R.drawable.divider_item_list_gray))
        act_my_home_cash_recyclerview.adapter = mChargeAdapter
        // One listener serves both adapters, because it reads the item count from the layout
        // manager and picks the request by showingUseHistory.
        act_my_home_cash_recyclerview.addOnScrollListener(scrollListener)

        // Set the `pull to refresh` listener
        act_my_home_cash_refresh_layout.setOnRefreshListener(this)

        //Observe both adapters
        mUseAdapter.registerAdapterDataObserver(dataObserver)
        // Both adapters are observed, but updateEmptyView checks only the adapter of the active
        // tab.
        mChargeAdapter.registerAdapterDataObserver(dataObserver)

        //Set up the layout that shows 'empty'.
        act_my_home_cash_tv_empty.width = UiUtil.getScreenWidth(this)
    }

    fun loadChargeHistory(isRefresh: Boolean) {
        // The spinner shows for every request, including scroll-triggered pages. showChargeList
        // turns it off on success and onFailure turns it off on error. Each request asks for 30
        // rows of the current page.
        act_my_home_cash_refresh_layout.isRefreshing = true
        (application as NMApplication).restClient.getCashChargeList(page, 30).enqueue(object : NMCallBack<CashChargeResponse>(this, false, true) {
            override fun onSuccess(response: Response<CashChargeResponse>) {
                // The body is asserted non-null, so a success without a body throws here.
                val list = response.body()!!.list
                showChargeList(list, isRefresh)
            }

            override fun onFailure(error: APIError) {
                act_my_home_cash_refresh_layout.isRefreshing = false
            }
        })
    }

    fun loadUseHistory(isRefresh: Boolean) {
        act_my_home_cash_refresh_layout.isRefreshing = true
        (application as NMApplication).restClient.getCashUseList(page, 30).enqueue(object : NMCallBack<CashUseResponse>(this, false, false) {
            override fun onSuccess(response: Response<CashUseResponse>) {
                val list = response.body()!!.list
                showUseList(list, isRefresh )
            }

            override fun onFailure(error: APIError) {
                act_my_home_cash_refresh_layout.isRefreshing = false
            }
        })
    }

    fun showUseList(arrayList: ArrayList<CashUse>, isRefresh: Boolean) {
        // True appends a next page. False replaces the list for a refresh or a tab switch.
        if (isRefresh) {
            mUseAdapter.addItems(arrayList)
        } else {
            mUseAdapter.setItems(arrayList)
        }

        // An empty page that arrives while rows are already shown means the history has ended, so
        // the last-page message appears. An empty first load shows no message here and leaves it
        // to the empty label.
        if ((mUseAdapter.itemCount != 0) && (arrayList.size == 0)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.community_last_page_msg), Snackbar.LENGTH_SHORT).show()
        }
        act_my_home_cash_refresh_layout.isRefreshing = false
    }

    fun showChargeList(arrayList: ArrayList<CashCharge>, isRefresh: Boolean) {
        if (isRefresh) {
            mChargeAdapter.addItems(arrayList)
        } else {
            mChargeAdapter.setItems(arrayList)
        }

        if ((mChargeAdapter.itemCount != 0) && (arrayList.size == 0)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.community_last_page_msg), Snackbar.LENGTH_SHORT).show()
        }
        act_my_home_cash_refresh_layout.isRefreshing = false
    }

    /**
     * Switches the column headers and the adapter the list shows to match showingUseHistory.
     */
    private fun updateAdapterVisibility() {
        if (showingUseHistory) {
            act_my_home_cash_ll_charging_title.visibility = View.GONE
            act_my_home_cash_ll_use_title.visibility = View.VISIBLE
            act_my_home_cash_recyclerview.adapter = mUseAdapter
        } else {
            act_my_home_cash_ll_charging_title.visibility = View.VISIBLE
            act_my_home_cash_ll_use_title.visibility = View.GONE
            act_my_home_cash_recyclerview.adapter = mChargeAdapter
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) { //Closes this screen when the home button is pressed.
            // Home closes the screen and consumes the event.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the change, range-change and range-removal callbacks are overridden. Insert callbacks
     * stay with the base class and don't update the empty label.
     */
    private var dataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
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

    /**
     * Shows the empty label when the active tab's adapter has no items and hides it otherwise.
     */
    private fun updateEmptyView() {
        if (showingUseHistory) {
            if (mUseAdapter.itemCount > 0) {
                act_my_home_cash_tv_empty.visibility = View.GONE
            } else {
                act_my_home_cash_tv_empty.visibility = View.VISIBLE
            }
        } else {
            if (mChargeAdapter.itemCount > 0) {
                act_my_home_cash_tv_empty.visibility = View.GONE
            } else {
                act_my_home_cash_tv_empty.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Reloads the active history from page 0, the same as pull-to-refresh.
     */
    fun reloadData() {
        onRefresh()
    }
}
