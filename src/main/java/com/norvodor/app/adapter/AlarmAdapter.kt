/*
 * Shows AlramModel entries in a RecyclerView, one item_alram row per entry, each wrapped in an
 * AlarmViewHolder that also gets the click listener passed to the constructor. The adapter keeps a
 * single list: setAlarmList swaps it in, clearItems empties it, and both then redraw every row.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to createHolder and
 * bindHolder.
 */
package com.norvodor.app.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import com.norvodor.app.R
import com.norvodor.app.adapter.holder.AlarmViewHolder
import com.norvodor.app.model.AlramModel
import java.util.ArrayList

class AlarmAdapter(context: Context, private var itemClickListener: AdapterView.OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var alarmList = ArrayList<AlramModel>()
    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    /**
     * Keeps the caller's list object itself, not a copy, so later changes to that list appear only
     * after the next notify call.
     */
    fun setAlarmList(arraylist: ArrayList<AlramModel>) {
        alarmList = arraylist
        notifyDataSetChanged()
    }

    fun clearItems() {
        alarmList.clear()
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for any location outside 0 until getItemCount().
     */
    fun getAlarm(location: Int): AlramModel {
        return alarmList[location]
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return alarmList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast assumes every holder came from createHolder; a null holder passes through, and
        // bindHolder then does nothing.
        bindHolder(holder as AlarmViewHolder?, position)
    }

    fun createHolder(parent: ViewGroup?, viewType: Int): AlarmViewHolder {
        return AlarmViewHolder(inflater.inflate(R.layout.item_alram, parent, false), itemClickListener)
    }

    fun bindHolder(holder: AlarmViewHolder?, position: Int) {
        holder?.bind(alarmList[position], position)
    }
}
