/*
 * Shows a user's medal totals, passed in through the launching intent, above two paged lists
 * fetched from the REST client: payments or profits in one recycler view and exchange history in
 * another, picked with a radio group. Every full reload goes through subscribeFcmBus, which resets
 * the shared paging state and fetches page 0 for the active tab; onResume, pull-to-refresh and tab
 * changes all call it. One scroll listener and one data observer serve both lists and use
 * showingExchange to decide which list they act on. The exchange button opens
 * MedalExchangeActivity, and its result adjusts the exchanged total and the displayed balance.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.MedalAdapter
import com.norvodor.app.adapter.MedalExchangeAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.Medal
import com.norvodor.app.model.MedalExchange
import com.norvodor.app.model.MedalListExchangeResponse
import com.norvodor.app.model.MedalResponse
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.util.UiUtil
import com.norvodor.app.widget.ItemDividerDecoration
import com.norvodor.app.widget.NMVerticalSwipeRefreshLayout
import retrofit2.Call
import retrofit2.Response

class MedalActivity : PushNotificationActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Totals read from the intent in openAlarm. The balance shown and handed to
     * MedalExchangeActivity is profitAmount minus exchangeAmount, e.g. 5000 - 1200 = 3800.
     */
    private var paymentAmount = 0L
    private var exchangeAmount = 0L
    private var profitAmount = 0L
    /**
     * Zero-based page requested from the server, shared by both tabs. subscribeFcmBus resets it to
     * 0 and the scroll listener advances it.
     */
    private var pageIndex = 0
    /**
     * Item count recorded when the last page arrived; the scroll listener only treats a page as
     * loaded once the list grows beyond it.
     */
    private var previousItemCount = 0
    /**
     * True while the exchange history tab is selected; decides which adapter, empty view and
     * endpoint the shared listeners use.
     */
    private var showingExchange = false
    private var name = ""

    /**
     * Adapter for the payments/profits list, shared by both medal tabs and created on first use in
     * setupViews.
     */
    private val mAdapter by lazy {
        MedalAdapter(
            this
        )
    }

    /**
     * Registered on both adapters, so any insert, removal or full change in either list
     * re-evaluates the empty text for the current tab.
     */
    private val adapterObserver : RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateEmptyState()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyState()
        }
    }

    /**
     * Adapter for the exchange history list.
     */
    private val mExchangeAdapter by lazy {
        MedalExchangeAdapter(this)
    }

    /**
     * Attached to both recycler views; it reads whichever view scrolled, but picks the endpoint
     * for the next page from showingExchange.
     */
    private val scrollListener : RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val totalItemCount = recyclerView.layoutManager!!.itemCount
            val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()


            // Here canLoadMore being true means a page request is waiting for items. Once the list
            // has grown past the recorded count, the page has arrived, so the flag is cleared and
            // the new size recorded. Example: after page 0 delivers 30 items, previousItemCount
            // goes from 0 to 30.
            if(canLoadMore && totalItemCount > previousItemCount) {
                canLoadMore = false
                previousItemCount = totalItemCount
            }

            // request the next page
            if(!canLoadMore && firstVisibleItem >= 0 && lastVisibleItem == totalItemCount - 1) {
                // Runs once per page: setting canLoadMore to true blocks further requests until
                // the item count grows. With 30 items and position 29 visible, pageIndex becomes 1
                // and that page is appended. If a page adds nothing, no further page is requested
                // until subscribeFcmBus resets previousItemCount.
                canLoadMore = true
                pageIndex += 1

                if (showingExchange) {
                    loadExchanges(true)
                } else {
                    loadPayments(true)
                }
            }
        }
    }

    /**
     * Returns a fixed label for this screen instead of the default object description.
     */
    override fun toString(): String {
        return "메달 내역"
    }

    companion object IntentFactory {
        /**
         * Builds the launch intent; the extra keys must match the ones openAlarm reads.
         */
        fun createIntent(context: Context, name: String, paymentAmount : Long, exchangeAmount : Long, profitAmount : Long) : Intent {
            val intent = Intent(context, MedalActivity::class.java)
            intent.putExtra("MEDAL_PAYMENT", paymentAmount)
            intent.putExtra("MEDAL_EXCHANGE", exchangeAmount)
            intent.putExtra("MEDAL_PROFIT", profitAmount)
            intent.putExtra("NAME", name)
            return intent
        }
    }

    /**
     * A non-null saved state makes the activity close itself instead of restoring, so layout and
     * list setup only run on a fresh launch. The first data load happens in onResume, not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_my_home_medal)

            openAlarm()
            setupToolbar()
            setupViews()
        }
    }

    /**
     * Copies the intent extras into fields before setupViews formats them; missing amounts default
     * to 0.
     */
    fun openAlarm() {
        paymentAmount = intent.getLongExtra("MEDAL_PAYMENT", 0)
        exchangeAmount = intent.getLongExtra("MEDAL_EXCHANGE", 0)
        profitAmount = intent.getLongExtra("MEDAL_PROFIT", 0)
        name = intent.getStringExtra("NAME")
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.act_my_home_info_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Wires the totals, tab switching, both lists and the exchange button. It relies on openAlarm
     * having filled the amount fields first.
     */
    fun setupViews() {

        val medalPayment : TextView = findViewById(ViewIds.act_my_home_medal_tv_purchased_medal)
        medalPayment.text = FormatUtil.formatNumber(paymentAmount)

        val medalExchange : TextView = findViewById(ViewIds.act_my_home_medal_tv_received_medal_ex)
        medalExchange.text = FormatUtil.formatNumber(exchangeAmount)

        val medalProfit : TextView = findViewById(ViewIds.act_my_home_medal_tv_received_medal)
        // Balance still available for exchange: the profit total minus what was already exchanged.
        medalProfit.text = FormatUtil.formatNumber(profitAmount - exchangeAmount)

        val emptyText : TextView = findViewById(ViewIds.act_my_home_medal_tv_empty)
        emptyText.width = UiUtil.getScreenWidth(this@MedalActivity)

        val tabGroup : RadioGroup = findViewById(ViewIds.act_my_home_medal_radio_group)
        tabGroup.setOnCheckedChangeListener { _ , checkedId ->

            mAdapter.clearItems()
            val emptyText : TextView = findViewById(ViewIds.act_my_home_medal_tv_empty)
            emptyText.visibility = View.GONE
            val exEmptyText : TextView = findViewById(ViewIds.act_my_home_medal_tv_exchange_empty)
            exEmptyText.visibility = View.GONE

            when (checkedId) {
                R.id.act_my_home_medal_btn_purchased_medal -> {
                    val scroller : HorizontalScrollView = findViewById(ViewIds.act_my_home_medal_horizontal_scroll_view)
                    scroller.fullScroll(View.FOCUS_UP)
                    showingExchange = false
                    paymentMode = true
                    subscribeFcmBus()
                }
                R.id.act_my_home_medal_btn_received_medal -> {
                    val scroller : HorizontalScrollView = findViewById(ViewIds.act_my_home_medal_horizontal_scroll_view)
                    scroller.fullScroll(View.FOCUS_UP)
                    showingExchange = false
                    paymentMode = false
                    subscribeFcmBus()
                }
                R.id.act_my_home_medal_btn_exchange_history -> {
                    showingExchange = true
                    subscribeFcmBus()
                }
            }
            // Shows either the medal list area or the exchange area to match showingExchange,
            // after the reload has been started.
            updateTabVisibility()
        }

        val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
        refreshLayout.setOnRefreshListener(this)

        // prepare purchases list
        val recyclerView : RecyclerView = findViewById(ViewIds.act_my_home_medal_recyclerview)
        // Both lists get the same layout manager, divider, data observer and scroll listener; only
        // the adapter differs.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(ItemDividerDecoration(this, R.drawable.divider_item_list_gray))
        recyclerView.adapter = mAdapter
        recyclerView.adapter!!.registerAdapterDataObserver(adapterObserver)
        recyclerView.addOnScrollListener(scrollListener)

        val exRecyclerView : RecyclerView = findViewById(ViewIds.act_my_home_medal_exchange_recyclerview)
        exRecyclerView.layoutManager = LinearLayoutManager(this)
        exRecyclerView.addItemDecoration(ItemDividerDecoration(this, R.drawable.divider_item_list_gray))
        exRecyclerView.adapter = mExchangeAdapter
        exRecyclerView.adapter!!.registerAdapterDataObserver(adapterObserver)
        exRecyclerView.addOnScrollListener(scrollListener)

        // Sets the initial visibility. showingExchange starts false, so the medal list area is
        // shown first.
        updateTabVisibility()

        val btnExchange : Button = findViewById(ViewIds.act_my_home_medal_btn_currency_exchange)
        btnExchange.setOnClickListener {
            // Opens the exchange screen with the current balance. onActivityResult does not check
            // request code 2000; only the result code and the extra matter there.
            val intent = MedalExchangeActivity.createIntent(this, name, profitAmount - exchangeAmount)
            startActivityForResult(intent, 2000)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow closes the screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Exactly one of the horizontal scroll view and the exchange layout is visible at a time.
     */
    private fun updateTabVisibility() {
        if (showingExchange) {
            val scroller : HorizontalScrollView = findViewById(ViewIds.act_my_home_medal_horizontal_scroll_view)
            scroller.visibility = View.GONE

            val layout : RelativeLayout = findViewById(ViewIds.act_my_home_medal_rl_exchange)
            layout.visibility = View.VISIBLE
        } else {
            val scroller : HorizontalScrollView = findViewById(ViewIds.act_my_home_medal_horizontal_scroll_view)
            scroller.visibility = View.VISIBLE

            val layout : RelativeLayout = findViewById(ViewIds.act_my_home_medal_rl_exchange)
            layout.visibility = View.GONE
        }
    }

    /**
     * canLoadMore is true while a next-page request waits for items (see scrollListener).
     * paymentMode chooses between purchased and received medals in loadPayments.
     */
    private var canLoadMore = true
    private var paymentMode = true
    /**
     * Shows the refresh spinner and requests page pageIndex, 30 items, from the payments or
     * profits endpoint according to paymentMode. scrolled is passed through so that showPayments
     * appends rather than replaces. The spinner is cleared in showPayments on success, or here on
     * failure.
     */
    fun loadPayments(scrolled: Boolean) {
        val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
        refreshLayout.isRefreshing = true

        val call: Call<MedalResponse>
        if (paymentMode) {
            call = (application as NMApplication).restClient.getMedalPayments(pageIndex, 30)
        } else {
            call = (application as NMApplication).restClient.getMedalProfits(pageIndex, 30)
        }

        call.enqueue(object : NMCallBack<MedalResponse>(this@MedalActivity, true, true) {
            override fun onSuccess(response: Response<MedalResponse>) {
                this@MedalActivity.showPayments(response.body()!!.list, scrolled)
            }

            override fun onFailure(error: APIError) {
                val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
                refreshLayout.isRefreshing = false
            }
        })
    }

    /**
     * Appends a page after scrolling, or replaces the list on a reload. An empty page while items
     * are already shown means the end was reached: for example, with 60 items shown and page 2
     * returning nothing, a last-page message appears. When the list ends up empty, no message is
     * shown.
     */
    fun showPayments(list: ArrayList<Medal>, scrolled: Boolean) {
        if(scrolled) {
            mAdapter.addItems(list)
        } else {
            mAdapter.setItems(list)
        }

        if(mAdapter.itemCount != 0 && list.size == 0) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.community_last_page_msg), Snackbar.LENGTH_SHORT).show()
        }

        val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
        refreshLayout.isRefreshing = false
    }

    /**
     * Same flow as loadPayments, but against the exchange history endpoint with page size 30;
     * showExchanges handles the result.
     */
    fun loadExchanges(scrolled: Boolean) {
        val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
        refreshLayout.isRefreshing = true

        val call = (application as NMApplication).restClient.getMedalExchange(pageIndex, 30)
        call.enqueue(object : NMCallBack<MedalListExchangeResponse>(this@MedalActivity, true, true) {
            override fun onSuccess(response: Response<MedalListExchangeResponse>) {
                this@MedalActivity.showExchanges(response.body()!!.list, scrolled)
            }

            override fun onFailure(error: APIError) {
                val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
                refreshLayout.isRefreshing = false
            }
        })
    }

    /**
     * Mirrors showPayments for the exchange adapter, including the last-page message when an
     * appended page is empty.
     */
    fun showExchanges(list: ArrayList<MedalExchange>, scrolled: Boolean) {
        if(scrolled) {
            mExchangeAdapter.addItems(list)
        } else {
            mExchangeAdapter.setItems(list)
        }

        if(mExchangeAdapter.itemCount != 0 && list.size == 0) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.community_last_page_msg), Snackbar.LENGTH_SHORT).show()
        }

        val refreshLayout : NMVerticalSwipeRefreshLayout = findViewById(ViewIds.act_my_home_medal_refresh_layout)
        refreshLayout.isRefreshing = false
    }

    /**
     * Starts every full reload. It resets paging to page 0 so the scroll listener measures growth
     * from an empty count, then fetches the active tab with scrolled false so its list is
     * replaced.
     */
    fun subscribeFcmBus() {
        pageIndex = 0
        previousItemCount = 0

        if(showingExchange) {
            loadExchanges(false)
        } else {
            loadPayments(false)
        }
    }

    /**
     * Reloads the current tab each time the screen returns to the foreground, which also performs
     * the first load after onCreate.
     */
    override fun onResume() {
        super.onResume()
        subscribeFcmBus()
    }

    /**
     * Applies a completed exchange locally by adding the ordered amount to exchangeAmount and
     * redrawing both labels. Example: with 1200 exchanged and a profit of 5000, an order of 300
     * gives 1500 exchanged and 3500 available.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("MEDAL_EXCHANGE")) {
                val orderMedal = data.getIntExtra("MEDAL_EXCHANGE", 0)
                exchangeAmount = exchangeAmount + orderMedal

                val medalExchange : TextView = findViewById(ViewIds.act_my_home_medal_tv_received_medal_ex)
                medalExchange.text = FormatUtil.formatNumber(exchangeAmount)

                val medalProfit : TextView = findViewById(ViewIds.act_my_home_medal_tv_received_medal)
                medalProfit.text = FormatUtil.formatNumber(profitAmount - exchangeAmount)
            }
        }
    }

    /**
     * Called from the shared adapter observer. Only the empty view for the tab chosen by
     * showingExchange changes; the other tab's empty view keeps its current state.
     */
    private fun updateEmptyState() {
        if (showingExchange) {
            if (mExchangeAdapter.getItemCount() > 0) {
                val emptyView : TextView = findViewById(ViewIds.act_my_home_medal_tv_exchange_empty)
                emptyView.visibility = View.GONE
            } else {
                val emptyView : TextView = findViewById(ViewIds.act_my_home_medal_tv_exchange_empty)
                emptyView.visibility = View.VISIBLE
            }
        } else if (mAdapter.getItemCount() > 0) {
            val emptyView : TextView = findViewById(ViewIds.act_my_home_medal_tv_empty)
            emptyView.visibility = View.GONE
        } else {
            val emptyView : TextView = findViewById(ViewIds.act_my_home_medal_tv_empty)
            emptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Pull-to-refresh reloads the current tab from page 0.
     */
    override fun onRefresh() {
        subscribeFcmBus()
    }
}
