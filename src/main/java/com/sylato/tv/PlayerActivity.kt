/*
 * Plays a stream whose address arrives encrypted in the launching intent, in a landscape,
 * full-screen ExoPlayer view, and lets the user move through a channel list passed in the same
 * intent. onCreate decrypts the stream and license addresses into fields and wires the buttons and
 * the player listener. initPlayer builds the player from those fields and the intent's header
 * extras; it runs from onStart or onResume depending on API level, and releasePlayer runs from the
 * matching onStop or onPause. Channel changes go through cambiarDeCanal, which reuses the live
 * player, rewrites the fields and writes the header extras back into the intent so a later rebuild
 * plays the current channel. onCreate, onStart, onResume, onPause and onStop each first call
 * PackageActive and isVpnActive, and end the process if either returns true.
 */
package com.sylato.tv

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import java.nio.charset.Charset
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.system.exitProcess
import kotlin.text.Charsets

class PlayerActivity : AppCompatActivity() {

    /**
     * Decrypted stream address. initPlayer, buildMediaItem and the container-type checks read it,
     * and cambiarDeCanal replaces it on every channel change.
     */
    private var UrlStream: Uri? = null
    /**
     * Stays null when the "channel_list" extra is missing or is not a List. The next, previous and
     * selector actions then show a toast or return early.
     */
    private var channelList: List<Channel>? = null
    /**
     * Index into channelList of the channel now playing. It starts from the "position" extra
     * (default 0) and drives next/previous wrapping and the selector's initial scroll.
     */
    private var currentPosition: Int = 0
    /**
     * Null before the first initPlayer and after releasePlayer. onResume uses this null check to
     * decide whether to rebuild the player.
     */
    private var mPlayer: ExoPlayer? = null
    /**
     * Decrypted DRM license address. Only buildMediaItem reads it.
     */
    private var LicenceUrl: Uri? = null
    /**
     * Built once in onCreate and attached to each new player in initPlayer, so it outlives every
     * release and rebuild.
     */
    private var playerListener: Player.Listener? = null

    // Claves de encriptación
    companion object {
        /**
         * Turned into a String below, and decryptAES turns it back into bytes with UTF-8. The
         * cipher therefore gets the bytes that survive that round trip.
         */
        private val ENCRYPTION_KEY_BYTES = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        /**
         * The same String round trip applies. CBC needs exactly 16 IV bytes after re-encoding, or
         * cipher.init throws and decryptAES returns an empty result.
         */
        private val IV_BYTES = byteArrayOf(49, 97, 119, 54, 102, 57, 35, 71, 53, 97, 55, 72, 57, 48, 97, 61)

        // Convierte los bytes a String con UTF-8
        private val ENCRYPTION_KEY = String(ENCRYPTION_KEY_BYTES, Charsets.UTF_8)
        private val IV = String(IV_BYTES, Charsets.UTF_8)
    }



