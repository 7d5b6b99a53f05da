/*
 * Supplies a RecyclerView with one row per title string, inflating item_my_home rows whose holders
 * all share one title click listener and bind each title together with the current user. The title
 * list is fixed at construction, and only the user can change later.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.MyHomeViewHolder
import com.norvodor.app.model.User

class HomeMenuAdapter(
        mContext: Context,
        private val arrayTitle: ArrayList<String>,
        private var user: User?,
        private val mMyHomeClickListener: TitleClickListener) : RecyclerView.Adapter<MyHomeViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun onBindViewHolder(holder: MyHomeViewHolder?, position: Int) {
        holder?.bind(arrayTitle[position], user)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHomeViewHolder {
        return MyHomeViewHolder(inflater.inflate(R.layout.item_my_home, parent, false), mMyHomeClickListener)
    }

    override fun getItemCount(): Int {
        return arrayTitle.size
    }

    /**
     * Replaces the user, possibly with null, and redraws all rows because every row is bound with
     * it.
     */
    fun setUser(newUser: User?) {
        user = newUser

        notifyDataSetChanged()
    }

    interface TitleClickListener {
        fun onTitleClicked(title: String)
    }
}
