/*
 * Drives the browse screens end to end on Robolectric against the stub server: the channels tab,
 * the movies tab, the search dialog, and tabs closed while their lists are still loading. Each
 * test starts from freshDevice and logs in through the real start and Login flow. It then checks
 * which player intent a click starts and with which extras. Row counts and titles come from the
 * server's per-plan data files named in the comments.
 */
package com.sylato.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @Before
    fun setUp() = freshDevice()

    private fun title(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * A player start is recognised by its target class and its "titulo" extra.
     */
    private fun assertPlayer(intent: Intent?, title: String) {
        assertEquals(PlayerActivity::class.java.name, intent!!.component!!.className)
        assertEquals(title, intent.getStringExtra("titulo"))
    }

    @Test
    fun channelsTabShowsThePlansListAndOpensChannels() {
        // The demo account uses the TV layout. row(0) waits for the list to load before the item
        // count is read.
        val demo = mainScreen("demo@sylato.tv", "demo123", "tv").tab<TvFragment>().recyclerView
        demo.row(0)
        assertEquals(2, demo.adapter!!.itemCount)   // demo.json

        val main = mainScreen("adultos@sylato.tv", "adultos123")
        // The PIN has to be stored before a protected channel is clicked, because the PIN dialog
        // checks the entry against it.
        idleUntil("PIN stored") { prefs("preferenciasUser").getString("isPin", null) == "1818" }
        val categories = main.tab<TvFragment>().recyclerView
        assertEquals("Adultos", title(categories.row(4), R.id.TVTitle))   // list+18.json
        // The same view id is smaller in the phone layout than in the TV layout, which shows the
        // row layout follows the device type.
        assertTrue(categories.row(0).findViewById<TextView>(R.id.TVTitle).textSize <
            demo.row(0).findViewById<TextView>(R.id.TVTitle).textSize)  // phone rows, then TV rows

        val deportes = categories.row(1).findViewById<RecyclerView>(R.id.TVRecyclerView)
        // The intent carries the DRM scheme, the clicked index 2 and all 4 of the category's
        // channels, so the player can move between them.
        deportes.row(2).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertPlayer(intent, "Futbol Premium")
        assertEquals("widevine", intent.getStringExtra("drm_scheme"))
        assertEquals(2, intent.getIntExtra("position", -1))
        assertEquals(4, (intent.getSerializableExtra("channel_list") as List<*>).size)

        val cine = categories.row(2).findViewById<RecyclerView>(R.id.TVRecyclerView)
        // The wrong PIN goes first: it shows a toast and starts nothing. The right PIN then opens
        // the player, and the final assertNull shows that the two attempts started exactly one
        // activity.
        for (pin in listOf("0000", "1818")) {
            cine.row(1).performClick()   // Cine Terror, prot "1"
            dialogWith(R.id.idEnterCode).findViewById<EditText>(R.id.idEnterCode).apply { setText(pin) }
                .onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertEquals("Tu pin es incorrecto...", ShadowToast.getTextOfLatestToast())
        assertPlayer(shadowOf(main).nextStartedActivity, "Cine Terror")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun moviesTabOpensAMovie() {
        val main = mainScreen("premium@sylato.tv", "premium123")
        val categories = main.tab<MovieFragment>().view!!.findViewById<RecyclerView>(R.id.MovieRecyclerView)
        assertEquals("Comedia", title(categories.row(1), R.id.MovieTitle))
        categories.row(1).findViewById<RecyclerView>(R.id.MovieRecyclerView).row(2).performClick()
        assertPlayer(shadowOf(main).nextStartedActivity, "Boda Loca")
    }

    @Test
    fun searchListsMatchingChannelsAndOpensOne() {
        val main = mainScreen("adultos@sylato.tv", "adultos123")
        // This waits for TvFragment's categoryList to load; search reads that list and finds
        // nothing before it arrives.
        main.tab<TvFragment>().recyclerView.row(0)
        main.view<View>(R.id.searchButton2).performClick()
        // The search dialog is shown under the tag "SearchFragment", and its view exists only once
        // the fragment transaction has run on the looper.
        idleUntil("search") { main.supportFragmentManager.findFragmentByTag("SearchFragment")?.view != null }
        val search = main.supportFragmentManager.findFragmentByTag("SearchFragment")!!.requireView()
        val results = search.findViewById<RecyclerView>(R.id.searchRecyclerView)
        search.findViewById<EditText>(R.id.searchEditText).setText("UNO")
        search.findViewById<View>(R.id.searchButton).performClick()
        // The match ignores case, so "UNO" finds three names across categories, listed in category
        // order; row 1 is therefore Infantil Uno.
        assertEquals(3, results.adapter!!.itemCount)   // Deportes Uno, Infantil Uno, Adultos Uno
        results.row(1).performClick()
        assertPlayer(shadowOf(main).nextStartedActivity, "Infantil Uno")

        // A blank query trims to empty and yields an empty list, which replaces the earlier
        // results.
        search.findViewById<EditText>(R.id.searchEditText).setText(" ")
        search.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(0, results.adapter!!.itemCount)
    }

    @Test
    fun tabsClosedBeforeTheirListsArriveLeaveTheAppRunning() {
        val tasks = mutableListOf<Runnable>()
        // AsyncTask work is captured instead of run, so the test decides whether the server's
        // answers come before or after the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
        val intent = logIn("premium@sylato.tv", "premium123")
        idleUntil("device registered") { StubServer.devices["premium@sylato.tv"]?.get(DEVICE_ID) == true }
        // With true, the tasks run while the screen is alive and their results are delivered on
        // the looper after destroy; with false, they run only after destroy. The test passes only
        // if neither order throws.
        for (askedBeforeClosing in listOf(true, false)) {
            val screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            // Moving to page 1 creates the series tab, so its load is queued as well.
            screen.get().view<ViewPager>(R.id.view_pager).currentItem = 1   // the series tab too
            if (askedBeforeClosing) tasks.run { forEach { it.run() }; clear() }   // the answers wait on the main thread
            screen.pause().stop().destroy()
            tasks.run { forEach { it.run() }; clear() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
