/*
 * Builds a player dialog with one tab for each kind of track, video, audio or text, that the
 * current media contains, and on OK writes the user's choices back into the player's track
 * selection parameters. createForPlayer must build it: it takes a snapshot of the current groups,
 * the disabled types and the matching overrides into one TrackSelectionViewFragment per type. Each
 * fragment keeps the edits its TrackSelectionView reports until OK copies them out. Cancel, back
 * and outside taps leave the player unchanged, and the dismiss listener runs in every case.
 */
package com.sylato.tv

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.TrackSelectionView
import com.google.android.material.tabs.TabLayout

/** A tab for each kind of track (video, audio, text) of the player's media; OK applies the choice to the player. */
class TrackSelectionDialog : DialogFragment() {

    /**
     * These are set only by createForPlayer and are held in plain fields rather than in the
     * fragment's arguments.
     */
    private var player: Player? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null
    /**
     * These are parallel lists: index i of tabTrackTypes is the type shown by tabFragments[i], and
     * both grow together in createForPlayer.
     */
    private val tabTrackTypes = ArrayList<Int>()
    private val tabFragments = ArrayList<TrackSelectionViewFragment>()

    companion object {
        private val SUPPORTED_TRACK_TYPES = listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)

        /** Whether the dialog would show a tab for the player's current media. */
        fun willHaveContent(player: Player?): Boolean =
            player != null && player.currentTracks.groups.any { it.type in SUPPORTED_TRACK_TYPES }

        fun createForPlayer(player: Player?, onDismissListener: DialogInterface.OnDismissListener): TrackSelectionDialog {
            val dialog = TrackSelectionDialog()
            dialog.player = player
            dialog.onDismissListener = onDismissListener
            // The player must not be null here, despite the nullable parameter. The parameters are
            // read once, so the tabs start from the selection in force when the dialog is built.
            val parameters = player!!.trackSelectionParameters
            for (trackType in SUPPORTED_TRACK_TYPES) {
                val groups = player.currentTracks.groups.filter { it.type == trackType }
                // A type with no groups gets no tab. A stream with video and audio but no
                // subtitles gives two tabs, video then audio, in SUPPORTED_TRACK_TYPES order.
                if (groups.isEmpty()) continue
                val fragment = TrackSelectionViewFragment()
                fragment.trackGroups = groups
                fragment.isDisabled = parameters.disabledTrackTypes.contains(trackType)
                // Only the overrides whose group belongs to this type are kept, so each tab sees
                // just its own; with false as the last argument, at most one is kept.
                fragment.overrides = TrackSelectionView.filterOverrides(parameters.overrides, groups, false)
                dialog.tabTrackTypes.add(trackType)
                dialog.tabFragments.add(fragment)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AppCompatDialog(requireActivity(), R.style.TrackSelectionDialogThemeOverlay)

    /**
     * super dismisses the fragment first. The caller's listener is then told, whether the dialog
     * closed through OK, cancel or back.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.track_selection_dialog, container, false)
        val tabLayout: TabLayout = view.findViewById(R.id.track_selection_dialog_tab_layout)
        val viewPager: ViewPager = view.findViewById(R.id.track_selection_dialog_view_pager)
        // The pager returns the fragments built in createForPlayer instead of creating new ones,
        // so edits made on one tab persist while the user switches tabs. Only the visible tab is
        // resumed.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = tabFragments[position]

            override fun getCount(): Int = tabFragments.size

            override fun getPageTitle(position: Int): CharSequence = getString(
                when (tabTrackTypes[position]) {
                    C.TRACK_TYPE_VIDEO -> R.string.exo_track_selection_title_video
                    C.TRACK_TYPE_AUDIO -> R.string.exo_track_selection_title_audio
                    else -> R.string.exo_track_selection_title_text
                }
            )
        }
        tabLayout.setupWithViewPager(viewPager)

        view.findViewById<Button>(R.id.track_selection_dialog_cancel_button).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.track_selection_dialog_ok_button).setOnClickListener {
            // The builder starts from the player's parameters at the moment OK is pressed, so
            // settings for other track types stay as they are.
            val builder = player!!.trackSelectionParameters.buildUpon()
            tabTrackTypes.forEachIndexed { index, trackType ->
                builder.setTrackTypeDisabled(trackType, tabFragments[index].isDisabled).clearOverridesOfType(trackType)
                tabFragments[index].overrides.values.forEach { builder.addOverride(it) }
            }
            player!!.trackSelectionParameters = builder.build()
            dismiss()
        }
        return view
    }

    /** One tab: ExoPlayer's TrackSelectionView over the groups of one kind of track. */
    class TrackSelectionViewFragment : Fragment(), TrackSelectionView.TrackSelectionListener {
        /**
         * createForPlayer fills these before the fragment is shown. onCreateView hands them to
         * TrackSelectionView.init, and onTrackSelectionChanged overwrites isDisabled and overrides
         * on each change the user makes.
         */
        var trackGroups: List<Tracks.Group> = emptyList()
        var isDisabled = false
        var overrides: Map<TrackGroup, TrackSelectionOverride> = emptyMap()

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val rootView = inflater.inflate(R.layout.exo_track_selection_dialog, container, false)
            val trackSelectionView: TrackSelectionView = rootView.findViewById(R.id.exo_track_selection_view)
            // This adds the "None" row; choosing it sets isDisabled.
            trackSelectionView.setShowDisableOption(true)
            // A null comparator leaves the tracks in the view's default order, and this fragment
            // receives the change callbacks.
            trackSelectionView.init(trackGroups, isDisabled, overrides, null, this)
            return rootView
        }

        override fun onTrackSelectionChanged(isDisabled: Boolean, overrides: Map<TrackGroup, TrackSelectionOverride>) {
            this.isDisabled = isDisabled
            this.overrides = overrides
        }
    }
}
