package com.norvodor.app.activity.main

import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import com.norvodor.app.*
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.activity.betting.BettingView
import com.norvodor.app.activity.main.adapter.MainPagerAdapter
import com.norvodor.app.adapter.HomeMenuAdapter
import com.norvodor.app.adapter.MyHomeAdapter
import com.norvodor.app.application.AppConfig
import com.norvodor.app.application.AppState
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.connection.GameManager
import com.norvodor.app.manager.prefs.AppSettings
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.model.User
import com.norvodor.app.model.GameTimeTic
import com.norvodor.app.model.NoticeLinkType
import com.norvodor.app.util.EventHub
import com.norvodor.app.util.RepeatTimer
import com.norvodor.app.util.SystemUtil
import com.norvodor.app.widget.BadgeDrawable
import com.norvodor.app.widget.ChatApplyDialog
import com.norvodor.app.widget.ReviewDialog

/**
 * The hub that SplashActivity opens: the chat room list and the four games as tabbed pages, and the
 * home menu in a drawer, whose rows open the other screens.
 */
class MainActivity : PushNotificationActivity(), BettingView, HomeMenuAdapter.TitleClickListener, GameManager.LoadFinishListener {

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbar: Toolbar
    private lateinit var drawer: DrawerLayout
    private lateinit var homeMenuAdapter: HomeMenuAdapter
    private lateinit var badge: BadgeDrawable
    /** The game pages run on the server clock: a tic a second once the game histories are in. */
    private val gameTimer = RepeatTimer({ sendGameTic() }, 1000)
    /**
     * Marks the first tic after the timer starts. sendGameTic clears it after one send.
     */
    private var ticReset = false
    private var user: User? = null

    override fun toString(): String = "Main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.main_toolbar)
        toolbar.setNavigationOnClickListener { drawer.openDrawer(GravityCompat.START) }
        badge = BadgeDrawable(this)
        // Requires the layout to give the toolbar a navigation icon, and the badge is drawn over
        // it.
        toolbar.navigationIcon = LayerDrawable(arrayOf<Drawable>(toolbar.navigationIcon!!, badge))
        drawer = findViewById(R.id.main_drawer)

