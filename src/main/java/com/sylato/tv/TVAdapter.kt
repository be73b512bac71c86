/*
 * Shows a vertical list of categories, where each row has a title and a horizontal nested
 * RecyclerView of that category's channels, fed through a ChannelAdapter. The row layout is picked
 * when each view holder is created, from the "device_type" string in the "user_preferences" shared
 * preferences: "tv" selects item_tv, and any other value selects item_tv_phone. setData swaps the
 * whole list and redraws every row.
 */
package com.sylato.tv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TVAdapter(private var categoryList: List<Category>) :
    RecyclerView.Adapter<TVAdapter.CategoryViewHolder>() {

         override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val context = parent.context
        val view = if (isTvDevice(context)) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_tv, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_tv_phone, parent, false)
        }
        return CategoryViewHolder(view)
    }

    /**
     * Runs on every view holder creation. A missing key and a stored null both fall back to
     * "phone", so only the exact string "tv" picks the TV layout.
     */
    private fun isTvDevice(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = sharedPreferences.getString("device_type", "phone") ?: "phone"
        return deviceType == "tv"
    }


    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categoryList[position]
        holder.bind(category)
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    /**
     * Replaces the list reference and refreshes all rows at once, with no per-item change
     * tracking.
     */
    fun setData(categoryList: List<Category>) {
        this.categoryList = categoryList
        notifyDataSetChanged()
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.TVTitle)
        private val channelRecyclerView: RecyclerView = itemView.findViewById(R.id.TVRecyclerView)
        /**
         * Each holder owns one ChannelAdapter for its whole life, so binding a recycled holder
         * only swaps that adapter's channel list.
         */
        private val channelAdapter = ChannelAdapter()

        fun bind(category: Category) {
            // The adapter and a new horizontal layout manager are set on every bind, so a recycled
            // row always scrolls sideways.
            channelRecyclerView.adapter = channelAdapter
            titleTextView.text = category.name
            channelRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            channelAdapter.setChannels(category.lista)
        }
    }
}
