/*
 * Shows one of three kinds of history rows (GP, point or exp entries) in a RecyclerView. The kind
 * is fixed once by the ViewType passed to the constructor, not chosen per item. onCreateViewHolder
 * picks the layout and holder from that fixed ViewType, and onBindViewHolder casts each item to
 * the model that holder expects, so every item must match the adapter's ViewType. addItems,
 * replaceItems and clearItems change the list, and each sends its own change notification.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norvodor.app.R
import com.norvodor.app.model.Exp
import com.norvodor.app.model.GP
import com.norvodor.app.model.Point
import com.norvodor.app.util.FormatUtil
import kotlinx.android.synthetic.main.item_my_home_exp.view.*
import kotlinx.android.synthetic.main.item_my_home_gp.view.*
import kotlinx.android.synthetic.main.item_my_home_point.view.*

class MyHomeAdapter<T>(context: Context, private val viewType: ViewType): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    // Reassigned by replaceItems to the caller's own list, so from then on this field and the
    // caller's list are the same object.
    private var items = ArrayList<T>()

    enum class ViewType { GP, POINT, EXP }

    // The viewType argument is ignored: getItemViewType is not overridden, so every row shares the
    // single type fixed in the constructor.
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (this.viewType == ViewType.GP) {
            GpViewHolder(inflater.inflate(R.layout.item_my_home_gp, parent, false))
        } else if (this.viewType == ViewType.POINT) {
            PointViewHolder(inflater.inflate(R.layout.item_my_home_point, parent, false))
        } else {
            ExpViewHolder(inflater.inflate(R.layout.item_my_home_exp, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
        // An item that is not the model for this adapter's ViewType makes its cast throw
        // ClassCastException here, at bind time rather than when it was added.
        when (viewHolder) {
            is GpViewHolder -> viewHolder.bind(items[position] as GP)
            is PointViewHolder -> viewHolder.bind(items[position] as Point)
            is ExpViewHolder -> viewHolder.bind(items[position] as Exp)
        }
    }

    // Notifies only the appended range: with 10 items held and 5 added, it reports 5 insertions
    // starting at position 10. The cast to ArrayList<T> is unchecked, so nothing is verified until
    // the rows bind.
    fun addItems(itemList: ArrayList<*>) {
        val st = items.size
        items.addAll(itemList as ArrayList<T>)
        notifyItemRangeInserted(st, itemList.size)
    }

    fun replaceItems(itemList: ArrayList<*>) {
        // The clear is skipped when the same list is passed back, since it would empty the very
        // data being installed. Otherwise the previous list is emptied, which also empties it for
        // any caller still holding it.
        if (items !== itemList) items.clear()
        // No copy is made, so later addItems and clearItems calls change the caller's list too.
        items = itemList as ArrayList<T>
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    // Every field is written on each bind, with empty strings for null values, so a recycled row
    // never keeps text from an earlier item.
    class GpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: GP) {
            item.let {
                if (it.createDateTime != null) {
                    itemView.item_my_home_gp_tv_date_time.text = FormatUtil.toDateTime(it.createDateTime)
                } else {
                    itemView.item_my_home_gp_tv_date_time.text = ""
                }
                if (it.content != null) {
                    itemView.item_my_home_gp_tv_content.text = it.content
                } else {
                    itemView.item_my_home_gp_tv_content.text = ""
                }
                // Positive values go through plus_view, zero shows the literal "0" and negatives
                // show only the formatted number. For example, getGP 1200 yields plus_view with
                // the formatted 1200, and -300 yields just the formatted -300.
                if (it.getGP > 0) {
                    itemView.item_my_home_gp_tv_get_gp.text = itemView.context.getString(R.string.plus_view, FormatUtil.formatNumber(it.getGP.toLong()))
                } else if (it.getGP == 0) {
                    itemView.item_my_home_gp_tv_get_gp.text = "0"
                } else {
                    itemView.item_my_home_gp_tv_get_gp.text = FormatUtil.formatNumber(it.getGP.toLong())
                }
                if (it.useGP > 0) {
                    itemView.item_my_home_gp_tv_used_gp.text = itemView.context.getString(R.string.plus_view, FormatUtil.formatNumber(it.useGP.toLong()))
                } else if (it.useGP == 0) {
                    itemView.item_my_home_gp_tv_used_gp.text = "0"
                } else {
                    itemView.item_my_home_gp_tv_used_gp.text = FormatUtil.formatNumber(it.useGP.toLong())
                }
            }
        }
    }

    class PointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Point) {
            item.let {
                if (it.lastDateTime != null) {
                    itemView.item_my_home_point_tv_date_time.text = FormatUtil.toDateTime(it.lastDateTime)
                } else {
                    itemView.item_my_home_point_tv_date_time.text = ""
                }
                if (it.content != null) {
                    itemView.item_my_home_point_tv_content.text = it.content
                } else {
                    itemView.item_my_home_point_tv_content.text = ""
                }
                // count is passed to number_view as is, with none of the sign handling the amount
                // fields get.
                itemView.item_my_home_point_tv_number.text = itemView.context.getString(R.string.number_view, it.count)

                if (it.getPoint > 0) {
                    itemView.item_my_home_point_tv_get_point.text = itemView.context.getString(R.string.plus_view, FormatUtil.formatNumber(it.getPoint.toLong()))
                } else if (it.getPoint == 0) {
                    itemView.item_my_home_point_tv_get_point.text = "0"
                } else {
                    itemView.item_my_home_point_tv_get_point.text = FormatUtil.formatNumber(it.getPoint.toLong())
                }
                if (it.usePoint > 0) {
                    itemView.item_my_home_point_tv_used_point.text = itemView.context.getString(R.string.plus_view, FormatUtil.formatNumber(it.usePoint.toLong()))
                } else if (it.usePoint == 0) {
                    itemView.item_my_home_point_tv_used_point.text = "0"
                } else {
                    itemView.item_my_home_point_tv_used_point.text = FormatUtil.formatNumber(it.usePoint.toLong())
                }
            }
        }
    }

    class ExpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Resolved once per holder, on first use, and reused on every later bind of that holder.
         */
        private val plusTextColor: Int by lazy { ContextCompat.getColor(itemView.context, R.color.named_black) }
        private val minusTextColor: Int by lazy { ContextCompat.getColor(itemView.context, R.color.color_e50000) }

        fun bind(item: Exp) {
            item.let {
                if (it.createDateTime != null) {
                    itemView.item_my_home_exp_tv_date_time.text = FormatUtil.toDateTimeLines(it.createDateTime)
                } else {
                    itemView.item_my_home_exp_tv_date_time.text = ""
                }
                if (it.content != null) {
                    itemView.item_my_home_exp_tv_content.text = it.content
                } else {
                    itemView.item_my_home_exp_tv_content.text = ""
                }

                // The colour is set in all three branches because a recycled holder keeps the
                // colour of its previous item. Zero shares the positive colour; only negative
                // values use the minus colour.
                if (it.exp > 0) {
                    itemView.item_my_home_exp_tv_exp.text = itemView.context.getString(R.string.plus_view, FormatUtil.formatNumber(it.exp.toLong()))
                    itemView.item_my_home_exp_tv_exp.setTextColor(plusTextColor)
                } else if (it.exp == 0) {
                    itemView.item_my_home_exp_tv_exp.text = "0"
                    itemView.item_my_home_exp_tv_exp.setTextColor(plusTextColor)
                } else {
                    itemView.item_my_home_exp_tv_exp.text = FormatUtil.formatNumber(it.exp.toLong())
                    itemView.item_my_home_exp_tv_exp.setTextColor(minusTextColor)
                }
            }
        }
    }

}
