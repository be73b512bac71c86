/*
 * Adapter for an image pager that inflates item_view_pager for every page and hands the string at
 * that position to Glide to load into its ImageView. The image list is set once in the constructor
 * and cannot be replaced later.
 */
package com.sylato.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class ViewPagerAdapter3(private val images: List<String>) : RecyclerView.Adapter<ViewPagerAdapter3.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_view_pager, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding a reused holder starts a new Glide load into the same ImageView, which
        // supersedes that view's earlier request.
        Glide.with(holder.imageView.context)
            .load(images[position])
            .into(holder.imageView)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }
}
