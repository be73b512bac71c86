/*
 * Shows a replaceable list of channels in a RecyclerView, each row with its name and a
 * Glide-loaded icon, and opens PlayerActivity on tap. setChannels fills the adapter's own list and
 * refreshes every row, and the click handler reads that same list by adapter position, so the rows
 * and the list stay in step. A tap packs the channel's stream, DRM, header and protection fields
 * into the intent, along with the whole list and the tapped position. Channels whose prot is "1"
 * must pass a PIN dialog before the player starts.
 */
package com.sylato.tv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * The adapter keeps its own copy: addAll copies the elements, so later changes to a caller's
     * list only show after setChannels is called again.
     */
    private val channelList = mutableListOf<Channel>()

    /**
     * Replaces all contents, and an empty list clears the view; notifyDataSetChanged rebinds every
     * row rather than applying per-item changes.
     */
    fun setChannels(channels: List<Channel>) {
        channelList.clear()
        channelList.addAll(channels)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.vista_tv, parent, false)
        return ChannelViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channelList[position]
        holder.bind(channel)
    }

    override fun getItemCount(): Int = channelList.size

    /**
     * Declared inner so the click listener can read the adapter's channelList.
     */
    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.channelTitle)
        private val iconImageView: ImageView = itemView.findViewById(R.id.channelIcon)

        init {
            // The listener is set once per holder, not in bind, and looks up the channel when the
            // click happens, so a recycled row opens whatever it currently shows.
            itemView.setOnClickListener {
                val position = adapterPosition
                // The position is NO_POSITION while the holder is being removed or a data change
                // is still pending; the click is ignored then.
                if (position != RecyclerView.NO_POSITION) {
                    val channel = channelList[position]
                    val intent = Intent(itemView.context, PlayerActivity::class.java)
                    intent.putExtra("url", channel.uri)
                    intent.putExtra("drm_licence_uri", channel.drm_license_url)
                    intent.putExtra("drm_scheme", channel.drm_scheme)
                    intent.putExtra("titulo", channel.name)
                    // The list is copied into an ArrayList so it can travel as a Serializable
                    // extra, since Channel is Serializable; with position, the player knows which
                    // entry is current.
                    intent.putExtra("channel_list", ArrayList(channelList))
                    intent.putExtra("position", position)
                    intent.putExtra("prot", channel.prot)
                    intent.putExtra("referer", channel.referer)
                    intent.putExtra("user_agent", channel.user_agent)
                    intent.putExtra("origin", channel.origin)

                    // Only the exact string "1" requires a PIN; every other prot value starts the
                    // player directly.
                    if (channel.prot == "1") {
                        mostrarDialogoPIN(itemView.context, intent)
                    } else {
                        itemView.context.startActivity(intent)
                    }
                }
            }
        }

        fun bind(channel: Channel) {
            titleTextView.text = channel.name

            // Cargar el icono con Glide
            Glide.with(itemView.context)
                .load(channel.ico)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.no_camera)
                .into(iconImageView)
        }
        /**
         * Builds a dialog with a transparent window, and the prepared intent starts only after a
         * matching PIN.
         */
        private fun mostrarDialogoPIN(context: Context, intent: Intent) {
            val builder = AlertDialog.Builder(context)
            val inflater = LayoutInflater.from(context)
            val dialogLayout = inflater.inflate(R.layout.dialog_pin, null)
            builder.setView(dialogLayout)

            val dialog = builder.create()

            // Establecer el fondo de la ventana a completamente transparente
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val editText = dialogLayout.findViewById<EditText>(R.id.idEnterCode)

            // Only the IME Done action checks the PIN. Returning true consumes that action, and
            // other actions return false so the default handling still runs.
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val input = editText.text.toString()
                    val sharedPref = context.getSharedPreferences("preferenciasUser", Context.MODE_PRIVATE)
                    val pinRecuperado = sharedPref.getString("isPin", "") ?: ""

                    // Plain string equality against the stored preference. A wrong PIN shows a
                    // toast and leaves the dialog open, so the user can try again.
                    if (input == pinRecuperado) {
                        dialog.dismiss()
                        context.startActivity(intent)
                    } else {
                        Toast.makeText(context, "Tu pin es incorrecto...", Toast.LENGTH_SHORT).show()
                    }
                    true
                } else {
                    false
                }
            }

            dialog.show()
            // Back or an outside tap closes the dialog without starting the player.
            dialog.setCancelable(true)
        }
    }
}
