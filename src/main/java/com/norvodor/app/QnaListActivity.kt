package com.norvodor.app

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.QnaListAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.CommonApiManager
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.Board
import com.norvodor.app.model.BoardResponse
import com.norvodor.app.model.User
import retrofit2.Response

/**
 * 내 1:1 문의 내역: 누르면 문의와 답변을 보는 QnaDetailActivity가 열립니다.
 */
class QnaListActivity : PushNotificationActivity(), QnaListAdapter.BoardItemClickListener {

    override fun toString(): String = "문의 내역"

    private val adapter: QnaListAdapter by lazy { QnaListAdapter(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qna_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.act_qna_list_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.qna_list)
        findViewById<RecyclerView>(R.id.act_qna_list_recyclerview).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    // Loaded on every return, so an inquiry deleted in the detail leaves the list.
    override fun onResume() {
        super.onResume()
        // The user is looked up again on each resume. Without one, the list keeps what it showed.
        CommonApiManager.loadLoggedIn(this, false, false, object : CommonApiManager.ApiResponseListener<User> {
            override fun onResponse(response: User?) {
                val user = response ?: return
                // Asks for the first 100 inquiries of this user in the qna board.
                NMApplication.getInstance().commonRestClient.getQnaList("qna", user.userId, null, 1, 100, null, null)
                        .enqueue(object : NMCallBack<BoardResponse>(this@QnaListActivity, true, true) {
                            override fun onSuccess(response: Response<BoardResponse>) {
                                // Each load replaces the list rather than adding to it.
                                adapter.setBoards(response.body()!!.postList)
                            }

                            override fun onFailure(error: APIError) {
                            }
                        })
            }
        })
    }

    override fun onBoardClicked(board: Board) {
        // QnaDetailActivity reads ID as a Long and closes itself on 0.
        startActivity(Intent(this, QnaDetailActivity::class.java).putExtra("ID", board.id))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, and the call still falls through to super.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
