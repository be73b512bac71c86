/*
 * Shows series as rows of categories, each row holding a horizontal strip of posters, and tapping
 * a poster opens a dialog that lists that series' episodes through EpisodeAdapter. The outer
 * adapter binds one Category per row and gives the row's inner RecyclerView a new SeriesAdapter
 * over the category's lista. The row layout is chosen per device from the "device_type" value
 * stored in "user_preferences": "tv" gives the TV layout, and any other value, or none, gives the
 * phone layout.
 */
package com.sylato.tv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * Each adapter position maps to one Category, and the item count is the list's size.
 */
class SerieAdapter(private var categoryList: List<Category>) : RecyclerView.Adapter<SerieAdapter.CategoryViewHolder>() {

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.categoryTitle3)
        private val serieRecyclerView: RecyclerView = itemView.findViewById(R.id.channelRecyclerView3)

        fun bind(category: Category) {
            titleTextView.text = category.name
            // A new layout manager and adapter are set on every bind, so a recycled row drops the
            // previous category's strip and its scroll position.
            serieRecyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            serieRecyclerView.adapter = SeriesAdapter(category.lista)
        }
    }

    class SeriesAdapter(private val serieList: List<Channel>) : RecyclerView.Adapter<SeriesAdapter.SerieViewHolder>() {

        inner class SerieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleTextView: TextView = itemView.findViewById(R.id.serieTitle)
            private val posterImageView: ImageView = itemView.findViewById(R.id.poster_ico)

            fun bind(serie: Channel) {
                titleTextView.text = serie.name
                // Corners are rounded with a 15 px radius, and both the source and the transformed
                // image are cached on disk; no_camera shows while the load is pending.
                Glide.with(itemView.context)
                    .load(serie.ico)
                    .apply(RequestOptions().transform(RoundedCorners(15)))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.no_camera)
                    .into(posterImageView)

                itemView.setOnClickListener {
                    // The position is read when the click happens rather than when the row is
                    // bound, so the click opens whatever series is at that position now;
                    // NO_POSITION, for a row being removed or not yet laid out, ignores the click.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        mostrarEpisodios(itemView.context, serieList[position])
                    }
                }
            }
        }

        // The series' episodes (its temporada) in a dialog; EpisodeAdapter's rows open the player.
        private fun mostrarEpisodios(context: Context, serie: Channel) {
            // The view is inflated with a null parent because the dialog supplies its own
            // container, so the root's layout params from the XML are not applied.
            val view = LayoutInflater.from(context).inflate(R.layout.popup_episode_list, null)
            val episodeRecyclerView: RecyclerView = view.findViewById(R.id.episodeRecyclerView)
            episodeRecyclerView.layoutManager = LinearLayoutManager(context)
            episodeRecyclerView.adapter = EpisodeAdapter(serie.temporada)
            // No buttons are set, so the dialog closes by back or by tapping outside; the episode
            // rows handle their own clicks.
            AlertDialog.Builder(context).setTitle(serie.name).setView(view).show()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SerieViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.vista_series, parent, false)
            return SerieViewHolder(view)
        }

        override fun onBindViewHolder(holder: SerieViewHolder, position: Int) {
            holder.bind(serieList[position])
        }

        override fun getItemCount(): Int = serieList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view: View = if (isTvDevice(parent.context)) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_serie, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_serie_phone, parent, false)
        }
        return CategoryViewHolder(view)
    }

    /**
     * This runs on every onCreateViewHolder call. Only the exact string "tv" selects the TV
     * layout; a missing key falls back to "phone".
     */
    private fun isTvDevice(context: Context): Boolean {
        val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)
        val deviceType = preferences.getString("device_type", "phone")
        return deviceType == "tv"
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(categoryList[position])
    }

    override fun getItemCount(): Int = categoryList.size
}
