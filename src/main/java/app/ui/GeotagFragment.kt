/*
 * Builds the photo geotagger screen. The layout's views are bound into a PickerDialogBinding, the
 * number picker is seeded from shared preferences, and a help dialog and a button are wired up. A
 * button click loads tag summaries from the database as LiveData. The first non-null list either
 * shows a snackbar (when empty) or a dialog of journey names, after which the observers are
 * removed. `binding` and `journeys` are the shared state: `binding` lives only between
 * onCreateView and onDestroyView, and `journeys` only while a query is waiting.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.history.model.HistoryParentRow
import app.ui.binding.PickerDialogBinding
import app.ui.binding.TextPairBinding
import com.evrorio.loc.R
import com.evrorio.loc.db.LocDb
import com.evrorio.loc.ui.NumberPickerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

class GeotagFragment : Fragment() {

    /**
     * Read with safe calls by delayed runnables, so a post that runs after the view is destroyed
     * does nothing.
     */
    @JvmField var binding: PickerDialogBinding? = null
    lateinit var pref: SharedPreferences
    /**
     * Holds the LiveData of a click's query only until its first non-null delivery;
     * JourneysObserver resets it to null.
     */
    var journeys: LiveData<List<HistoryParentRow>>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_geotag, container, false)

        // bind the layout's views, failing on the first one that is missing
        var missingId = R.id.choose_journey_button
        val confirmButton = view.findViewById<MaterialButton>(R.id.choose_journey_button)
        if (confirmButton != null) {
            missingId = R.id.geotag_help
            val geotagHelp = view.findViewById<TextView>(R.id.geotag_help)
            if (geotagHelp != null) {
                missingId = R.id.geotag_threshold
                val picker = view.findViewById<NumberPickerView>(R.id.geotag_threshold)
                if (picker != null) {
                    missingId = R.id.header
                    val headerView = view.findViewById<View>(R.id.header)
                    if (headerView != null) {
                        // The same TextView fills both slots of TextPairBinding, and a
                        // non-TextView header fails here with a cast exception.
                        val headerText = headerView as TextView
                        val header = TextPairBinding(headerText, headerText)
                        missingId = R.id.spacer
                        val spacer = view.findViewById<Space>(R.id.spacer)
                        if (spacer != null) {
                            // The inflated root must be a LinearLayout for this cast to succeed.
                            binding =
                                PickerDialogBinding(
                                    view as LinearLayout,
                                    confirmButton,
                                    geotagHelp,
                                    picker,
                                    header,
                                    spacer
                                ).apply {
                                    header.startText.setText(R.string.photo_geotagger)
                                    geotagHelp.setOnClickListener {
                                        MaterialAlertDialogBuilder(requireContext()).apply {
                                            setMessage(Html.fromHtml(getString(R.string.geotag_help)))
                                            setIcon(R.drawable.ic_info)
                                            setPositiveButton(R.string.got_it, null)
                                        }.show()
                                    }
                                    confirmButton.setOnClickListener(ChooseJourneyListener(this@GeotagFragment))
                                    // The view tag acts as a flag: the first layout change sets
                                    // it, so later changes are ignored until ClearTagRunnable
                                    // clears it 300 ms later. The header check uses the top and
                                    // bottom captured from that first change.
                                    spacer.addOnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
                                        if (v.tag == null) {
                                            v.tag = true
                                            // hide the header while the spacer has collapsed
                                            v.postDelayed({
                                                // With top 0 the header shows; with top 40 and
                                                // bottom 40 (zero height) it hides; with top 40 and
                                                // bottom 90 it shows.
                                                binding?.header?.startText?.isVisible = top == 0 || top != bottom
                                            }, 100)
                                            v.postDelayed(ClearTagRunnable(v), 300)
                                        }
                                    }
                                }

                            pref = requireContext().getSharedPreferences("r", Context.MODE_PRIVATE)
                            // Falls back to 5 when no threshold has been stored.
                            binding!!.picker.value = pref.getInt("tag_threshold", 5)
                            // Requires the root to have a LayoutTransition. This stops its change
                            // animations from also animating the parent views.
                            binding!!.root.layoutTransition.setAnimateParentHierarchy(false)

                            return binding!!.root
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        // Dropping the binding keeps the fragment from holding views after its view is destroyed.
        binding = null
        super.onDestroyView()
    }

    private class ClearTagRunnable(private val view: View) : Runnable {
        override fun run() {
            view.tag = null
        }
    }

    /**
     * Each click runs a fresh query and attaches a new JourneysObserver that reports back through
     * this listener's fragment.
     */
    class ChooseJourneyListener(
        @JvmField val fragment: GeotagFragment
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            val locDao = LocDb.companion.getDatabase(fragment.requireContext()).locDao()
            fragment.journeys = locDao.getTagSummaries()
            // Tied to the view lifecycle, so nothing is delivered after the view is destroyed.
            fragment.journeys!!.observe(fragment.viewLifecycleOwner, JourneysObserver(this))
        }

        /**
         * Handles one non-null result, then detaches itself and the fragment's other observers
         * from the current LiveData.
         */
        class JourneysObserver(@JvmField val listener: ChooseJourneyListener) : Observer<List<HistoryParentRow>> {
            @OptIn(ExperimentalStdlibApi::class)
            override fun onChanged(journeys: List<HistoryParentRow>?) {
                // A null list leaves the observer attached until a non-null list arrives.
                journeys ?: return

                if (journeys.isEmpty()) {
                    // Nothing is shown without an activity. Any exception while building the
                    // snackbar, such as a missing coordinator or an unexpected child layout, is
                    // swallowed.
                    listener.fragment.activity?.let {activity ->
                        try {
                            Snackbar.make(
                                activity.findViewById(R.id.coordinator_for_snackbar),
                                R.string.no_journeys,
                                Snackbar.LENGTH_SHORT
                            ).apply {
                                view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple))
                                ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView
                                    .setTextColor(Color.WHITE)
                            }.show()
                        } catch (_: Exception) {
                        }
                    }
                } else {
                    // Each label is the tag followed by fromTime in the device's medium date
                    // format in parentheses. The labels keep the order of journeys, so a picked
                    // item's index lines up with the list handed to SaveThresholdClickListener.
                    val journeyNames = buildList {
                        for (journey in journeys) {
                            add("${journey.tag} (${DateFormat.getMediumDateFormat(listener.fragment.context).format(journey.fromTime)})")
                        }
                    }

                    MaterialAlertDialogBuilder(listener.fragment.requireContext()).run {
                        setTitle(R.string.geotag_choose)
                        setItems(journeyNames.toTypedArray(), SaveThresholdClickListener(this@JourneysObserver, journeys))
                        setNegativeButton(android.R.string.cancel, null)
                        create().show()
                    }
                }

                // Runs for both empty and non-empty results, so a later database change does not
                // show a second snackbar or dialog.
                listener.fragment.journeys?.removeObservers(listener.fragment.viewLifecycleOwner)
                listener.fragment.journeys = null
            }
        }
    }
}
