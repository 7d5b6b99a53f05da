package com.norvodor.app

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.norvodor.app.activity.base.PushNotificationActivity
import com.norvodor.app.adapter.BoardCommentAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.BoardDetailResponse
import com.norvodor.app.model.CommentHeader
import com.norvodor.app.model.CommentResponse
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 1:1 문의 상세: 문의글(extra "ID")과 그에 달린 답변 댓글을 보여주고, 문의를 삭제할 수 있습니다.
 */
class QnaDetailActivity : PushNotificationActivity() {

    override fun toString(): String = "문의 상세"

    /**
     * 0 stands for no post, and onCreate closes the screen on it.
     */
    private var postId: Long = 0

    private val adapter: BoardCommentAdapter by lazy { BoardCommentAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated instance closes rather than loading the post again.
        if (savedInstanceState != null) {
            finish()
            return
        }

        setContentView(R.layout.activity_qna_detail)

        // getLongExtra gives 0 when ID is absent.
        postId = intent.getLongExtra("ID", 0)
        // Without a post id there is nothing to load.
        if (postId == 0L) {
            finish()
            return
        }

        setupToolbar()
        setupViews()
        loadPost()
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.act_qna_detail_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.qna_detail_title)
    }

    fun setupViews() {
        val recyclerView = findViewById<RecyclerView>(R.id.act_qna_detail_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.act_qna_detail_btn_delete).setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.qna_delete_check)
                    .setPositiveButton(R.string.app_ok) { dialog, _ ->
                        dialog.dismiss()
                        deletePost()
                    }
                    .setNegativeButton(R.string.app_cancel, DialogDismisser.instance)
                    .show()
        }
    }

    fun loadPost() {
        NMApplication.getInstance().commonRestClient.getBoardDetail("qna", postId)
                .enqueue(object : NMCallBack<BoardDetailResponse>(this, true, true) {
                    override fun onSuccess(response: Response<BoardDetailResponse>) {
                        // A missing body or post leaves the screen empty and the answers unloaded.
                        val detail = response.body() ?: return
                        val post = detail.post ?: return
                        findViewById<TextView>(R.id.act_qna_detail_tv_title).text = post.title
                        // The adapter shows the post first, then the comment header, then the
                        // answers, in the order they are added.
                        adapter.addItem(post)
                        // The header shows the server's comment count, not the number of answers
                        // loaded below.
                        adapter.addItem(CommentHeader(detail.totalComentCount))
                        // Answers are asked for only after the post is added, so they land after
                        // the header.
                        loadComments()
                    }

                    override fun onFailure(error: APIError) {
                    }
                })
    }

    private fun loadComments() {
        // Only the first 100 answers are loaded.
        NMApplication.getInstance().restClient.getDetailComments("qna", postId, 1, 100)
                .enqueue(object : NMCallBack<CommentResponse>(this, true, true) {
                    override fun onSuccess(response: Response<CommentResponse>) {
                        // A missing body or list adds nothing, leaving the post and header as they
                        // are.
                        response.body()?.list?.forEach { adapter.addItem(it) }
                    }

                    override fun onFailure(error: APIError) {
                    }
                })
    }

    private fun deletePost() {
        NMApplication.getInstance().restClient.deleteBoardDetail("qna", postId)
                .enqueue(object : NMCallBack<ResponseBody>(this, true, true) {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        // RESULT_OK tells the opener the inquiry is gone. The screen closes only
                        // on success.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onFailure(error: APIError) {
                    }
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
