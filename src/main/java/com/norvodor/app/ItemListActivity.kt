/*
 * Shows one category of the user's items as a paged list loaded from the server, and lets the user
 * use an item. onCreate reads the category name and type from the intent, sets the toolbar, wires
 * the RecyclerView and swipe layout, then loads page 1. Reaching the bottom of the list appends
 * the next page, and a swipe refresh reloads from page 1. A long press leads to handleItem, which
 * either asks the server for the concrete item numbers (UseCallback) or routes straight to the
 * profile/background dialog, another item screen, or useItem. Finished item screens and dialogs
 * report back here and trigger a reload; the paging fields and the single useDialog are shared by
 * all of these paths.
 */
package com.norvodor.app

import com.norvodor.app.R
import com.norvodor.app.R as ViewIds
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.MessageAdapter
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemRequest
import com.norvodor.app.model.MessageItem
import com.norvodor.app.util.FormatUtil
import com.norvodor.app.widget.ItemDividerDecoration
import com.norvodor.app.widget.ProfileImageDialog
import java.util.ArrayList
import retrofit2.Call
import retrofit2.Response

/**
 * 아이템 리스트 묶음 화면
 *
 */
class ItemListActivity : PushNotificationActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from the intent in openAlarm and shown as the toolbar title, so openAlarm must run
     * before setupToolbar.
     */
    private var categoryName: String? = null
    /**
     * Sent with every list request in fetchItems to pick which group of items the server returns.
     */
    private var categoryType: String? = null

    /**
     * Lazy, so the adapter is built on first use in setupRecyclerView, after itemClickListener
     * (declared below) has already been initialized by the constructor.
     */
    private val adapter: MessageAdapter by lazy {
        MessageAdapter(this, ArrayList<MessageItem>(), itemClickListener)
    }

    /**
     * Created once on the first openMessageDetail call and reused afterwards; it also receives
     * forwarded activity and permission results.
     */
    private var useDialog: ProfileImageDialog? = null

    override fun toString(): String = "아이템 리스트"

    companion object {
        const val MY_ITEM_CATEGORY_NAME = "MY_ITEM_CATEGORY_NAME"
        const val MY_ITEM_CATEGORY_TYPE = "MY_ITEM_CATEGORY_TYPE"

        /**
         * Builds the launch intent; the two extras are read back by openAlarm under the same keys.
         */
        fun createIntent(
                context: Context,
                name: String,
                type: String): Intent {
            val intent = Intent(context, ItemListActivity::class.java)
            intent.putExtra(MY_ITEM_CATEGORY_NAME, name)
            intent.putExtra(MY_ITEM_CATEGORY_TYPE, type)

            return intent
        }
    }

    /**
     * Paging state shared by scrollListener, fetchItems and subscribeFcmBus; page is the 1-based
     * page number sent to the server.
     */
    private var isLoading = true
    private var totalItemCount = 0
    private var page = 1

    /**
     * 스크롤 이벤트 처리
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Infinite scroll. isLoading starts true and becomes false only once the layout manager
        // reports more children than the count recorded last time. This allows one extra page per
        // growth of that count. Paging is triggered when the last row is completely visible.
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = recyclerView!!.layoutManager.itemCount
            val firstVisibleItem = (recyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            val lastVisibleItem = (recyclerView!!.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()

            // Example with 30 rows per page: after page 1 the layout reports 30 > 0, so loading is
            // cleared and 30 recorded; when row 29 is fully visible, page becomes 2 and is
            // appended. If a page comes back empty, the count stays at 60 and no later page is
            // requested.
            if (isLoading) {
                if (visibleItemCount > totalItemCount) {
                    isLoading = false
                    totalItemCount = visibleItemCount

                }
            }

            if (!isLoading && lastVisibleItem == visibleItemCount - 1) {
                isLoading = true
                page++
                fetchItems(true)
            }
        }
    }

    /**
     * 빈화면 데이터 처리
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        // Each of these adapter notifications re-checks whether the empty-state text should be
        // shown.
        override fun onChanged() {
            super.onChanged()
            updateEmptyView()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeRemoved(fromPosition: Int, toPosition: Int) {
            super.onItemRangeRemoved(fromPosition, toPosition)
            updateEmptyView()
        }
    }

    /**
     * 구매한 아이템을 클릭하는 경우
     */
    val itemClickListener: MessageAdapter.MessageItemListener = object : MessageAdapter.MessageItemListener{
        // A short tap opens the gift screen for the item; its result arrives in onActivityResult
        // under request code 4000.
        override fun onItemClick(item: MessageItem?) {
            item?.let {
                val intent = ItemGiftActivity.createIntent(this@ItemListActivity, item.itemId)
                startActivityForResult(intent,  4000)
            }
        }

        // A long press asks for confirmation, showing the item's name and description; a null item
        // only shows a toast.
        override fun onItemLongClick(item: MessageItem?) {
            if(item != null){
                val msgTitle = item.itemName
                val msgContent = item.itemDesc

                AlertDialog.Builder(this@ItemListActivity)
                        .setTitle(msgTitle)
                        .setMessage(msgContent)
                        .setPositiveButton(R.string.use, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, which: Int) {
                                // RAND_MEMO items cannot be used from this screen and only get a
                                // snackbar; every other code goes through handleItem.
                                when (item.itemCode) {
                                    "RAND_MEMO" -> {
                                        val rootView = findViewById<View>(android.R.id.content)
                                        val alertMsg = getString(R.string.item_not_use)
                                        Snackbar.make(rootView, alertMsg, Snackbar.LENGTH_LONG)
                                                .show()
                                    }
                                    else -> {
                                        handleItem(item)
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.app_cancel, DismissListener)
                        .show()
            } else {
                Toast.makeText(this@ItemListActivity, R.string.this_item_not_use, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Recyclerview 세팅
     */
    fun setupRecyclerView() {
        // Called after setContentView, because every view here is looked up by id in that layout.
        val itemRecyclerView = findViewById<RecyclerView>(ViewIds.id.frag_my_home_item_my_item_recyclerview)
        itemRecyclerView.setLayoutManager(LinearLayoutManager(this))
        itemRecyclerView.addItemDecoration(ItemDividerDecoration(this, R.drawable.divider_item_list_gray))
        itemRecyclerView.setHasFixedSize(true)
        itemRecyclerView.setAdapter(adapter)
        // The observer keeps the empty-state text in step with the adapter's contents.
        itemRecyclerView.adapter.registerAdapterDataObserver(dataObserver)
        itemRecyclerView.addOnScrollListener(scrollListener)

        // swipe
        val swipeRefreshLayout =  findViewById<SwipeRefreshLayout>(ViewIds.id.frag_my_home_item_my_item_refresh_layout)
        // A pull-to-refresh calls onRefresh, which restarts from page 1.
        swipeRefreshLayout.setOnRefreshListener(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Nothing is built in this case, so no request is sent before the activity closes.
        if (savedInstanceState != null) {
            // 시스템에 의해 다시 생성된 경우 화면을 구성하지 않고 종료한다.
            finish()
            return
        }

        setContentView(R.layout.activity_my_home_item_my_item_list)

        // The order matters: extras are read first because setupToolbar uses categoryName, and the
        // first fetch runs only after the RecyclerView and adapter exist.
        openAlarm()
        setupToolbar()
        setupRecyclerView()

        subscribeFcmBus()
    }

    /**
     * 인텐트 값 받아오기
     */
    fun openAlarm() {
        // Fills both category fields from the extras put in by createIntent.
        categoryName =  intent.extras.getString(MY_ITEM_CATEGORY_NAME)
        categoryType =  intent.extras.getString(MY_ITEM_CATEGORY_TYPE)
    }

    /**
     * 툴바 세팅
     */
    fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.act_my_home_my_item_category_toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar!!.setTitle(categoryName)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * item 데이터 SETTING
     */
    fun fetchItems(append : Boolean){

        // The spinner is switched on for every request and switched off either in showItems or in
        // onFailure below.
        val swipeRefreshLayout =  findViewById<SwipeRefreshLayout>(ViewIds.id.frag_my_home_item_my_item_refresh_layout)
        swipeRefreshLayout.setRefreshing(true)

        val nmApplication = (application as NMApplication)
        // Requests the current page, 30 rows per page, for the category type passed to this
        // screen.
        val call = nmApplication.restClient.getMyHomeMyItemGroup(page, 30, categoryType)
        call.enqueue(object : NMCallBack<ArrayList<MessageItem>>(this, true, true) {
            override fun onSuccess(response: Response<ArrayList<MessageItem>>) {
                val allItems: ArrayList<MessageItem> = response.body()!!
                // append is false for a fresh load, which replaces the list, and true for the next
                // page, which is added to the end.
                showItems(allItems, append)
            }

            override fun onFailure(error: APIError) {
                val swipeRefreshLayout =  findViewById<SwipeRefreshLayout>(ViewIds.id.frag_my_home_item_my_item_refresh_layout)
                swipeRefreshLayout.setRefreshing(false)
            }
        })
    }

    /**
     * Replaces or extends the adapter contents, then stops the refresh spinner.
     */
    fun showItems(itemList: ArrayList<MessageItem>, append : Boolean){
        if (append) {
            adapter.addItems(itemList)
        } else {
            adapter.setItems(itemList)
        }

        // An empty page while the list already holds rows means the end was reached; e.g. page 3
        // returning 0 rows with 60 shown gives the last-page snackbar. An empty first load shows
        // no snackbar, only the empty-state text.
        if (adapter.itemCount != 0 && itemList.size == 0) {
            val rootView = findViewById<View>(android.R.id.content)
            val alertMsg = getString(R.string.community_last_page_msg)
            Snackbar.make(rootView, alertMsg, Snackbar.LENGTH_SHORT).show()
        }

        val swipeRefreshLayout =  findViewById<SwipeRefreshLayout>(ViewIds.id.frag_my_home_item_my_item_refresh_layout)
        swipeRefreshLayout.setRefreshing(false)
    }

    /**
     * 초기화하는 경우
     */
    fun subscribeFcmBus(){
        // Restarts paging from the first page and replaces the whole list; used for the first
        // load, refresh, and after any item is used or changed.
        page = 1
        totalItemCount = 0

        hideProgress()
        fetchItems(false)
    }

    /**
     * The toolbar's up arrow closes this screen; any other menu item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = false

        when (item.itemId) {
            android.R.id.home -> {
                finish()
                ret = true
            }
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item)
        }

        return ret
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first so the profile dialog can handle results of screens it started itself.
        useDialog?.handleActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // A successful child result also marks this screen's own result as OK for whoever
            // opened it.
            setResult(Activity.RESULT_OK)

            when (requestCode) {
                4000 -> {
                    if (data != null) {
                        // The child screen reports which kind of item changed; only TODAY_WORD and
                        // INIT_NICK get the move-to-my-home prompt.
                        val changedCode = data.getStringExtra("MESSAGE_ITEM_CODE")
                        if (changedCode != null) {
                            when (changedCode) {
                                "TODAY_WORD" -> {
                                    showMessageDialog(R.string.todayword_change_success_move_to_myhome)
                                }
                                "INIT_NICK" -> {
                                    showMessageDialog(R.string.nickname_change_success_move_to_myhome)
                                }
                            }
                        }

                    }
                    // Reload runs for every OK result on 4000, whether or not a prompt was shown.
                    subscribeFcmBus()
                }
            }
        }
    }

    /**
     * 아이템을 사용하여 데이터가 바뀌는 경우. 마이홈으로 이동하도록
     */
    fun showMessageDialog(messageResId: Int) {
        // Tells the user their data changed. OK flags the logged-in info for update and opens the
        // my-home screen; Cancel closes the dialog and reloads the list.
        AlertDialog
                .Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(messageResId)
                .setPositiveButton(R.string.app_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        CommonApiManager.setLoggedInUpdate(true)
                        val intent = MyHomeInfoActivity.createIntent(this@ItemListActivity)
                        startActivity(intent)
                    }
                })
                .setNegativeButton(R.string.app_cancel, object : DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface, which: Int) {
                        di.dismiss()
                        subscribeFcmBus()
                    }
                })
                .show()
    }

    /**
     * Handles the server list returned by handleItem when an item has no validDatetime, turning it
     * into item numbers and choosing the next screen.
     */
    private class UseCallback(private val requestItem : MessageItem
        ,activity: Activity?
        ,progress: Boolean
        ,enableErrorDialog: Boolean
        ,private val itemListActivity : ItemListActivity
        ,private val fallbackItem : MessageItem)
        : NMCallBack<ArrayList<MessageItem>>(activity, progress, enableErrorDialog){

        override fun onSuccess(response: Response<ArrayList<MessageItem>>) {
            val listBody = response.body()
            val items = ArrayList<Long>()
            if (listBody != null && listBody.size > 0) {
                // Only the non-empty branch hides the progress; the empty branch shows a toast and
                // reloads instead.
                itemListActivity.hideProgress()

                // 랜덤 아이템 박스는 모든 번호를 모으고, 그 외에는 첫 아이템만 사용한다
                var item: MessageItem? = null
                // For RAND_ITEM_BOX every returned number is collected and item stays null; for
                // any other code only the first number is taken and item holds that first entry.
                // Example: 3 rows for a random box give 3 numbers, 3 rows otherwise give 1.
                for (message in listBody) {
                    items!!.add(message.no)

                    if(!FormatUtil.isSameString("RAND_ITEM_BOX", requestItem.itemCode)) {
                        item = message
                        break
                    }
                }


                when (requestItem.itemCode) {
                    "INIT_PROFILE", "INIT_BACKGROUND" -> {
                        // Profile and background items open the image dialog using the first
                        // returned number.
                        itemListActivity.openMessageDetail(items[0], requestItem.itemCode!!)
                        return
                    }
                    "TODAY_WORD", "INIT_NICK", "RAND_ITEM_BOX" -> {

                        val intent: Intent
                        if(FormatUtil.isSameString("RAND_ITEM_BOX", requestItem.itemCode)) {
                            // A random box passes the requested item's number and all collected
                            // numbers to the random screen; the other two codes open the change
                            // screen with the first number.
                            intent = ItemRandomActivity.createIntent(itemListActivity, requestItem.no, items)
                        } else {
                            intent = ItemChangeActivity.createIntent(itemListActivity, items[0], requestItem.itemCode, requestItem.itemName, "")
                        }
                        // Uses request code 4000, so the outcome is handled by the same branch of
                        // onActivityResult as the gift screen.
                        itemListActivity.startActivityForResult(intent, 4000)
                        return
                    }
                }
                // Reached only for codes not matched above, and consumes the first returned entry
                // directly.
                item?.let {
                    itemListActivity.useItem(item)
                }
            } else {
                Toast.makeText(itemListActivity, itemListActivity.getString(R.string.item_use_msg), Toast.LENGTH_SHORT).show()
                itemListActivity.subscribeFcmBus()
            }
        }

        override fun onFailure(error: APIError) {
        }
    }

    /**
     * 아이템을 사용하는 경우
     */
    private fun handleItem(item: MessageItem?) {

        // Items without validDatetime are first requested from the server; items that have one are
        // routed directly using their own number.
        item?.let {
            if(item.validDatetime == null) {
                val call: Call<ArrayList<MessageItem>>
                // Asks for up to 9999 entries for a random box and 1 for any other item, from page
                // 0, in use mode, for this item id.
                call = (application as NMApplication).restClient.getMyHomeItemList(0
                        , if (FormatUtil.isSameString("RAND_ITEM_BOX", item.itemCode)) {
                            9999
                        } else {
                            1
                        }, "use", item.itemId)

                showProgress()
                call.enqueue(UseCallback(item, this, true, true, this, item!!))

            } else {
                // The same routing as in UseCallback, but with the item's own number instead of a
                // server-supplied one.
                when (item.itemCode) {
                    "INIT_PROFILE", "INIT_BACKGROUND" -> {
                        openMessageDetail(item.no, item.itemCode!!)
                        return
                    }
                    "TODAY_WORD", "INIT_NICK", "RAND_ITEM_BOX" -> {
                        val intent = if (FormatUtil.isSameString("RAND_ITEM_BOX", item.itemCode)) {
                            ItemRandomActivity.createIntent(this, item.no)
                        } else {
                            ItemChangeActivity.createIntent(this, item.no, item.itemCode, item.itemName, "")
                        }
                        startActivityForResult(intent, 4000)
                        return
                    }
                    else -> {
                        useItem(item)
                    }
                }
            }
        }
    }

    /**
     * 아이템 사용
     */
    fun useItem(item: MessageItem) {
        // Sends a use request for the item number with an empty request body, then reloads the
        // list on success.
        val requestData = ItemRequest("")
        val call = (application as NMApplication).restClient.myItemUse(item.no, requestData)
        showProgress()
        call.enqueue(object : NMCallBack<MessageItem>(this, true, true) {
            override fun onSuccess(response: Response<MessageItem>) {
                val responseItem = response.body()!!
                // A positive experience value means the item gave experience, shown grouped with
                // the default locale, e.g. 12345 as 12,345; only the other branch flags item usage
                // for update.
                if (responseItem.expFromRandomItem > 0) {
                    Toast.makeText(this@ItemListActivity, this@ItemListActivity.getString(R.string.item_use_exp_finish, responseItem.itemName, String.format("%,d", responseItem.expFromRandomItem)), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ItemListActivity, this@ItemListActivity.getString(R.string.item_use_finish, item.itemName), Toast.LENGTH_SHORT).show()
                    CommonApiManager.setItemUsageUpdate(true)
                }

                // Any exception from event tracking is swallowed so it cannot stop the reload
                // below.
                try {
                    NMApplication.getInstance().trackCategoryEvent("ItemUse", item.itemName, "")
                } catch(e: Exception) { }

                subscribeFcmBus();
            }

            override fun onFailure(error: APIError) {
                hideProgress()

                // Only a not-yet-available error gets this toast from here.
                if (FormatUtil.isSameString("NotYetAvailableItemError", error?.code)) {
                    Toast.makeText(this@ItemListActivity, error?.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    /**
     * 프로필/배경 변경 다이얼로그 표시
     */
    fun openMessageDetail(itemId: Long, itemCode: String) {
        // The dialog is built only once; later calls reuse it and only swap in the new item number
        // and code.
        if (useDialog == null) {
            useDialog = ProfileImageDialog(this@ItemListActivity, AppState.EmptyType.no_profile.toString(), dialogCallback, itemId, itemCode)
        }

        useDialog?.let {
            useDialog!!.updateItem(AppState.EmptyType.no_profile.toString(), itemId, itemCode)

            // Avoids calling show again while it is already on screen.
            if (!useDialog!!.isShowing()) {
                useDialog!!.show()
            }
        }
    }

    /**
     * Called by the profile dialog after a change; it sets an OK result, prompts to move to my
     * home, shows which part changed and reloads the list.
     */
    private val dialogCallback = object : ProfileImageDialog.ProfileChangeListener {
        override fun onProfileUpdated(newValue: String?, isProfile: Boolean, resultOK: Boolean) {
            setResult(Activity.RESULT_OK)

            if (isProfile) {
                showMessageDialog(R.string.profile_change_success_move_to_myhome)

                Toast.makeText(this@ItemListActivity, getString(R.string.item_use_change_finish, getString(R.string.profile)), Toast.LENGTH_SHORT).show()
            } else {
                showMessageDialog(R.string.background_change_success_move_to_myhome)
                Toast.makeText(this@ItemListActivity, getString(R.string.item_use_change_finish, getString(R.string.background)), Toast.LENGTH_SHORT).show()
            }

            subscribeFcmBus()
        }

        override fun onProfileDeleteRequested(itemCode: String) {

        }
    }

    /**
     * 빈화면에 대한 처리
     */
    private fun updateEmptyView() {
        // Shows the empty-state text only when the adapter holds no rows.
        if (adapter.itemCount > 0) {
            val emptyView = findViewById<TextView>(ViewIds.id.frag_my_home_item_my_item_tv_empty)
            emptyView.setVisibility(View.GONE)
        } else {
            val emptyView = findViewById<TextView>(ViewIds.id.frag_my_home_item_my_item_tv_empty)
            emptyView.setVisibility(View.VISIBLE)
        }
    }

    override fun onRefresh() {
        subscribeFcmBus()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passes permission results to the profile dialog, which may need them to pick an image.
        useDialog?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    /**
     * Shared cancel action for the use-confirmation dialog; it only closes the dialog.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }
}
