package com.sylato.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Finds, by name, the channels that the channels tab has loaded; a match opens the player as a channel row does. */
class SearchFragment : DialogFragment() {

    private val channelAdapter = ChannelAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val searchEditText: EditText = view.findViewById(R.id.searchEditText)
        val recyclerView: RecyclerView = view.findViewById(R.id.searchRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = channelAdapter

        view.findViewById<Button>(R.id.searchButton).setOnClickListener {
            channelAdapter.setChannels(buscar(searchEditText.text.toString().trim()))
        }
        return view
    }

    private fun buscar(query: String): List<Channel> {
        if (query.isEmpty()) return emptyList()
        // The channels tab's categoryList is set once its list has loaded.
        val categories = parentFragmentManager.fragments.filterIsInstance<TvFragment>()
            .flatMap { runCatching { it.categoryList }.getOrDefault(emptyList()) }
        return categories.flatMap { it.lista }.filter { it.name.contains(query, ignoreCase = true) }
    }
}