        viewPager = findViewById(R.id.main_view_pager)
        viewPager.adapter = MainPagerAdapter(supportFragmentManager, resources.getStringArray(R.array.main_tab_titles), this)
        tabLayout = findViewById(R.id.main_tab_layout)
        tabLayout.setupWithViewPager(viewPager)
        // The page left hears clearData and the page shown onDataChanged (MainView).
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Starts at page 0, the page the pager opens on.
            var shown = 0
            override fun onPageSelected(position: Int) {
                (page(shown) as? MainView)?.clearData()
                shown = position
                (page(position) as? MainView)?.onDataChanged()
            }
        })

        // There is no user yet. onResume builds the menu again with the loaded user.
        homeMenuAdapter = HomeMenuAdapter(this, menuTitles(), null, this)
        findViewById<RecyclerView>(R.id.main_home_menu).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = homeMenuAdapter
        }

        // Splash hands on the first-visit reward of the day's auto login and the extras of a push.
        if (intent.getBooleanExtra("LOGIN_FIRST", false)) {
            ReviewDialog(this, object : ReviewDialog.ReviewCallback {
                override fun onReviewed() {}
                override fun onLater() {}
                override fun onDismiss() {}
            }).showWithState(false, intent.getIntExtra("LOGIN_POINT", 0), intent.getIntExtra("LOGIN_EXP", 0), this)
        }
        // A launch from a push opens its target; any other start shows the day's popup notices.
        AppConfig.parseFcmModel(intent)?.let { openPushTarget(it) } ?: startActivityForResult(Intent(this, EventPopupActivity::class.java), 1002)

        // The game loads answer to the current activity when one is resumed, and run without one otherwise.
        CommonApiManager.loadServerTime(object : CommonApiManager.ApiResponseListener<Boolean> {
            override fun onResponse(response: Boolean?) {
                // Runs only once the server time is in, since the tics are reckoned from it.
                GameManager.loadGameOptions(NMApplication.getInstance().roomModifyClient)
                GameManager.load(this@MainActivity)
            }
        })
    }

    override fun onDestroy() {
        // Stops the tics so none reach the pages after the hub is gone.
        gameTimer.stop()
        super.onDestroy()
    }

    /** All three game histories are in: the tics start, the first one telling the pages to start over. */
    override fun onLoaded(loadedCount: Int) {
        // Fewer than 3 loaded histories start nothing.
        if (loadedCount < 3) return
        ticReset = true
        // A later onLoaded restarts the timer and sends a reset tic again.
        gameTimer.stop()
        gameTimer.start()
    }

    override fun onLoadFailed(type: Int) {}

    /** Seconds since midnight in Korea, and for each game the seconds left in its round (ladder and snail 300, dari 180). */
    private fun sendGameTic() {
        val now = SystemUtil.currentServerTime()
        // Adding 9 * 3600 shifts UTC to Korea. Take daySecond 32410 (09:00:10): 32410 % 300 = 10,
        // so left300 = 290, and 32410 % 180 = 10, so dari gets 170. The outer % makes a round
        // boundary give 0, not the full length.
        val daySecond = (now / 1000 + 9 * 3600) % 86400
        val left300 = ((300 - daySecond % 300) % 300).toInt()
        EventHub.getInstance().sendTic(GameTimeTic(ticReset, now, left300, left300, ((180 - daySecond % 180) % 180).toInt(), daySecond))
        ticReset = false
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so the rows follow login or logout. It shows the last known user
        // until loadLoggedIn answers.
        homeMenuAdapter = HomeMenuAdapter(this, menuTitles(), user, this)
        findViewById<RecyclerView>(R.id.main_home_menu).adapter = homeMenuAdapter
        if (AppSettings.hasAuthToken()) {
            CommonApiManager.loadLoggedIn(this, false, false, object : CommonApiManager.ApiResponseListener<User> {
                override fun onResponse(response: User?) {
                    user = response
                    toolbar.subtitle = response?.nick
                    homeMenuAdapter.setUser(response)
                    // Refreshed again once the user is in, as the first refresh below used the
                    // older counts.
                    refreshNotificationBadge()
                }
            })
        } else {
            user = null
            toolbar.subtitle = getString(R.string.app_login)
        }
        refreshNotificationBadge()
    }

    /** The menu icon shows a badge while notifications or messages are unread. */
    override fun refreshNotificationBadge() {
        // When logged out, no badge shows, whatever AppState still holds.
        val u = if (AppSettings.hasAuthToken()) AppState.currentUser else null
        badge.setCounts(u?.unreadNotificationCount ?: 0, u?.unreadConfirmMessageCount ?: 0)
    }

    /**
     * This is the tag FragmentPagerAdapter gives its pages. It is null for a page not yet created.
     */
    private fun page(position: Int) = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_view_pager}:$position")

    private fun menuTitles(): ArrayList<String> {
        // Logged-in rows come first, and the last five rows show in either state.
        val ids = if (AppSettings.hasAuthToken())
            intArrayOf(R.string.my_info, R.string.my_home_item, R.string.cash, R.string.medal, R.string.exp, R.string.point, R.string.gp, R.string.qna_list)
        else intArrayOf(R.string.app_login)
        return ArrayList((ids + intArrayOf(R.string.msg_title, R.string.notice_title_text, R.string.alram_title,
                R.string.qna_write, R.string.setting)).map { getString(it) })
    }

    override fun onTitleClicked(title: String) {
        drawer.closeDrawers()
        val u = user
        // Matches on the shown title, so every title in menuTitles must be distinct and have a
        // branch. An unknown title opens nothing.
        val intent = when (title) {
            getString(R.string.app_login) -> Intent(this, LoginActivity::class.java)
            getString(R.string.my_info) -> MyHomeInfoActivity.createIntent(this)
            getString(R.string.my_home_item) -> ItemCategoryActivity.createIntent(this)
            // Without a loaded user, the amounts go on as 0 and the nick as empty.
            getString(R.string.cash) -> CashActivity.createIntent(this, u?.cash ?: 0L)
            getString(R.string.medal) -> MedalActivity.createIntent(this, u?.nick ?: "", u?.paymentMedal ?: 0L, u?.exchangeMedal ?: 0L, u?.profitMedal ?: 0L)
            getString(R.string.exp) -> MyHomeHistoryActivity.createIntent(this, MyHomeAdapter.ViewType.EXP, u?.exp ?: 0L)
            getString(R.string.point) -> MyHomeHistoryActivity.createIntent(this, MyHomeAdapter.ViewType.POINT, u?.point ?: 0L)
            getString(R.string.gp) -> MyHomeHistoryActivity.createIntent(this, MyHomeAdapter.ViewType.GP, u?.gp ?: 0L)
            getString(R.string.msg_title) -> Intent(this, MessageActivity::class.java)
            getString(R.string.notice_title_text) -> Intent(this, NoticeActivity::class.java)
            getString(R.string.alram_title) -> Intent(this, AlramActivity::class.java)
            getString(R.string.qna_write) -> Intent(this, QnaWriteActivity::class.java)
            getString(R.string.qna_list) -> Intent(this, QnaListActivity::class.java)
            getString(R.string.setting) -> Intent(this, SettingActivity::class.java)
            else -> null
        }
        if (intent != null) startActivity(intent)
    }

    /** A launch popup's link that EventPopupActivity hands back opens its screen, or its page of the hub. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1002 is the request code the launch popup is started with.
        if (requestCode != 1002 || resultCode != RESULT_OK) return
        val link = data?.getSerializableExtra("INTENT_EVENT_RESULT_LINK") as? NoticeLinkType ?: return
        // This list order must match the pager's page order. A link not in it gives -1.
        val page = listOf(NoticeLinkType.ROOMCHAT, NoticeLinkType.GAME_LADDER, NoticeLinkType.GAME_DIRI,
                NoticeLinkType.GAME_SNAIL, NoticeLinkType.GAME_FIREWORKS).indexOf(link)
        // A link that is neither a screen nor a page does nothing.
        when (link) {
            NoticeLinkType.SETTING -> startActivity(Intent(this, SettingActivity::class.java))
            NoticeLinkType.CHECKIN -> WebActivity.start(this, AppConfig.getAttendanceUri().toString(), getString(R.string.login_point_title))
            NoticeLinkType.QNA -> startActivity(Intent(this, QnaListActivity::class.java))
            NoticeLinkType.MESSAGE -> startActivity(Intent(this, MessageActivity::class.java))
            NoticeLinkType.MYHOME -> startActivity(MyHomeInfoActivity.createIntent(this))
            NoticeLinkType.NOTIFICATION -> startActivity(Intent(this, AlramActivity::class.java))
            NoticeLinkType.STORE -> startActivity(ItemCategoryActivity.createIntent(this))
            else -> if (page >= 0) viewPager.setCurrentItem(page, false)
        }
    }

    /** A game page's chat input took or lost the focus: the tabs make room for the keyboard. */
    override fun setSelected(resId: Int, isSelected: Boolean) {
        // resId is taken as a page index, so only the page shown can hide the tabs.
        if (viewPager.currentItem == resId) tabLayout.visibility = if (isSelected) View.GONE else View.VISIBLE
    }

    /** The status of the game on the page shown goes under the title. */
    override fun showMessage(resource: Int, title: String?) {
        // resource is taken as a page index, so other pages cannot set the subtitle.
        if (viewPager.currentItem == resource) toolbar.subtitle = title
    }

    /** Tells a page whether it is the one shown. */
    override fun isAvailable(amount: Int): Boolean = viewPager.currentItem == amount

    /** A 1:1 chat invitation: ChatSocketManager shows its ChatApplyDialog itself, so the hub adds none. */
    override fun showConfirmDialog(name: String?, amount: String?, title: String?, listener: ChatApplyDialog.OnChatApplyListener?) {}

    /** The sound button of a game page opens the game (device) settings. */
    override fun showEmpty() {
        startActivity(Intent(this, DeviceSettingActivity::class.java).putExtra("TITLE", getString(R.string.device_setting_title)))
    }

    /** A bet over the GP held. */
    override fun showError(header: Int) {
        AlertDialog.Builder(this).setMessage(R.string.lack_gp).setPositiveButton(R.string.app_ok, null).show()
    }
}
