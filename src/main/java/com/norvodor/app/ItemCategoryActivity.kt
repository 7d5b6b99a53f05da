/*
 * Hosts two swipeable tabs, for the user's items and for gift history, in a ViewPager linked to a
 * TabLayout. The tabTitles string-resource array, exposed through subscribeFcmBus, defines the
 * tabs. The adapter takes its page count and titles from that array and hands each new fragment
 * its title under "TITLE". Analytics records a screen view when the activity is created and again
 * on each page selection. As on the image screen, a restored instance finishes instead of
 * rebuilding.
 */
package com.norvodor.app

import com.norvodor.app.R.id as ViewIds
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.application.NMApplication
import com.norvodor.app.home.GiftListFragment
import com.norvodor.app.home.MyItemFragment

/**
 *
 *  My item
 *  나의 보유아이템 정보
 *
 */
class ItemCategoryActivity : PushNotificationActivity() {

    companion object {

        fun createIntent(context: Context): Intent {
            val intent = Intent(context, ItemCategoryActivity::class.java)
            return intent
        }
    }

    /**
     * Lazy, so supportFragmentManager is only read once setupViewPager runs inside onCreate.
     */
    private val adapter: Adapter by lazy { Adapter(supportFragmentManager) }

    // Adapter
    inner class Adapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * Example: position 1 gives the gift_history string as "TITLE" and a GiftListFragment.
         */
        override fun getItem(position: Int): Fragment {
            val tabTitle = getPageTitle(position).toString()

            val args = Bundle()
            args.putString("TITLE", tabTitle)

            // Every position other than 0 gets a GiftListFragment, so adding a third title to
            // tabTitles also needs a change here.
            val fragment: Fragment = if (position == 0) MyItemFragment() else GiftListFragment()
            fragment.arguments = args
            return fragment
        }

        override fun getItemPosition(obj: Any): Int {
            return super.getItemPosition(obj)
        }

        /**
         * With the current array this is 2.
         */
        override fun getCount(): Int {
            return subscribeFcmBus().size
        }

        override fun getPageTitle(position: Int): CharSequence = getString(subscribeFcmBus()[position])

    }

    override fun toString(): String = ""

    /**
     * Returns the same array instance, not a copy.
     */
    fun subscribeFcmBus(): IntArray = tabTitles

    /**
     * The order of these entries sets the tab order and must match the position checks in getItem
     * and onPageSelected.
     */
    private val tabTitles = intArrayOf(R.string.my_item, R.string.gift_history)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            finish()
        } else {
            setContentView(R.layout.activity_my_home_item)
            openAlarm()
            setupToolbar()
            // setupViewPager needs the layout from setContentView, because it looks up the pager
            // and tab layout by id.
            setupViewPager()
            setupExtras()

            // Analytics
            NMApplication.getInstance().trackScreen(getString(R.string.my_item))
        }
    }

    fun openAlarm() {

    }

    fun setupToolbar() {
        // Toolbar 설정
        setSupportActionBar(findViewById<Toolbar>(ViewIds.act_my_home_info_toolbar))

        // Toolbar의 Back Button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViewPager() {
        // Adapter
        findViewById<ViewPager>(ViewIds.act_my_home_item_view_pager)
                .adapter = adapter

        findViewById<ViewPager>(ViewIds.act_my_home_item_view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Only positions 0 and 1 are tracked, using the same strings as tabTitles; any other
            // position sends nothing.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    NMApplication.getInstance().trackScreen(getString(R.string.my_item))
                } else if (position == 1) {
                    NMApplication.getInstance().trackScreen(getString(R.string.gift_history))
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
        })

        // TabLayout 설정
        val mTabLayout = findViewById<TabLayout>(ViewIds.act_my_home_item_tab_layout)
        // Must come after the adapter is set, since the tabs take their labels from the adapter's
        // getPageTitle.
        mTabLayout.setupWithViewPager(findViewById<ViewPager>(ViewIds.act_my_home_item_view_pager))
    }

    fun setupExtras() {
        setupExtrasImpl()
    }

    fun setupExtrasImpl() {
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Up finishes the screen and consumes the event; other items fall through to the
        // superclass.
        return when (item.itemId) {
            android.R.id.home -> {

                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
