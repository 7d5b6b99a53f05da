/*
 * Lists the user's item categories and fetches them from the server on every resume. Tapping a
 * category opens ItemListActivity for a result with request code 4000. An OK result from it passes
 * OK on to the host activity and fetches the categories again. Each successful response replaces
 * the adapter's categories and toggles the empty text.
 */
package com.norvodor.app.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvodor.app.ItemListActivity
import com.norvodor.app.R
import com.norvodor.app.adapter.ItemCategoryAdapter
import com.norvodor.app.application.NMApplication
import com.norvodor.app.manager.rest.callback.NMCallBack
import com.norvodor.app.model.APIError
import com.norvodor.app.model.ItemMyItemCategory
import com.norvodor.app.widget.ItemDividerDecoration
import retrofit2.Response

class MyItemFragment : Fragment() {

    /**
     * Lazy, so the adapter is built only after itemSelectListener, declared below, has been
     * initialized. It requires an attached activity at first access, which is the RecyclerView
     * setup in onViewCreated.
     */
    private val adapter by lazy {
        ItemCategoryAdapter(activity!!, itemSelectListener)
    }
    val itemSelectListener = object : ItemCategoryAdapter.CategoryClickListener {
        override fun onCategoryClick(name: String, type: String) {
            // Request code 4000 is the only one onActivityResult acts on.
            startActivityForResult(ItemListActivity.createIntent(context!!, name, type), 4000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_my_home_item_my_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(view!!.findViewById<RecyclerView>(R.id.frag_my_home_my_item_recycler_view)) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(ItemDividerDecoration(context, R.drawable.divider_item_list_gray))
            adapter = this@MyItemFragment.adapter
        }
    }

    /**
     * Runs on every resume, so returning from any other screen fetches the categories again.
     */
    override fun onResume() {
        super.onResume()
        loadMyItems()
    }

    private fun loadMyItems() {
        NMApplication.getInstance().restClient.getMyItemCategory()
                .enqueue(object : NMCallBack<ArrayList<ItemMyItemCategory>>(activity, true, true) {
                    override fun onSuccess(response: Response<ArrayList<ItemMyItemCategory>>) {
                        // A null body leaves the current list and empty text unchanged.
                        response.body()?.let {
                            // The adapter always takes the new list; the empty view is shown only
                            // when that list is empty.
                            if (it.size == 0) {
                                // The safe calls let a response that arrives after the view is
                                // gone skip the empty-text update, while the adapter still
                                // receives the list.
                                view?.findViewById<TextView>(R.id.frag_my_home_my_item_empty)?.visibility = View.VISIBLE
                            } else {
                                view?.findViewById<TextView>(R.id.frag_my_home_my_item_empty)?.visibility = View.GONE
                            }
                            adapter.setCategories(it)
                        }
                    }

                    // Failure leaves the previously shown categories and empty text as they were.
                    override fun onFailure(error: APIError) {

                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Skipped while the host activity is missing or finishing. Otherwise the host's
                // result is set to OK, so the caller that started it also sees a change.
                4000 -> if (activity != null && !activity!!.isFinishing) {
                    activity?.setResult(Activity.RESULT_OK)
                    loadMyItems()
                }
            }
        }
    }

}
