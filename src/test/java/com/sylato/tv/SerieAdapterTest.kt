/*
 * Drives the series tab end to end: it opens the tab, checks category and series rows, opens a
 * series' episode dialog and plays the third episode. The test passes once the stub server sees
 * that episode's query.
 */
package com.sylato.tv

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SerieAdapterTest {

    @Before
    fun setUp() = freshDevice()

    @Test
    fun aSeriesShowsItsEpisodesAndAnEpisodePlays() {
        val main = mainScreen("demo@sylato.tv", "demo123", "tv")
        main.view<ViewPager>(R.id.view_pager).currentItem = 2
        // The tab's fragment and its view are not there as soon as the page changes, so the test
        // waits for both before reading its list.
        idleUntil("series tab") { main.supportFragmentManager.fragments.any { it is SerieFragment && it.view != null } }
        val categories = main.tab<SerieFragment>().requireView().findViewById<RecyclerView>(R.id.channelRecyclerView3)
        assertEquals("Animadas", categories.row(1).findViewById<TextView>(R.id.categoryTitle3).text.toString())

        // Each category row holds its own inner list under the same id, channelRecyclerView3; row
        // 0 here is the category holding "Casa de Sombras".
        val drama = categories.row(0).findViewById<RecyclerView>(R.id.channelRecyclerView3)
        assertEquals("Casa de Sombras", drama.row(0).findViewById<TextView>(R.id.serieTitle).text.toString())
        drama.row(0).performClick()
        val episodes = dialogWith(R.id.episodeRecyclerView).findViewById<RecyclerView>(R.id.episodeRecyclerView)
        assertEquals(3, episodes.adapter!!.itemCount)
        // Row 2 is the third episode, so the title is expected to end in T1E3 while the intent
        // still carries all three episodes.
        episodes.row(2).performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals("Casa de Sombras T1E3", intent.getStringExtra("titulo"))
        assertEquals(3, (intent.getSerializableExtra("channel_list") as List<*>).size)
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        // The player is built from that intent, and its request for the episode's address, with
        // that query, proves the player resolved it.
        idleUntil("the episode's address") { StubServer.hits.any { it.query == "c=casa-de-sombras-t1e3" } }
    }
}
