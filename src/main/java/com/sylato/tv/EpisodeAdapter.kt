/*
 * Shows a fixed list of Channel entries as episodes with rounded-corner icons, and starts
 * PlayerActivity on tap. The list is given at construction and never changed here. A click passes
 * the entry's URL, license URL and title, plus the whole list and the tapped position. Unlike
 * ChannelAdapter, it sends no DRM scheme, headers or protection flag, and it asks for no PIN.
 */
package com.sylato.tv

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class EpisodeAdapter(
    private val channelList: List<Channel>
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return EpisodeViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = channelList[position]
        holder.bind(episode)
    }

    override fun getItemCount(): Int {
        return channelList.size
    }

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.episodeTitle)
        private val iconImageView: ImageView = itemView.findViewById(R.id.episodeIcon)

        init {
            // Lets the row take focus, so key navigation can move onto it.
            itemView.isFocusable = true  // Hacer el elemento enfocable
        }

        fun bind(episode: Channel) {
            titleTextView.text = episode.name

            // Cargar la imagen usando Glide
            val requestOptions = RequestOptions().transform(RoundedCorners(15))

            Glide.with(itemView.context)
                .load(episode.ico)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(requestOptions)
                .placeholder(R.drawable.no_camera)
                .into(iconImageView)

            // The listener is replaced on every bind and reads the position when clicked, so a
            // recycled row opens the entry it currently shows.
            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val clickedEpisode = channelList[adapterPosition]

                    val intent = Intent(itemView.context, PlayerActivity::class.java).apply {
                        putExtra("url", clickedEpisode.uri)
                        putExtra("drm_licence_uri", clickedEpisode.drm_license_url)
                        putExtra("titulo", clickedEpisode.name)
                        // The list is copied into an ArrayList so it can be sent as a Serializable
                        // extra; together with position, the player can locate the tapped episode.
                        putExtra("channel_list", ArrayList(channelList))
                        putExtra("position", adapterPosition)
                    }

                    itemView.context.startActivity(intent)
                }
            }
        }
    }
}
