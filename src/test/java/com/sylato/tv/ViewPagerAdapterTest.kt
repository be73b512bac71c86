/*
 * Checks that both page adapters give one page per image URL: each reports 2 items, creates a
 * holder whose root view has the id imageView and binds the last position.
 */
package com.sylato.tv

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewPagerAdapterTest {

    @Test
    fun aPageForEachImage() {
        val images = listOf("http://media.example/media/logo.png", "http://media.example/media/otro.png")
        for (adapter in listOf<RecyclerView.Adapter<*>>(ViewPagerAdapter2(images), ViewPagerAdapter3(images))) {
            assertEquals(2, adapter.itemCount)
            // The list's element type is Adapter<*>, which can't take a holder in
            // onBindViewHolder, so the adapter is cast to a plain ViewHolder type.
            @Suppress("UNCHECKED_CAST")
            val pages = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            val holder = pages.onCreateViewHolder(FrameLayout(app), 0)
            pages.onBindViewHolder(holder, 1)
            assertEquals(R.id.imageView, holder.itemView.id)
        }
    }
}