    /**
     * Base64 text is decrypted with AES-CBC, PKCS7 padding, the given key and the fixed IV, and
     * read back as UTF-8. Every failure is printed and turned into an empty string. Callers never
     * get an exception from here, and the empty result flows on into Uri.parse.
     */
    private fun decryptAES(encryptedUrl: String, encryptionKey: String): String {
        return try {
            val keySpec = SecretKeySpec(encryptionKey.toByteArray(Charset.forName("UTF-8")), "AES")
            val ivSpec = IvParameterSpec(IV.toByteArray(Charset.forName("UTF-8")))
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            // Base64.decode throws IllegalArgumentException on malformed text, and the catch below
            // absorbs it.
            val decodedBytes = Base64.decode(encryptedUrl, Base64.DEFAULT)
            // doFinal removes the PKCS7 padding. A wrong key or IV usually shows up here as a
            // padding exception.
            val decryptedBytes = cipher.doFinal(decodedBytes)
            String(decryptedBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Bound in onCreate. initPlayer dereferences it with !!, so it must be set before the first
     * onStart or onResume.
     */
    private var playerView: StyledPlayerView? = null
    private var TituloPlayer: String? = null
    /**
     * Keeps a second track dialog from opening while one is shown. Only the dialog's dismiss
     * callback resets it.
     */
    private var isShowingTrackSelectionDialog = false
    private var selectTracksButton: ImageView? = null


    /**
     * Custom control bar. It mirrors the StyledPlayerView controller's visibility and is forced
     * visible on end of playback or on errors.
     */
    protected var controlsRootView: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // These checks run before any view or player setup. exitProcess ends the whole process
        // right after finish(), so nothing below runs in that case.
        if (PackageActive(this)) {
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        if (isVpnActive(this)) {
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        // Toggles only between FIT and FILL. Any other current mode, such as ZOOM set in the
        // layout, becomes FIT on the first press.
        findViewById<ImageView>(R.id.btnChangeResizeMode).setOnClickListener {
            val currentResizeMode = playerView?.resizeMode

            if (currentResizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            } else {
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }

        findViewById<ImageView>(R.id.VolverAtras).setOnClickListener {
            onBackPressed()
        }

        // Keeps the display awake while this window is shown. Orientation is then pinned to
        // landscape.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        // Recuperar datos de Intent y hacer decrypt la URL
        var url = intent.getStringExtra("url")
        var drm_licence_uri = intent.getStringExtra("drm_licence_uri")
        TituloPlayer = intent.getStringExtra("titulo")
        playerView = findViewById<StyledPlayerView>(R.id.player_view)
        this.selectTracksButton = findViewById<ImageView>(R.id.select_tracks_button)
        // Both extras are Base64 ciphertext decrypted with the same key. If decryption fails, the
        // Uri is parsed from the empty result.
        UrlStream = Uri.parse(url?.let { decryptAES(it, ENCRYPTION_KEY) })
        LicenceUrl = Uri.parse(drm_licence_uri?.let { decryptAES(it, ENCRYPTION_KEY) })

        // Obtener la lista de canales
        channelList = intent.getSerializableExtra("channel_list") as? List<Channel>
        // Defaults to 0 when the extra is absent.
        currentPosition = intent.getIntExtra("position", 0)

        // Contenedor de los controles
        controlsRootView = findViewById<LinearLayout>(R.id.controls_root)

        findViewById<ImageView>(R.id.list_canales_button).setOnClickListener {
            mostrarSelectorDeCanales() // Llama a la función que muestra la lista de canales
        }

        findViewById<ImageView>(R.id.cambiar_canal_button).setOnClickListener {
            cambiarCanalSiguiente() // Llama a la función que cambia al siguiente canal
        }

        findViewById<ImageView>(R.id.anterior_canal_button).setOnClickListener {
            cambiarCanalAnterior() // Llama a la función que cambia al canal anterior
        }

        // Attached to the player in initPlayer.
        playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    controlsRootView?.visibility = View.VISIBLE // Muestra el controller
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // BEHIND_LIVE_WINDOW means live playback fell behind the stream's available
                // window. Seeking to the default live position and preparing again resumes
                // playback without user action. Every other error only reveals the controls.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    mPlayer!!.seekToDefaultPosition()
                    mPlayer!!.prepare()
                } else {
                    // Mostrar el controlador en caso de error
                    controlsRootView?.visibility = View.VISIBLE // Asegúrate de que se muestre el controller
                }
            }
        }

        selectTracksButton?.setOnClickListener {
            // The dialog opens only when no dialog is already showing and willHaveContent(mPlayer)
            // is true. The flag is set before show() so a quick second click is ignored.
            if (!isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(mPlayer)) {
                isShowingTrackSelectionDialog = true
                val trackSelectionDialog: TrackSelectionDialog = TrackSelectionDialog.createForPlayer(mPlayer
                ) { dismissedDialog -> isShowingTrackSelectionDialog = false }
                trackSelectionDialog.show(supportFragmentManager,  /* tag= */null)
            }
        }
    }

    /**
     * Receives the controller's visibility value (for example View.VISIBLE or View.GONE) and
     * applies it unchanged to the custom controls bar.
     */
    private fun onVisibilityChanged(visibility: Int) {
        controlsRootView?.visibility = visibility

    }

    /**
     * CHANNEL_UP and CHANNEL_DOWN are consumed by returning true. Every other key goes to the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> {  // CHANNEL_UP para cambiar al siguiente canal
                cambiarCanalSiguiente()
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {  // CHANNEL_DOWN para cambiar al canal anterior
                cambiarCanalAnterior()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds a new ExoPlayer on every call. The previous one must already be released, which
     * onPause or onStop do through releasePlayer before the matching onResume or onStart calls
     * this again.
     */
    private fun initPlayer() {
        // Setting the listener again on each rebuild replaces the earlier one, so callbacks are
        // not duplicated.
        playerView?.setControllerVisibilityListener(
            object : StyledPlayerControlView.VisibilityListener {
                override fun onVisibilityChange(visibility: Int) {
                    this@PlayerActivity.onVisibilityChanged(visibility)
                }

            })
        mPlayer = ExoPlayer.Builder(this)
            .setTrackSelector(DefaultTrackSelector(this)).setLoadControl(
                DefaultLoadControl()
            )
            .build()
        // Re-attaches the one shared listener to the fresh player.
        playerListener?.let { mPlayer!!.addListener(it) }
        // Configurar titulo dentro del player
        val tituloTextView = findViewById<TextView>(R.id.title_in_player)
        tituloTextView.text = TituloPlayer

        // Read from the intent rather than from fields. That is why cambiarDeCanal writes the
        // current channel's values back into the intent. Missing extras become empty strings.
        val referer = intent.getStringExtra("referer") ?: ""
        val userAgent = intent.getStringExtra("user_agent") ?: ""
        val origin = intent.getStringExtra("origin") ?: ""
        val drmScheme = intent.getStringExtra("drm_scheme")

        // Example: "widevine" sets hasDrm to true and yields C.WIDEVINE_UUID. An unrecognised
        // scheme still sets hasDrm to true but yields a null UUID, so buildMediaItem adds no DRM
        // configuration while the headers below are still applied.
        val hasDrm = !drmScheme.isNullOrEmpty() // Verifica si hay información DRM

        // Configuración del reproductor según si hay DRM o no
        val mediaItem = if (hasDrm) {

            val drmSchemeUuid = obtenerDrmSchemeUuid(drmScheme) // Obtiene el UUID del DRM
            buildMediaItem(drmSchemeUuid) // Configura el reproductor con DRM
        } else {
            MediaItem.Builder().setUri(UrlStream).build() // Configura el reproductor sin DRM
        }

        // Configura la fuente de datos con información de encabezado HTTP
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        // Headers are attached only when a DRM scheme is present. Streams without one use the
        // factory's defaults.
        if (hasDrm) {
            val headerProps = mapOf(
                "Origin" to origin,
                "Referer" to referer,
                "User-Agent" to userAgent,
                "Webtoken" to "1.0"
            )

            dataSourceFactory.setDefaultRequestProperties(headerProps) // Configura las propiedades HTTP
        }

        // The container type is chosen by a substring anywhere in the address.
        // "…/live/index.m3u8?t=1" picks HLS. ".mpd" is tested first, so an address containing both
        // picks DASH. An address with neither falls to progressive.
        val mediaSource: com.google.android.exoplayer2.source.BaseMediaSource = when {
            UrlStream.toString().contains(".mpd", ignoreCase = true) -> {
                val dashSource = DashMediaSource.Factory(dataSourceFactory)
                dashSource.createMediaSource(mediaItem)
            }
            UrlStream.toString().contains(".m3u8", ignoreCase = true) -> {
                val hlsSource = HlsMediaSource.Factory(dataSourceFactory)
                hlsSource.createMediaSource(mediaItem)
            }
            else -> {
                val progressiveSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                progressiveSource.createMediaSource(mediaItem)
            }
        }

        // Establece el reproductor, la fuente de medios y otros parámetros
        playerView!!.player = mPlayer
        mPlayer!!.setMediaSource(mediaSource)
        mPlayer!!.prepare()
        mPlayer!!.playWhenReady = true

    }


    /**
     * Reuses the existing player instead of rebuilding it. If mPlayer is null, for example between
     * onStop and onStart, the ?. calls below do nothing. The fields and intent extras are still
     * updated, so the next initPlayer plays this channel. The canal and claveDRM arguments must be
     * Base64 ciphertext in the same format as the launch extras.
     */
    private fun cambiarDeCanal(
        canal: String?,
        claveDRM: String?,
        drmScheme: String?,
        titulo: String?,
        referer: String?,
        user_agent: String?,
        origin: String?
    ) {
        // Detener el reproductor antes de cambiar de canal
        mPlayer?.stop()

        // Desencriptar y actualizar la URL y clave de licencia
        UrlStream = Uri.parse(canal?.let { decryptAES(it, ENCRYPTION_KEY) })
        // The "url" and "drm_licence_uri" extras keep their launch values. initPlayer reads
        // UrlStream and LicenceUrl instead, so these fields alone carry the new channel into a
        // rebuild.
        LicenceUrl = Uri.parse(claveDRM?.let { decryptAES(it, ENCRYPTION_KEY) })

        // Actualizar el título en la UI
        TituloPlayer = titulo
        val tituloTextView = findViewById<TextView>(R.id.title_in_player)
        tituloTextView.text = titulo

        // initPlayer vuelve a leer estos datos del intent al volver al reproductor
        intent.putExtra("drm_scheme", drmScheme).putExtra("referer", referer)
            .putExtra("user_agent", user_agent).putExtra("origin", origin)

        // Same DRM and container selection as initPlayer, driven by this channel's arguments
        // instead of intent extras.
        val hasDrm = !drmScheme.isNullOrEmpty() // Verifica si hay información DRM

        // Configuración del reproductor según si hay DRM o no
        val mediaItem = if (hasDrm) {
            val drmSchemeUuid = obtenerDrmSchemeUuid(drmScheme) // Obtiene el UUID del DRM
            buildMediaItem(drmSchemeUuid) // Configura el reproductor con DRM
        } else {
            MediaItem.Builder().setUri(UrlStream).build() // Configura el reproductor sin DRM
        }

        // Configura la fuente de datos con información de encabezados HTTP
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        if (hasDrm) {
            val headerProps = mapOf(
                "Origin" to origin,
                "Referer" to referer,
                "User-Agent" to user_agent,
                "Webtoken" to "1.0"
            )

            dataSourceFactory.setDefaultRequestProperties(headerProps) // Configura las propiedades HTTP
        }

        // Configura la fuente del medio según el tipo de contenido
        val mediaSource: com.google.android.exoplayer2.source.BaseMediaSource = when {
            UrlStream.toString().contains(".mpd", ignoreCase = true) -> {
                val dashSource = DashMediaSource.Factory(dataSourceFactory)
                dashSource.createMediaSource(mediaItem)
            }
            UrlStream.toString().contains(".m3u8", ignoreCase = true) -> {
                val hlsSource = HlsMediaSource.Factory(dataSourceFactory)
                hlsSource.createMediaSource(mediaItem)
            }
            else -> {
                val progressiveSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                progressiveSource.createMediaSource(mediaItem)
            }
        }

        // Establecer la nueva fuente de medios y otros parámetros
        mPlayer?.setMediaSource(mediaSource)
        // A stopped player must be prepared again before the new source plays.
        mPlayer?.prepare()
        mPlayer?.playWhenReady = true
        mPlayer?.play() // Iniciar la reproducción
    }

    /**
     * Moves to the next channel, wrapping at the end.
     */
    private fun cambiarCanalSiguiente() {
        val listaCanales = channelList
        // The empty-list check also keeps the modulo in obtenerSiguienteCanal off zero.
        if (listaCanales.isNullOrEmpty()) {
            mostrarToast("La lista está vacía o es nula.")
            return
        }

        val siguienteCanal = obtenerSiguienteCanal()
        siguienteCanal?.let {
            // The position is re-derived with indexOf, which returns the first element equal to
            // the chosen channel.
            currentPosition = channelList!!.indexOf(it)
            cambiarDeCanal(it.uri, it.drm_license_url, it.drm_scheme, it.name, it.referer, it.user_agent, it.origin)
        }
    }

    /**
     * Moves to the previous channel, wrapping to the last.
     */
    private fun cambiarCanalAnterior() {
        val listaCanales = channelList
        if (listaCanales.isNullOrEmpty()) {
            mostrarToast("La lista está vacía o es nula.")
            return
        }

        val canalAnterior = obtenerCanalAnterior()
        canalAnterior?.let {
            currentPosition = channelList!!.indexOf(it)
            cambiarDeCanal(it.uri, it.drm_license_url, it.drm_scheme, it.name, it.referer, it.user_agent, it.origin)
        }
    }

    /**
     * Example: with a size of 5 and position 4, (4+1)%5 = 0, so playback wraps to the first
     * channel. A null list divides by 1 and the ?. returns null.
     */
    private fun obtenerSiguienteCanal(): Channel? {
        val nextIndex = (currentPosition + 1) % (channelList?.size ?: 1)
        return channelList?.get(nextIndex)
    }

    /**
     * Example: with a size of 5, position 0 gives 4 and position 3 gives 2.
     */
    private fun obtenerCanalAnterior(): Channel? {
        val listSize = channelList?.size ?: 1
        val previousIndex = if (currentPosition - 1 >= 0) currentPosition - 1 else listSize - 1
        return channelList?.get(previousIndex)
    }

    private fun mostrarToast(mensaje: String) {
        Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show()
    }






    /**
     * Builds a new dialog on each call. A null list shows nothing, and an empty list shows an
     * empty dialog.
     */
    private fun mostrarSelectorDeCanales() {
        val channels = channelList ?: return
        val customDialog = Dialog(this)
        customDialog.setContentView(R.layout.custom_dialog_layout)

        val listViewChannels = customDialog.findViewById<ListView>(R.id.listViewChannels)
        // Custom getView using the ViewHolder pattern. Each inflated row stores its views in its
        // tag, so recycled rows skip findViewById.
        val adaptador = object : ArrayAdapter<Channel>(this, R.layout.custom_list_channel, R.id.channelTitle, channels) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View
                val viewHolder: ViewHolder

                if (convertView == null) {
                    // Inflar un nuevo layout si convertView es nulo
                    val inflater = LayoutInflater.from(parent.context)
                    view = inflater.inflate(R.layout.custom_list_channel, parent, false)

                    // Crear un nuevo ViewHolder
                    viewHolder = ViewHolder().apply {
                        texto = view.findViewById(R.id.channelTitle)
                        imagen = view.findViewById(R.id.channelIcon)
                    }
                    view.tag = viewHolder
                } else {
                    view = convertView
                    // Rows handed back by the ListView were inflated in the branch above, so their
                    // tag always holds a ViewHolder.
                    viewHolder = convertView.tag as ViewHolder
                }

                // Obtener el ArrayItem en la posición actual
                val item = getItem(position)

                // Asegurarse de que el item no sea nulo antes de actualizar la vista
                item?.let {
                    viewHolder.texto.text = it.name
                    // Glide is scoped to the activity, and loading into a recycled ImageView
                    // cancels the earlier request for it. A scrolled row therefore never shows
                    // another channel's icon.
                    Glide.with(this@PlayerActivity)
                        .load(it.ico)
                        .placeholder(R.drawable.no_camera) // Imagen de marcador opcional
                        .into(viewHolder.imagen)
                }

                return view
            }
        }

        listViewChannels.adapter = adaptador
        // Scrolls the list to the channel now playing.
        listViewChannels.setSelection(currentPosition)

        // channels and channelList are the same list, so the clicked row position maps directly to
        // an element.
        listViewChannels.setOnItemClickListener { _, _, position, _ ->
            val selectedChannel = channels[position]
            currentPosition = channelList!!.indexOf(selectedChannel)
            cambiarDeCanal(selectedChannel.uri, selectedChannel.drm_license_url, selectedChannel.drm_scheme, selectedChannel.name, selectedChannel.referer, selectedChannel.user_agent, selectedChannel.origin)
            customDialog.dismiss()
        }
        // A transparent window background leaves only the layout's own drawing visible.
        customDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Posicionar el diálogo en la esquina superior izquierda
        val layoutParams = customDialog.window?.attributes
        // With TOP|START gravity, x and y are offsets from the top-left corner. Zero pins the
        // dialog to that corner.
        layoutParams?.gravity = android.view.Gravity.TOP or android.view.Gravity.START
        layoutParams?.x = 0
        layoutParams?.y = 0
        customDialog.window?.attributes = layoutParams

        // Mostrar el diálogo
        customDialog.show()
    }

