package com.norvodor.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.MyHomeAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.widget.ExpLevelDialog
import retrofit2.Response

/**
 * The point, GP or EXP history of the logged-in user (MyHomeAdapter), opened from the home menu's
 * row of that kind. The EXP history leads on to the grade table, the point history to the point
 * exchange.
 */
class MyHomeHistoryActivity : PushNotificationActivity() {

    companion object {
        /**
         * Builds the only intent this screen reads. TYPE holds the enum name and AMOUNT the user's
         * balance for that type, 0 when unknown.
         */
        fun createIntent(context: Context, type: MyHomeAdapter.ViewType, amount: Long): Intent =
                Intent(context, MyHomeHistoryActivity::class.java).putExtra("TYPE", type.name).putExtra("AMOUNT", amount)
    }

    /**
     * valueOf throws when TYPE is missing or not a ViewType name.
     */
    private val type by lazy { MyHomeAdapter.ViewType.valueOf(intent.getStringExtra("TYPE")) }
    private val adapter by lazy { MyHomeAdapter<Any>(this, type) }

    override fun toString(): String = "내역"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_home_history)
        setSupportActionBar(findViewById<Toolbar>(R.id.act_my_home_info_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(when (type) {
            MyHomeAdapter.ViewType.POINT -> R.string.point
            MyHomeAdapter.ViewType.GP -> R.string.gp
            MyHomeAdapter.ViewType.EXP -> R.string.exp
        })
        findViewById<RecyclerView>(R.id.act_my_home_history_recyclerview).apply {
            layoutManager = LinearLayoutManager(this@MyHomeHistoryActivity)
            adapter = this@MyHomeHistoryActivity.adapter
        }

        val more = findViewById<Button>(R.id.act_my_home_history_btn_more)
        when (type) {
            MyHomeAdapter.ViewType.EXP -> {
                more.setText(R.string.exp_chart)
                more.setOnClickListener { ExpLevelDialog(this).buildDialog().show() }
            }
            MyHomeAdapter.ViewType.POINT -> {
                more.setText(R.string.point_exchange)
                more.setOnClickListener {
                    // The balance goes on as a string, 0 when AMOUNT is absent. Only the point
                    // history uses AMOUNT.
                    startActivity(Intent(this, MyHomePointExchangeActivity::class.java)
                            .putExtra("POINT", intent.getLongExtra("AMOUNT", 0L).toString()))
                }
            }
            MyHomeAdapter.ViewType.GP -> more.visibility = View.GONE
        }

        val rest = NMApplication.getInstance().restClient
        when (type) {
            // Only the first 30 rows are asked for, and there is no paging here.
            MyHomeAdapter.ViewType.POINT -> rest.getPointList(1, 30, null).enqueue(rows { it.page.list })
            // The GP and EXP responses may lack a page, which the rows callback shows as empty.
            MyHomeAdapter.ViewType.GP -> rest.getGPList(1, 30, null).enqueue(rows { it.page?.list })
            MyHomeAdapter.ViewType.EXP -> rest.getExpList(1, 30, null).enqueue(rows { it.page?.list })
        }
    }

    /**
     * One callback serves all three types, and list picks the rows out of the typed body.
     */
    private fun <T> rows(list: (T) -> ArrayList<*>?) = object : NMCallBack<T>(this, true, true) {
        override fun onSuccess(response: Response<T>) {
            adapter.replaceItems(list(response.body()!!) ?: ArrayList<Any>())
            // The empty text shows when the list came back empty or missing.
            findViewById<View>(R.id.act_my_home_history_tv_empty).visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }

        override fun onFailure(error: APIError) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
