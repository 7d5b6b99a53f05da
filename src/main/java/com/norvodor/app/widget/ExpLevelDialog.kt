/*
 * Shows a list of grades fetched over REST inside an alert dialog. Construction inflates the
 * layout, attaches the adapter to the recycler view and starts the request. The dialog itself
 * exists only after buildDialog is called, while the grades fill in whenever the response arrives.
 */
package com.norvodor.app.widget

import android.app.AlertDialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import com.norvodor.app.R
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.adapter.ExpLevelAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.Grade
import java.util.ArrayList
import retrofit2.Response

class ExpLevelDialog(context: Context) : AlertDialog.Builder(context) {
    /**
     * Inflated with no parent, so the layout is attached only when buildDialog passes it to
     * setView.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.popup_exp_level, null)
    private val mAdapter by lazy { ExpLevelAdapter(context) }

    init {
        val recyclerView = view.findViewById<RecyclerView>(ViewIds.popup_exp_level_recycler_view)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(ItemDividerDecoration(context, R.drawable.divider_item_list_gray))
            // Reading mAdapter here creates the lazy adapter during construction, before any
            // response can call setGrades on it.
            adapter = this@ExpLevelDialog.mAdapter
        }

        // Runs from init, so the request starts before buildDialog is called.
        loadGrades()
    }

    fun buildDialog() : AlertDialog {
        // The back key and outside touches do not close the dialog, leaving the OK button as the
        // way to close it.
        setCancelable(false)
        setTitle(R.string.exp_chart)
        setView(view)
        setPositiveButton(R.string.app_ok, { dialog, _ ->
            dialog.cancel()
        })
        return create()
    }

    private fun loadGrades(){

        NMApplication.getInstance().commonRestClient.gradeList.enqueue(object : NMCallBack<ArrayList<Grade>>(NMApplication.getInstance().currentActivity, true, true) {
            override fun onSuccess(response: Response<ArrayList<Grade>>) {
               val arrayList = response.body()
               // Replaces the adapter's grades with the response body (an empty list when it is null).
               mAdapter.setGrades(arrayList ?: ArrayList())
            }

            override fun onFailure(error: APIError) {

            }
        })
    }
}
