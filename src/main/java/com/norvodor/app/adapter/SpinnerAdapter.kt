/*
 * Feeds a list of strings into a BaseAdapter-backed widget such as a Spinner, one
 * item_spinner_textview row per string. getView reuses recycled row views by keeping a
 * SpinnerViewHolder in each view's tag, so the text view is looked up only once per row. The item
 * id is simply the position.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.norvodor.app.R
import java.util.ArrayList

class SpinnerAdapter(context: Context, private var items: ArrayList<String>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Returns the string at position, typed as Any as BaseAdapter requires; a position out of
     * range throws.
     */
    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: SpinnerViewHolder
        // A new view is inflated only when none is passed for reuse; the holder goes into its tag
        // so later calls can skip findViewById.
        if (convertView == null) {
            val view = inflater.inflate(R.layout.item_spinner_textview, parent, false)
            holder = SpinnerViewHolder()
            holder.textView = view.findViewById<View>(R.id.item_spinner_textview_tv_item) as TextView?
            view.tag = holder
            convertView = view
        } else {
            // A recycled view is assumed to carry a SpinnerViewHolder tag, which holds because
            // every view comes from the branch above.
            holder = convertView.tag as SpinnerViewHolder
        }

        // The text is set on both paths, so a reused view shows the string at the new position.
        holder.textView?.text = items[position]

        // Not null here, since both branches give it a value.
        return convertView!!
    }

    inner class SpinnerViewHolder {
        var textView: TextView? = null
    }
}