    /**
     * Row view cache. Both fields are set once when a row is inflated.
     */
    class ViewHolder {
        lateinit var texto: TextView
        lateinit var imagen: ImageView
    }

    /**
     * Matching is exact and case-sensitive. For example, "Widevine" returns null.
     */
    fun obtenerDrmSchemeUuid(drmScheme: String?): UUID? {
        return when (drmScheme) {
            "widevine" -> C.WIDEVINE_UUID
            "playready" -> C.PLAYREADY_UUID
            "clearkey" -> C.CLEARKEY_UUID
            else -> null
        }
    }

    /**
     * Reads the UrlStream and LicenceUrl fields, so both must already hold the target channel. A
     * null UUID passes null to setDrmConfiguration, which leaves the item without DRM.
     */
    private fun buildMediaItem(drmSchemeUuid: UUID?): MediaItem {
        return MediaItem.Builder()
            .setUri(UrlStream)
            .setDrmConfiguration(
                drmSchemeUuid?.let {
                    MediaItem.DrmConfiguration.Builder(it)
                        .setLicenseUri(LicenceUrl)
                        .build()
                }
            )
            .build()
    }

    /**
     * On APIs above M (N onward), the player is built here and released in onStop. It therefore
     * exists for the whole time the activity is visible, including while paused in multi-window.
     */
    override fun onStart() {
        super.onStart()
        if (PackageActive(this)){
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        if (isVpnActive(this)) {
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        // On M and earlier, creation is left to onResume.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initPlayer()
            playerView?.onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        if (PackageActive(this)){
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        if (isVpnActive(this)) {
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        // Also rebuilds whenever no player exists, so returning from a pause on N and later
        // recovers a released player.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || mPlayer == null) {
            initPlayer()
            playerView?.onResume()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (PackageActive(this)){
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        if (isVpnActive(this)) {
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        // Release pairs with creation: onPause on M and earlier, onStop from N onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (PackageActive(this)){
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        if (isVpnActive(this)) {
            val message = "Acceso restringido para dispositivos con herramientas de captura de paquetes"
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, message, duration)
            toast.show()
            finish()
            exitProcess(0)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    /**
     * Nulling the field after release lets onResume's null check and the ?. calls in
     * cambiarDeCanal see that no player exists. Repeated calls do nothing.
     */
    private fun releasePlayer() {
        if (mPlayer != null) {
            mPlayer!!.release()
            mPlayer = null
        }
    }

    /**
     * The immersive flags are reapplied on every focus gain, for example when the channel or track
     * dialog closes and focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * The LAYOUT_* flags draw content behind the bars so it does not shift when they appear.
     * IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
     */
    private fun hideSystemUI() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                )
    }

}
