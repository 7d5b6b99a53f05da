/*
 * Shows experience grades as item_exp_level rows, each with an icon, a description, the experience
 * needed and an optional user-count label. setGrades copies the given grades into the adapter's
 * own fixed list and redraws everything, so later edits to the caller's list do not reach the
 * rows. The nested ExpLevelViewHolder looks up its views with findViewById on every bind and keeps
 * no references to them.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.norvodor.app.R
import com.norvodor.app.R.id as ViewIds
import com.norvodor.app.application.AppConfig
import com.norvodor.app.model.Grade
import com.norvodor.app.util.FormatUtil
import java.util.ArrayList

class ExpLevelAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<Grade>()
    private val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as ExpLevelViewHolder?, position)
    }

    /**
     * Clears and then copies, so an empty argument leaves no rows, and the adapter never holds the
     * caller's list object.
     */
    fun setGrades(newItems: ArrayList<Grade>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): ExpLevelViewHolder {
        return ExpLevelViewHolder(inflater.inflate(R.layout.item_exp_level, parent, false))
    }

    fun bindHolder(holder: ExpLevelViewHolder?, position: Int) {
        holder?.bind(items[position])
    }

    class ExpLevelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Fills the recycled row entirely from item and sets every text field on each call, so
         * nothing from an earlier grade carries over.
         */
        fun bind(item: Grade) {
            // grade icons are consecutive drawables starting at this resource id
            val drawableId = item.userGrade + R.drawable.exp_level_01
            // A userGrade of 0 loads exp_level_01 itself, 1 loads the next id, and so on, so the
            // drawables must keep their order.
            AppConfig.loadResourceImage(itemView.context, itemView.findViewById<ImageView>(ViewIds.item_exp_level_iv_ico), drawableId)
            itemView.findViewById<TextView>(ViewIds.item_exp_level_tv_level).text = item.description
            // requiredExp is widened to Long because FormatUtil.formatNumber takes a Long.
            itemView.findViewById<TextView>(ViewIds.item_exp_level_tv_exp).text = FormatUtil.formatNumber(item.requiredExp.toLong())
            // Zero means no limit label, and the text is blanked rather than left alone because a
            // recycled row could still show the previous grade's count.
            if (item.limitedUserCount == 0) {
                itemView.findViewById<TextView>(ViewIds.item_exp_level_tv_personnel).text = ""
            } else {
                // The count fills the format argument of R.string.many, e.g. 30 produces that
                // string with 30 inserted.
                itemView.findViewById<TextView>(ViewIds.item_exp_level_tv_personnel).text = itemView.context.getString(R.string.many, item.limitedUserCount)
            }
        }
    }
}
