/*
 * Shows a paged list of gifts, either received or sent, with pull-to-refresh and load-more on
 * scroll. onRefresh resets paging and calls loadGifts, which requests one page of 30 for the
 * current listType. onGiftsLoaded then either replaces or appends the adapter items. The scroll
 * listener uses the loading and previousTotal pair to decide when to ask for the next page. The
 * radio group switches listType and reloads, and an adapter observer shows the empty text whenever
 * the item count drops to zero.
 */
package com.norvodor.app.home

import android.app.Activity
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
import android.widget.RadioGroup
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.adapter.GiftListAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.GiftList
import com.norvodor.app.model.ItemGiftResponse
import com.norvodor.app.widget.ItemDividerDecoration
import retrofit2.Response

class GiftListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built on first access, which is the RecyclerView setup in onViewCreated, so a context must
     * be attached by then. The type passed here is the initial one; later switches reach the
     * adapter through setItemsAndType.
     */
    private val adapter by lazy {
        GiftListAdapter(context!!, listType)
    }
    /**
     * One-based page index. onRefresh sets it back to 1 and the scroll listener raises it by one
     * for each next-page request.
     */
    private var page = 1

    /**
     * Item count recorded when the last page load was seen to finish; onRefresh resets it to 0.
     */
    private var previousTotal = 0
    /**
     * Starts true, so the first scroll event after the initial page only records its count and
     * does not request page 2.
     */
    private var loading = true

    enum class GiftListType { receive, send }

    /**
     * Holds the enum constant's name, "receive" or "send", and is sent as the list type parameter
     * of the request.
     */
    private var listType: String = GiftListType.receive.toString()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_my_home_item_gift_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears the list and hides the empty text before the new type is set and page 1 is
        // requested. Checked ids other than the two buttons clear the list without reloading.
        view!!.findViewById<RadioGroup>(R.id.frag_my_home_item_gift_list_radio_group).setOnCheckedChangeListener { radioGroup, id ->
            adapter.clearItems()
            view!!.findViewById<TextView>(R.id.frag_my_home_item_gift_list_tv_empty).visibility = View.GONE

            when (id) {
                R.id.frag_my_home_item_gift_list_btn_received_list -> {
                    listType = GiftListType.receive.toString()
                    onRefresh()
                }
                R.id.frag_my_home_item_gift_list_btn_send_list -> {
                    listType = GiftListType.send.toString()
                    onRefresh()
                }
            }
        }

        with(view!!.findViewById<RecyclerView>(R.id.frag_my_home_item_gift_list_recyclerview)) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(ItemDividerDecoration(context, R.drawable.divider_item_list_gray))
            adapter = this@GiftListFragment.adapter
            // Each change, insert or remove re-evaluates the empty text, so clearItems and every
            // load keep it in step with the item count.
            this@GiftListFragment.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    refreshEmptyView()
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    refreshEmptyView()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    super.onItemRangeRemoved(positionStart, itemCount)
                    refreshEmptyView()
                }
            })
            addOnScrollListener(scrollListener)
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.frag_my_home_item_gift_list_refresh_layout).setOnRefreshListener(this)

        onRefresh()
    }

    /**
     * Needs the fragment's view to exist, because of the view!! lookups.
     */
    fun refreshEmptyView() {
        if (adapter.itemCount > 0) {
            view!!.findViewById<TextView>(R.id.frag_my_home_item_gift_list_tv_empty).visibility = View.GONE
        } else {
            view!!.findViewById<TextView>(R.id.frag_my_home_item_gift_list_tv_empty).visibility = View.VISIBLE
        }
    }

    fun loadGifts(append: Boolean) {
        // Without an attached activity the request is skipped and the spinner is left untouched.
        if (activity != null) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.frag_my_home_item_gift_list_refresh_layout).isRefreshing = true
            NMApplication.getInstance().restClient.getItemGiftList(page, 30, listType)
                    .enqueue(object : NMCallBack<ItemGiftResponse>(activity, true, true) {
                        override fun onSuccess(response: Response<ItemGiftResponse>) {
                            // Assumes a successful response always has a body; a null body throws
                            // here.
                            val list = response.body()!!.list
                            onGiftsLoaded(list, append)
                        }

                        override fun onFailure(error: APIError) {
                            // On failure only the spinner is stopped; the list and page are left
                            // as they are.
                            view!!.findViewById<SwipeRefreshLayout>(R.id.frag_my_home_item_gift_list_refresh_layout).isRefreshing = false
                        }
                    })
        }
    }

    fun onGiftsLoaded(arrayList: ArrayList<GiftList>, isAppend: Boolean) {
        if (isAppend) {
            adapter.addItems(arrayList)
        } else {
            adapter.setItemsAndType(arrayList, listType)
        }
        // The snackbar shows only when the list already has items and the returned page is empty,
        // meaning a request went past the last page. Example: 45 items loaded and page 3 returns 0
        // gives the message. An empty first load shows the empty text instead of the snackbar.
        if (adapter.itemCount == 0 || arrayList.size != 0) {
        } else {
            Snackbar.make(view!!.findViewById<SwipeRefreshLayout>(R.id.frag_my_home_item_gift_list_refresh_layout), getString(R.string.community_last_page_msg), Snackbar.LENGTH_SHORT).show()
        }
        view!!.findViewById<SwipeRefreshLayout>(R.id.frag_my_home_item_gift_list_refresh_layout).isRefreshing = false
    }

    /**
     * Resets page and previousTotal but not loading. The spinner is turned off here and turned
     * back on by loadGifts when the activity is present.
     */
    override fun onRefresh() {
        page = 1
        previousTotal = 0
        view!!.findViewById<SwipeRefreshLayout>(R.id.frag_my_home_item_gift_list_refresh_layout).isRefreshing = false
        loadGifts(false)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val totalItemCount = recyclerView!!.layoutManager!!.itemCount
            var firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val lastVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // A running page load ends once the item count has grown
            if (loading) {
                // If a page adds no items the count never grows, loading stays true and no further
                // page is requested until the count increases.
                if (totalItemCount > previousTotal) {
                    loading = false
                    previousTotal = totalItemCount
                }
            }
            // Fires when the last visible position reaches the end of the list; each firing
            // requests exactly one next page.
            if (!loading && lastVisibleItem >= totalItemCount - 1) {
                // Example: page 1 gives 30 items and previousTotal becomes 30; when the last
                // visible position reaches 29, which is at least 29, page becomes 2 and loadGifts
                // appends.
                loading = true
                page++
                loadGifts(true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result reloads from page 1, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            onRefresh()
        }
    }
}
