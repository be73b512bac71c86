/*
 * Shows a vertical list of movie categories, where each row has a title and a horizontal strip of
 * that category's channels. The outer adapter picks its row layout from the stored "device_type"
 * preference, and each bind gives the row a fresh ChannelAdapter. Channel icons load through
 * Glide. Tapping a channel starts PlayerActivity with that channel's stream details, the whole
 * channel list and the tapped index. setData replaces the category list and redraws every row.
 */
package com.sylato.tv

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * categoryList is never mutated in place; setData swaps in a new list instead.
 */
class MovieAdapter(private var categoryList: List<Category>) : RecyclerView.Adapter<MovieAdapter.CategoryViewHolder>() {

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.MovieTitle)
        private val channelRecyclerView: RecyclerView = itemView.findViewById(R.id.MovieRecyclerView)

        fun bind(category: Category) {
            titleTextView.text = category.name
            // A new layout manager and a new ChannelAdapter are set on every bind, so a recycled
            // row never keeps the previous category's channels.
            channelRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            channelRecyclerView.adapter = ChannelAdapter(category.lista)
        }
    }

    /**
     * Nested rather than inner, so it holds no reference to the outer adapter; it only needs its
     * own channel list, which it also hands whole to the player.
     */
    class ChannelAdapter(private val channelList: List<Channel>) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

        inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleTextView: TextView = itemView.findViewById(R.id.MovieTitle)
            private val iconImageView: ImageView = itemView.findViewById(R.id.MovieIcon)

            fun bind(channel: Channel) {
                titleTextView.text = channel.name
                // RoundedCorners takes this radius in pixels.
                val cornerRadius = 15  // Cambia esto al radio de esquina deseado

                val requestOptions = RequestOptions().transform(RoundedCorners(cornerRadius))
                // DiskCacheStrategy.ALL caches both the downloaded image and the rounded result,
                // and no_camera is shown while the load is in progress.
                Glide.with(itemView.context)
                    .load(channel.ico)
                    .apply(requestOptions)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_camera)
                    .into(iconImageView)

                // The index is read when the tap happens, not when the row is bound. If the holder
                // has no current position, which is NO_POSITION, the tap is ignored.
                itemView.setOnClickListener {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val selectedChannel = channelList[position]
                        val intent = Intent(itemView.context, PlayerActivity::class.java).apply {
                            putExtra("url", selectedChannel.uri)
                            putExtra("drm_licence_uri", selectedChannel.drm_license_url)
                            putExtra("titulo", selectedChannel.name)
                            // The list is copied into an ArrayList, which is Serializable, because
                            // a plain Kotlin List cannot be put into an Intent extra. Together
                            // with "position", this lets the player know which entry was picked.
                            putExtra("channel_list", ArrayList(channelList))
                            putExtra("position", position)
                        }
                        itemView.context.startActivity(intent)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            // Every channel cell uses vista_movie, whatever the device type is.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vista_movie, parent, false)
            return ChannelViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            holder.bind(channelList[position])
        }

        override fun getItemCount(): Int = channelList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // The category row layout depends on the preference, not on the actual hardware.
        val view: View = if (isTvDevice(parent.context)) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_movie, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_movie_phone, parent, false)
        }
        return CategoryViewHolder(view)
    }

    /**
     * A missing preference falls back to "phone", so only the exact value "tv" selects the TV
     * layout.
     */
    private fun isTvDevice(context: Context): Boolean {
        val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = preferences.getString("device_type", "phone")
        return deviceType == "tv" // Display the movie device layout if it's a TV
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categoryList[position])
    }

    override fun getItemCount(): Int = categoryList.size

    /**
     * notifyDataSetChanged rebinds every row, which also rebuilds each nested ChannelAdapter.
     */
    fun setData(categoryList: List<Category>) {
        this.categoryList = categoryList
        notifyDataSetChanged()
    }
}
