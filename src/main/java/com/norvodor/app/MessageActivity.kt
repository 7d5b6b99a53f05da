/*
 * Hosts a three-tab message screen (receive, send and save boxes) where each tab is a
 * MessageListFragment built by the inner pager adapter and recorded in the fragments array, so the
 * menu, page listener and result handler can reach the live fragment for the current pager
 * position. The options menu switches the current list between a browsing mode and a selection
 * mode for bulk deletion, and selects or clears all rows. Two menu entries fetch the logged-in
 * user and show single-choice dialogs that send a message-setting request and, on success, copy
 * the new flags into AppState.currentUser. The floating button opens MessageSendActivity, and a
 * successful result refreshes the visible list. Views come through getCachedView, which must only
 * run after setContentView.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.home.MessageListFragment
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.RestClientV1
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.MessageSettingRequest
import com.norvodor.app.model.User
import com.norvodor.app.util.FormatUtil
import okhttp3.ResponseBody
import retrofit2.Response

class MessageActivity : PushNotificationActivity() {

    /**
     * String resource ids of the tab titles in tab order; its size fixes both the page count and
     * the length of fragments.
     */
    private val tabTitleIds = intArrayOf(R.string.message_receive_box, R.string.message_send_box, R.string.message_save_box)

    private var removeItem: MenuItem? = null
    private var moreItem: MenuItem? = null
    private var selectAllItem : MenuItem? = null

    // views looked up by id, cached per activity
    private var viewCache : HashMap<Int, View?>? = null

    /**
     * One slot per tab, null until Adapter.getItem builds that page's fragment; other code indexes
     * it by the pager's current item.
     */
    private val fragments = arrayOfNulls<MessageListFragment>(tabTitleIds.size)
    /**
     * Created on first use, which happens in setupViews, so the fragment manager is only read once
     * onCreate is running.
     */
    private val adapter : Adapter by lazy {
        Adapter(supportFragmentManager)
    }

    private val pageListener = object : ViewPager.OnPageChangeListener {
        // Each page change drops back to browsing mode: more shows, remove and select-all hide,
        // and the new page's selection toolbar is hidden before its list reloads.
        override fun onPageSelected(position: Int) {
            moreItem?.isVisible = true
            removeItem?.isVisible = false
            selectAllMenuItem()?.isVisible = false
            // The slot can still be null when that page has not been built yet, which the safe
            // call below skips.
            if (fragments.size > position){
                fragments[position]?.let {frag ->
                    frag.adapter.let { adapter ->
                        adapter.setToolbarVisible(false)
                        fragments[position]?.onRefresh()
                    }
                }
            }
            // The bottom bar is shown only for the receive box, matched by resolved title text:
            // position 0 resolves to the receive-box title and shows it, while positions 1 and 2
            // hide it.
            if (FormatUtil.isSameString(getString(tabTitles()[position]), getString(R.string.message_receive_box))) {
                setBottomBarVisible(true)
            } else {
                setBottomBarVisible(false)
            }
        }

        override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

        override fun onPageScrollStateChanged(p0: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the system recreates the activity with saved state, it closes at once instead of
        // building the UI, so the setup below runs only on a fresh start.
        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_message_list)
            prepareData()
            setupViews()
            showFloatingButton()
        }

    }

    fun prepareData(){
    }

    /**
     * Clearing first stops items from piling up if the menu is rebuilt; the found items are kept
     * in fields so the page listener and updateMenuState can toggle their visibility later.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.menu_remove, menu)
        moreItem = menu?.findItem(R.id.menu_remove_more)

        moreItem?.let { item ->
            android.support.v4.graphics.drawable.DrawableCompat.setTint(item.icon, android.support.v4.content.ContextCompat.getColor(this, android.R.color.white))
        }

        removeItem = menu?.findItem(R.id.menu_remove_item_select_remove)
        selectAllItem = menu?.findItem(R.id.menu_remove_item_select_all)
        return super.onCreateOptionsMenu(menu)
    }

    fun setupViews(){
        setSupportActionBar(getCachedView(ViewIds.toolbar) as Toolbar?)
        val ab = supportActionBar
        ab?.let {
            it.setDisplayHomeAsUpEnabled(true)//액션바 아이콘을 업 네비게이션 형태로 표시합니다.
            it.setTitle(getString(R.string.msg_title))//액션바에 표시할 텍스트를 설정합니다.
        }

        // setupWithViewPager creates one tab per adapter page, named by getPageTitle, so the pager
        // receives the adapter first.
        this.getCachedView(ViewIds.act_alarm_view_pager).let {
            (it as ViewPager).run {
                adapter = this@MessageActivity.adapter
            }
            (getCachedView(ViewIds.tab_layout) as TabLayout).run {
                setupWithViewPager(getCachedView(ViewIds.act_alarm_view_pager) as ViewPager?)
            }
            it.addOnPageChangeListener(pageListener)
            // With three tabs, a limit of 3 keeps every page attached once created, so the
            // fragments stored in the array stay the ones on screen.
            it.offscreenPageLimit = 3
        }

        (getCachedView(ViewIds.fab) as FloatingActionButton).run {
            // Opens the compose screen with request code 2000; onActivityResult matches that code
            // to refresh the current list.
            setOnClickListener {
                val title = getString(R.string.msg_title)
                Intent(this@MessageActivity, MessageSendActivity::class.java).apply {
                    putExtra("TITLE", title)
                    startActivityForResult(this, 2000)
                }
            }
        }

    }

    fun showFloatingButton() {
        setFabVisible(true)
    }

    /**
     * Every branch falls through to the superclass call, whose result is returned; the rest client
     * is read up front so the asynchronous setting dialogs can use it.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        val app = NMApplication.getInstance()
        val rest = app.restClient

        when(item?.itemId){
            // Both ids toggle selection mode through updateMenuState; the select-all title is then
            // reset so the next selection starts from the select-all label.
            R.id.menu_remove_item_select_remove, R.id.menu_remove_item_remove -> {
                updateMenuState()
                selectAllItem?.run {
                    setTitle(getString(R.string.app_all_select))
                }
            }
            R.id.menu_remove_item_select_all -> {
                (getCachedView(ViewIds.act_alarm_view_pager) as ViewPager).let {vp ->
                    fragments[vp.currentItem]?.let {
                        // The item's current title decides the direction: the select-all label
                        // selects every row and switches to the unselect label, and the unselect
                        // label clears them and switches back.
                        if (FormatUtil.isSameString(item?.title.toString(), getString(R.string.app_all_select))){
                            item?.title = getString(R.string.app_all_unselect)
                            it.adapter.updateSelection(true)
                        } else {
                            item?.title = getString(R.string.app_all_select)
                            it.adapter.updateSelection(false)
                        }

                    }
                }

            }
            // The dialog opens with the loaded user's current flags preselected and is skipped
            // when the result is null.
            R.id.menu_remove_ramdom_setting -> {
                CommonApiManager.loadLoggedIn(this, true, true, object : CommonApiManager.ApiResponseListener<User>{
                    override fun onResponse(obj: User?) {
                        showRandomSettingDialog(obj as User?, rest)
                    }
                })
            }

            R.id.menu_remove_receive_setting -> {
               CommonApiManager.loadLoggedIn(this, true, true, object : CommonApiManager.ApiResponseListener<User>{
                   override fun onResponse(obj: User?) {
                       showReceiveSettingDialog(obj as User?, rest)
                   }
               })
            }

            // Up navigation closes the screen.
            android.R.id.home ->finish()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Option 0 means receiving random messages and option 1 refusing them; the checked option
     * mirrors denyToReceiveRandomMessage.
     */
    private fun showRandomSettingDialog(user : User?, rest : RestClientV1){
        user?.let { u ->
            val deny = u.denyToReceiveRandomMessage
            val white = u.receiveMessageFromWhiteContactsOnly

            android.support.v7.app.AlertDialog.Builder(this@MessageActivity)
                    .setTitle(R.string.message_random_receive_setting)
                    .setSingleChoiceItems(arrayOf<CharSequence>(getString(R.string.message_receive), getString(R.string.message_unreceive)),  if (deny) 1 else 0, { di, pos ->
                        if ((if(deny) 1 else 0) != pos){
                            // Tapping the already-checked option sends nothing. Example: deny is
                            // false, so option 0 is checked; tapping option 1 sends
                            // MessageSettingRequest(white, true), keeping the contacts-only flag
                            // and turning refusal on.
                            val setting = MessageSettingRequest(white, pos != 0)
                            rest.changeMessageSettings(setting).enqueue(object : NMCallBack<ResponseBody>(this@MessageActivity, true, true){
                                override fun onSuccess(response: Response<ResponseBody>) {
                                    di?.dismiss()
                                    AppState.currentUser?.receiveMessageFromWhiteContactsOnly = white
                                    AppState.currentUser?.denyToReceiveRandomMessage = pos != 0
                                }

                                override fun onFailure(error: APIError) {
                                    di?.dismiss()
                                }
                            })
                            // This dialog closes right after the request is queued, without
                            // waiting for the callbacks.
                            di?.dismiss()
                        }
                    })
                    .show()
        }
    }

    /**
     * Option 0 means messages from everyone and option 1 from contacts only, checked from
     * receiveMessageFromWhiteContactsOnly; unlike the random dialog, it stays open until a request
     * callback dismisses it.
     */
    private fun showReceiveSettingDialog(user : User?, rest : RestClientV1){
        user?.let { u ->
            val deny = u.denyToReceiveRandomMessage
            val white = u.receiveMessageFromWhiteContactsOnly

            android.support.v7.app.AlertDialog.Builder(this@MessageActivity)
                    .setTitle(R.string.message_receive_setting)
                    .setSingleChoiceItems(arrayOf<CharSequence>(getString(R.string.message_all), getString(R.string.message_friend)), if (white) 1 else 0, { di, pos ->
                        if ((if(white) 1 else 0) != pos){
                            // Example: white is true, so option 1 is checked; tapping option 0
                            // sends MessageSettingRequest(false, deny), keeping the refusal flag
                            // as it was.
                            val setting = MessageSettingRequest(pos != 0, deny)
                            rest.changeMessageSettings(setting).enqueue(object : NMCallBack<ResponseBody>(this@MessageActivity, true, true){
                                override fun onFailure(error: APIError) {
                                    di?.dismiss()
                                }

                                override fun onSuccess(response: Response<ResponseBody>) {
                                    di?.dismiss()
                                    AppState.currentUser?.receiveMessageFromWhiteContactsOnly = pos != 0
                                    AppState.currentUser?.denyToReceiveRandomMessage = deny
                                }
                            })
                        }
                    })
                    .show()
        }

    }


    /**
     * Toggles browsing and selection mode, keyed on whether select-all is visible. From browsing:
     * nothing is deleted, more hides, remove and select-all show, and the list toolbar appears.
     * From selection: the checked rows are deleted first, then items and toolbar revert. With no
     * fragment for the current page, only a short toast is shown.
     */
    private fun updateMenuState(){

        (getCachedView(ViewIds.act_alarm_view_pager) as ViewPager).let {vp ->
            fragments[vp.currentItem]?.let{ fragment ->
                if (selectAllItem?.isVisible == true){
                    fragment.deleteSelected()
                }
                // These three lines read the old select-all visibility before the third flips it,
                // so their order matters.
                moreItem?.isVisible = selectAllItem?.isVisible == true
                removeItem?.isVisible = selectAllItem?.isVisible != true
                selectAllItem?.isVisible = selectAllItem?.isVisible != true
                selectAllItem?.run {
                    // A leftover unselect label from a full selection is reset to the select-all
                    // label.
                    if (FormatUtil.isSameString(selectAllItem?.title.toString(), getString(R.string.app_all_unselect))){
                        setTitle(getString(R.string.app_all_select))
                    }
                }

                // The list toolbar follows the new select-all visibility, treating a missing menu
                // item as hidden.
                val listAdapter = fragment.adapter
                listAdapter.setToolbarVisible(selectAllItem?.isVisible ?: false)

            } ?: Toast.makeText(this@MessageActivity, "삭제가 불가능 합니다.", Toast.LENGTH_SHORT).show()

        }
    }

    private fun setFabVisible(show : Boolean){
        if (show) {
            (getCachedView(ViewIds.fab) as FloatingActionButton).show()
        } else {
            (getCachedView(ViewIds.fab) as FloatingActionButton).hide()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including when onCreate finished a restored instance.
        CommonApiManager.setLoggedInUpdate(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only compose-screen results (code 2000) with RESULT_OK reload the current page; other
        // result codes change nothing.
        if (requestCode == 2000){
            when(resultCode){
                Activity.RESULT_OK -> {
                    (getCachedView(ViewIds.act_alarm_view_pager) as ViewPager).let {vp ->
                        val pos = vp.currentItem
                        if (fragments.size > pos){
                            fragments[pos]?.onRefresh()
                        }
                    }
                }
            }
        }
    }

    fun setBottomBarVisible(show : Boolean){
        (getCachedView(ViewIds.frag_message_bottom) as RelativeLayout).let {
            // GONE also removes the bar's space from the layout, unlike INVISIBLE.
            it.visibility = if (show) View.VISIBLE else View.GONE
        }
    }


    /**
     * The pager builds pages on demand; each build also records the fragment in the activity's
     * fragments array.
     */
    inner class Adapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager){
        /**
         * The page title is handed to the fragment in its arguments under TITLE.
         */
        override fun getItem(position: Int): Fragment {
            val t = getPageTitle(position).toString()
            val b = Bundle()
            b.putString("TITLE", t)
            val frag = MessageListFragment()
            frag.arguments = b

            fragments[position] = frag

            return frag
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged and
         * rebuild it through getItem.
         */
        override fun getItemPosition(anyObject: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        override fun getCount() : Int{
            return tabTitles().size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return getString(tabTitles()[position])
        }

    }

    /**
     * Lazily creates the map, then serves hits from it. A lookup that finds no view stores null,
     * but the elvis operator cannot tell a stored null from a miss, so such ids are searched again
     * on every call.
     */
    fun getCachedView(id : Int) : View?{
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        return viewCache?.get(id)?: {
            val view = this@MessageActivity.findViewById<View>(id)
            viewCache?.put(id, view)
            view
        }()
    }

    /**
     * Returns the field's array itself, not a copy.
     */
    fun tabTitles(): IntArray {
        return tabTitleIds;
    }



    fun selectAllMenuItem() : MenuItem?{
        return selectAllItem
    }

}
