/*
 * Shows a fixed list of AdItem in rows inflated from list_item_ad, and RecHolder.bind fills each
 * row. The list is read on every bind and count, so changes to it appear only after the adapter is
 * notified.
 */
package ru.welrovan.ads_tracker

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class RecAdapter(
    private val feedList: List<AdItem>
) : RecyclerView.Adapter<RecHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_ad, parent, false)
        return RecHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecHolder, position: Int) {
        val item = feedList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return feedList.size
    }
}
