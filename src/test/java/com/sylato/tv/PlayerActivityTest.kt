/*
 * Plays channels of the Deportes category in PlayerActivity against the stub server. One activity
 * goes through resizing, track selection, channel changes by button, key and list, a return from
 * the background and a stream that fails. The steps must stay in this order, because each starts
 * from the channel the previous one left. The category's order is Deportes Uno, Deportes Dos,
 * Futbol Premium, then Deportes Radio.
 */
package com.sylato.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    @Before
    fun setUp() = freshDevice()

    /**
     * The field is set once the activity is built; playerView looks the view up again on each use.
     */
    private lateinit var player: PlayerActivity
    private val playerView get() = player.view<StyledPlayerView>(R.id.player_view)

    /** Waits for the server to receive the channel's address, then for the player to load it. */
    private fun plays(channel: String, slug: String, manifest: Class<*>?) {
        // The server must see the exact query "c=<slug>" for the channel.
        idleUntil("request for $slug") { StubServer.hits.any { it.query == "c=$slug" } }
        assertEquals(channel, player.view<TextView>(R.id.title_in_player).text.toString())
        // With a manifest class, the wait lasts until the player has parsed a manifest of that
        // kind; null skips this wait.
        if (manifest != null) idleUntil("manifest of $slug") { manifest.isInstance(playerView.player!!.currentManifest) }
    }

    @Test
    fun playsChannelsAndMovesBetweenThem() {
        val main = mainScreen("premium@sylato.tv", "premium123")
        val deportes = main.tab<TvFragment>().recyclerView.row(1).findViewById<RecyclerView>(R.id.TVRecyclerView)
        deportes.row(0).performClick()
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        player = screen.get()
        plays("Deportes Uno", "deportes-uno", DashManifest::class.java)

        player.view<View>(R.id.btnChangeResizeMode).performClick()
        // Each press alternates between FILL and FIT, starting from FIT.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        player.view<View>(R.id.btnChangeResizeMode).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.resizeMode)

        idleUntil("tracks") { TrackSelectionDialog.willHaveContent(playerView.player) }
        player.view<View>(R.id.select_tracks_button).performClick()
        val tracks = dialogWith(R.id.track_selection_dialog_ok_button)
        // Child 0 is the "None" row that setShowDisableOption adds, and choosing it then pressing
        // OK disables video.
        tracks.findViewById<ViewGroup>(R.id.exo_track_selection_view).getChildAt(0).performClick()  // "None"
        tracks.findViewById<View>(R.id.track_selection_dialog_ok_button).performClick()
        assertTrue(playerView.player!!.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO))
        player.view<View>(R.id.select_tracks_button).performClick()   // opens again once dismissed
        // A new dialog opens only after the first has been dismissed; the !== check makes sure a
        // different dialog is showing.
        idleUntil("a second dialog") { ShadowDialog.getLatestDialog() !== tracks && ShadowDialog.getLatestDialog().isShowing }
        val again = dialogWith(R.id.track_selection_dialog_cancel_button)
        again.findViewById<ViewGroup>(R.id.exo_track_selection_view).getChildAt(2).performClick()  // "Auto", after a divider
        // Cancel discards the "Auto" choice, so video stays disabled.
        again.findViewById<View>(R.id.track_selection_dialog_cancel_button).performClick()
        assertTrue(playerView.player!!.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO))

        player.view<View>(R.id.cambiar_canal_button).performClick()
        plays("Deportes Dos", "deportes-dos", HlsManifest::class.java)
        // The channel-up key moves forward, as the next button does.
        player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, null)
        plays("Futbol Premium", "futbol-premium", null)
        // Futbol Premium sends its own Origin, Referer and User-agent with its address request.
        val futbolHeaders = listOf("https://futbol.example", "https://futbol.example/", "SylatoPlayer/1.0")
        fun sentHeaders() = StubServer.hits.last { it.query == "c=futbol-premium" }.headers.let { listOf(it["Origin"], it["Referer"], it["User-agent"]) }
        assertEquals(futbolHeaders, sentHeaders())
        StubServer.hits.clear()
        // The hits are cleared first, so sentHeaders reads the request made by the reload after
        // the stop and start.
        screen.pause().stop().start().resume()   // back from the background: the same channel, DRM and headers
        plays("Futbol Premium", "futbol-premium", null)
        assertEquals(futbolHeaders, sentHeaders())
        assertEquals(C.WIDEVINE_UUID, playerView.player!!.currentMediaItem!!.localConfiguration!!.drmConfiguration!!.scheme)

        playerView.controllerAutoShow = false
        playerView.hideController()
        // The controls are hidden first, so only the error handling can make them visible again.
        player.view<View>(R.id.controls_root).visibility = View.GONE
        player.view<View>(R.id.cambiar_canal_button).performClick()
        plays("Deportes Radio", "deportes-radio", null)   // progressive: the server has no such file
        idleUntil("controls shown on error") {   // after the player's retries
            // Each pass advances one second of looper time, so the player's retries run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            player.view<View>(R.id.controls_root).visibility == View.VISIBLE
        }

        StubServer.hits.clear()
        player.view<View>(R.id.cambiar_canal_button).performClick()
        // Next from the last channel wraps to the first, and previous from the first goes to the
        // last; only the title is checked there.
        plays("Deportes Uno", "deportes-uno", DashManifest::class.java)   // wraps to the first
        player.view<View>(R.id.anterior_canal_button).performClick()
        assertEquals("Deportes Radio", player.view<TextView>(R.id.title_in_player).text.toString())   // and to the last
        player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, null)
        assertEquals("Futbol Premium", player.view<TextView>(R.id.title_in_player).text.toString())

        player.view<View>(R.id.list_canales_button).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listViewChannels)
        // Item 1 of the list dialog is Deportes Dos.
        shadowOf(list).performItemClick(1)
        plays("Deportes Dos", "deportes-dos", HlsManifest::class.java)
    }
}
