/*
 * Shows the location history as a list of expandable tag sections and handles the actions offered
 * from each row's popup menu. When the view model emits tag summaries, the observer set up in
 * onStart reuses or creates one section per tag and passes the list to the adapter, while
 * updateChildren fills a section's child rows from the database. One shared menu listener inflates
 * a tag or entry menu by item type and runs its database work on the IO dispatcher before showing
 * dialogs or screens. KML export spans two calls: the menu stores the tag in pendingExportTag and
 * opens a document picker, then onActivityResult writes the chosen file through WriteKmlFile.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Xml
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.location.DateRangeFormatter
import app.ViewModelHelper
import app.history.model.HistoryChildRow
import app.ui.binding.DialogTagBinding
import app.ui.binding.ListScreenBinding
import app.ui.binding.TextPairBinding
import com.evrorio.loc.R
import com.evrorio.loc.db.LocDb
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.viewbinding.BindableItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileOutputStream
import java.util.Calendar
import java.util.LinkedHashMap

class HistoryFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so every binding!! below assumes the view
     * exists when it runs.
     */
    var binding: ListScreenBinding? = null
    /**
     * Created on the first non-null summaries emission after a view is created; reading it before
     * then throws because it is lateinit.
     */
    lateinit var groupAdapter: GroupAdapter<GroupieViewHolder>
    /**
     * Sections keyed by tag from the last emission; the observer reuses an entry whose tag appears
     * again, so its header item, expanded state and cached children carry over.
     */
    var sections: Map<String, ItemAdapter> = mapOf()

    /**
     * A single listener is shared by every parent and child item; the popup is built at click time
     * from the clicked item's type and the anchor view passed in.
     */
    val menuClickListener: ItemClickListener = object : ItemClickListener {
        @SuppressLint("RestrictedApi")
        override fun onItemClick(item: BindableItem<*>, menuView: View, pos: Int) {
            val menuBuilder = MenuBuilder(context!!)
            val inflater = SupportMenuInflater(context!!)
            // A parent item gets the tag menu and a child item the entry menu; any other item type
            // leaves the menu empty.
            when (item) {
                is HistoryParentItem -> inflater.inflate(R.menu.tag_menu, menuBuilder)
                is HistoryChildItem -> inflater.inflate(R.menu.entry_menu, menuBuilder)
            }
            // The callback captures item, so each action works on the row that was clicked. Every
            // path ends by returning true, marking the selection as handled.
            menuBuilder.setCallback(object : MenuBuilder.Callback {
                override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
                    when (item) {
                        is HistoryParentItem -> {
                            when (menuItem.itemId) {
                                R.id.menu_change_tag -> {
                                    showChangeTagDialog(null, item.data.tag)
                                    return true
                                }

                                // Loads the tag's lookups off the main thread, then either reports
                                // that nothing is resolved or opens the route map.
                                R.id.menu_show_route -> {
                                    lifecycleScope.launch {
                                        val lookups = withContext(Dispatchers.IO) {
                                            LocDb.companion.getDatabase(requireContext()).locDao()
                                                .getLookupsForTag(item.data.tag)
                                        }
                                        if (lookups.isEmpty()) {
                                            MaterialAlertDialogBuilder(requireContext())
                                                .setMessage(getString(R.string.not_resolved))
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show()
                                        } else {
                                            val bundle = Bundle()
                                            // The lookups travel as a parcelable array under this
                                            // key, together with the tag, as the arguments of
                                            // RouteMapFragment.
                                            bundle.putParcelableArray("historyChildArray", lookups.toTypedArray())
                                            bundle.putString("tag", item.data.tag)
                                            val fragment: Fragment = RouteMapFragment()
                                            fragment.arguments = bundle
                                            // The route map replaces the activity content, and
                                            // adding to the back stack lets the back button return
                                            // to this list.
                                            requireActivity().supportFragmentManager.beginTransaction()
                                                .replace(android.R.id.content, fragment)
                                                .addToBackStack(null)
                                                .commit()
                                        }
                                    }
                                }

                                // Calls deleteTag on the IO dispatcher; nothing here refreshes the
                                // list directly.
                                R.id.menu_delete_confirm -> {
                                    lifecycleScope.launch {
                                        withContext(Dispatchers.IO) {
                                            LocDb.companion.getDatabase(requireContext()).locDao()
                                                .deleteTag(item.data.tag)
                                        }
                                    }
                                }

                                // The tag is held in pendingExportTag while the document picker is
                                // open; onActivityResult reads it back when request code 10
                                // returns.
                                R.id.menu_export_kml -> {
                                    pendingExportTag = item.data.tag
                                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                                        addCategory(Intent.CATEGORY_OPENABLE)
                                        // The KML MIME type and the suggested name tag.kml prefill
                                        // the picker's save target.
                                        type = "application/vnd.google-earth.kml+xml"
                                        putExtra(Intent.EXTRA_TITLE, "${item.data.tag}.kml")
                                    }
                                    startActivityForResult(intent, 10)
                                    return true
                                }
                            }
                        }

                        is HistoryChildItem -> {
                            when (menuItem.itemId) {
                                // Reads the entry and its lookup count on the IO dispatcher; a
                                // missing entry ends the coroutine without a dialog.
                                R.id.menu_details -> {
                                    lifecycleScope.launch {
                                        val locEntry = withContext(Dispatchers.IO) {
                                            LocDb.companion.getDatabase(requireContext()).locDao()
                                                .getLocById(item.data.rowId)
                                        } ?: return@launch
                                        // One is added to the lookup count: a count of 2 shows
                                        // Entries: 3, while a count of 0 gives 1 and the line is
                                        // left out.
                                        val cnt = withContext(Dispatchers.IO) {
                                            LocDb.companion.getDatabase(requireContext()).locDao()
                                                .getLookupCount(item.data.rowId)
                                        } + 1
                                        var msg = "MCC: " + locEntry.mcc + "\nMNC: " + locEntry.mnc +
                                                "\nCellId: " + locEntry.cid + "\nLAC: " + locEntry.lac
                                        if (cnt > 1)
                                            msg += "\nEntries: $cnt"
                                        // Coordinates are only shown when lookupdone is -2. In
                                        // that state radius must be non-null, or the !! throws.
                                        if (locEntry.lookupdone == -2) {
                                            // Radius is multiplied by 1000 before the m suffix, so
                                            // a radius of 0.25 reads as 250 metres.
                                            msg += "\n\nLatitude: " + locEntry.lati +
                                                    "\nLongitude: " + locEntry.longi +
                                                    "\nAccuracy: ±" + locEntry.radius!! * 1000 + "m"
                                        }
                                        MaterialAlertDialogBuilder(requireContext())
                                            .setMessage(msg)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show()
                                    }
                                }

                                // Deletes only this row by its rowId, again without refreshing the
                                // list here.
                                R.id.menu_delete_confirm -> {
                                    lifecycleScope.launch {
                                        withContext(Dispatchers.IO) {
                                            LocDb.companion.getDatabase(requireContext()).locDao()
                                                .deleteEntry(item.data.rowId)
                                        }
                                    }
                                }

                                // A one-element id list makes showChangeTagDialog use the
                                // single-entry title and hands this row's id to TagSaveListener.
                                R.id.menu_change_tag -> {
                                    showChangeTagDialog(listOf(item.data.rowId), item.tag)
                                    return true
                                }
                            }
                        }
                    }
                    return true
                }

                override fun onMenuModeChange(menu: MenuBuilder) {}
            })
            // The popup is anchored to the clicked view and shows icons; when tryShow returns
            // false, the failure is raised as an IllegalStateException.
            val helper = MenuPopupHelper(context!!, menuBuilder, menuView, false,
                R.attr.popupMenuStyle, 0);
            helper.setForceShowIcon(true)
            if (!helper.tryShow())
                throw IllegalStateException(
                    "MenuPopupHelper cannot be used without an anchor"
                )
        }
    }

    // ids is null when the whole tag gets renamed
    fun showChangeTagDialog(ids: List<Int>?, tag: String) {
        // Reuses the tag dialog layout with the previous-tag view hidden and the text field
        // prefilled with the current tag.
        val tagBinding = DialogTagBinding.inflate(LayoutInflater.from(context))
        tagBinding.tagPrev.visibility = View.GONE
        tagBinding.tagName.setText(tag)
        // TagSaveListener receives the fragment, the text field, the old tag and the ids, and is
        // run when OK is pressed; cancel only closes the dialog.
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setView(tagBinding.root)
            .setPositiveButton(android.R.string.ok, TagSaveListener(this, tagBinding.tagName, tag, ids))
            .setNegativeButton(android.R.string.cancel, null)
        builder.setTitle(if (ids != null) R.string.change_tag_entry else R.string.change_tag_tag)
        builder.show()
    }

    /**
     * Carries the tag from the export menu action to onActivityResult; while it is null, a picker
     * result starts no export.
     */
    var pendingExportTag: String? = null

    /**
     * Writes one tag's lookups as a KML document: a name and time-range header, three point
     * styles, one placemark per entry and, for two or more entries, a route line.
     */
    private object WriteKmlFile {
        /**
         * Returns false when no file descriptor is opened or when any exception is thrown while
         * writing; an empty entries list also ends in false, because first() throws inside the
         * try.
         */
        fun write(context: Context, uri: Uri, tag: String, entries: List<HistoryChildRow>): Boolean {
            val serializer = Xml.newSerializer()
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)
            val pfd = context.contentResolver.openFileDescriptor(uri, "w")
            if (pfd == null) {
                return false
            }
            // The stream and the descriptor are flushed and closed in finally, on success and
            // failure alike.
            val fileOutputStream = FileOutputStream(pfd.fileDescriptor)
            try {
                val sb = StringBuilder()

                serializer.setOutput(fileOutputStream, "UTF-8")
                serializer.startDocument("UTF-8", true)

                serializer.startTag("", "kml")
                serializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2")
                serializer.startTag("", "Document")

                serializer.startTag("", "name")
                serializer.text(tag)
                serializer.endTag("", "name")

                serializer.startTag("", "description")
                // The range runs from the first entry's time to the last entry's toTime, or to its
                // time when toTime is null.
                val (dateTxt, timeTxt) = DateRangeFormatter.formatRange(
                    context,
                    entries.first().time, entries.last().toTime ?: entries.last().time
                )
                serializer.text("$dateTxt $timeTxt")
                serializer.endTag("", "description")

                // styles
                serializer.startTag("", "Style")
                // The three styles differ only in id and icon; each placemark points to one of
                // them through styleUrl with a leading #.
                serializer.attribute("", "id", "start")
                serializer.startTag("", "Icon")
                serializer.startTag("", "href")
                serializer.text("https://earth.google.com/earth/rpc/cc/icon?color=66bb6a&id=2127&scale=4")
                serializer.endTag("", "href")
                serializer.endTag("", "Icon")
                serializer.startTag("", "hotSpot")
                serializer.attribute("", "x", "64")
                serializer.attribute("", "y", "128")
                serializer.attribute("", "xunits", "pixels")
                serializer.attribute("", "yunits", "insetPixels")
                serializer.endTag("", "hotSpot")
                serializer.endTag("", "Style")

                serializer.startTag("", "Style")
                serializer.attribute("", "id", "mid")
                serializer.startTag("", "Icon")
                serializer.startTag("", "href")
                serializer.text("https://earth.google.com/earth/rpc/cc/icon?color=1976d2&id=2000&scale=4")
                serializer.endTag("", "href")
                serializer.endTag("", "Icon")
                serializer.startTag("", "hotSpot")
                serializer.attribute("", "x", "64")
                serializer.attribute("", "y", "128")
                serializer.attribute("", "xunits", "pixels")
                serializer.attribute("", "yunits", "insetPixels")
                serializer.endTag("", "hotSpot")
                serializer.endTag("", "Style")

                serializer.startTag("", "Style")
                serializer.attribute("", "id", "end")
                serializer.startTag("", "Icon")
                serializer.startTag("", "href")
                serializer.text("https://earth.google.com/earth/rpc/cc/icon?color=d32f2f&id=2127&scale=4")
                serializer.endTag("", "href")
                serializer.endTag("", "Icon")
                serializer.startTag("", "hotSpot")
                serializer.attribute("", "x", "64")
                serializer.attribute("", "y", "128")
                serializer.attribute("", "xunits", "pixels")
                serializer.attribute("", "yunits", "insetPixels")
                serializer.endTag("", "hotSpot")
                serializer.endTag("", "Style")

                // Each entry becomes a point placemark and also adds its coordinates to sb for the
                // route line.
                for (lookup in entries.withIndex()) {
                    serializer.startTag("", "Placemark")
                    // The entry's time serves as both the placemark id and the point id, so two
                    // entries with equal times give equal ids.
                    serializer.attribute("", "id", lookup.value.time.toString())

                    serializer.startTag("", "name")
                    serializer.text(
                        DateUtils.formatDateTime(
                            context,
                            lookup.value.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                        )
                    )
                    serializer.endTag("", "name")

                    serializer.startTag("", "description")
                    serializer.text("Accuracy: ±" + (lookup.value.radius * 1000) + "m")
                    serializer.endTag("", "description")

                    serializer.startTag("", "Point")
                    serializer.attribute("", "id", lookup.value.time.toString())
                    serializer.startTag("", "coordinates")
                    // KML coordinates put longitude before latitude.
                    serializer.text("${lookup.value.longi},${lookup.value.lati}")
                    serializer.endTag("", "coordinates")
                    serializer.endTag("", "Point")

                    // The last index is checked first, so a lone entry is styled end; three
                    // entries get start, mid and end.
                    val styleName = if (lookup.index == entries.size - 1) "end"
                    else if (lookup.index == 0) "start"
                    else "mid"

                    serializer.startTag("", "styleUrl")
                    serializer.text("#$styleName")
                    serializer.endTag("", "styleUrl")

                    serializer.endTag("", "Placemark")

                    // One coordinate pair per line, in the same order as the entries.
                    sb.appendLine("${lookup.value.longi},${lookup.value.lati}")
                }

                // A line needs at least two points, so a single entry produces no route.
                if (entries.size > 1) {
                    serializer.startTag("", "Placemark")
                    serializer.attribute("", "id", "Route")

                    serializer.startTag("", "name")
                    serializer.text("Route")
                    serializer.endTag("", "name")

                    serializer.startTag("", "LineString")
                    serializer.startTag("", "coordinates")
                    serializer.text(sb.toString())
                    serializer.endTag("", "coordinates")
                    serializer.endTag("", "LineString")

                    serializer.endTag("", "Placemark")
                }

                serializer.endTag("", "Document")
                serializer.endTag("", "kml")

                // endDocument closes any tags still open and flushes the serializer before finally
                // closes the stream.
                serializer.endDocument()

                return true
            } catch (e: Exception) {
                // The error is printed and reported as false, so exportKml shows the failure
                // message.
                e.printStackTrace()
                return false
            } finally {
                fileOutputStream.flush()
                fileOutputStream.close()
                pfd.close()
            }
        }
    }

    /**
     * Runs on the IO dispatcher from onActivityResult with the application context, so the
     * database read and the file write both stay off the main thread.
     */
    private fun exportKml(
        context: Context, uri: Uri, tag: String
    ) {
        // Reads the tag's lookups at export time, which may differ from what the list showed when
        // the menu was opened.
        val lookups = LocDb.companion.getDatabase(context).locDao().getLookupsForTag(tag)

        if (!WriteKmlFile.write(context, uri, tag, lookups)) {
            // When no activity is attached, the failure passes silently.
            activity?.let { activity ->
                try {
                    // The snackbar needs a view with id coordinator_for_snackbar in the activity;
                    // any exception while building or showing it is swallowed.
                    val snackbar = Snackbar.make(
                        activity.findViewById<View>(R.id.coordinator_for_snackbar),
                        R.string.export_failed,
                        Snackbar.LENGTH_LONG
                    )
                    // The message view is reached as the first child of the snackbar's layout and
                    // turned white on the ripple-colored background.
                    snackbar.getView()
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                snackbar.context,
                                R.color.colorPrimaryRipple
                            )
                        )
                    ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView.setTextColor(
                        Color.WHITE
                    )

                    snackbar.show()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * super is not called; only a result with request code 10, RESULT_OK and non-null data starts
     * an export.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (resultCode == Activity.RESULT_OK
            && requestCode == 10
            && resultData != null
        ) {
            val uri = resultData.data ?: return
            // The tag is copied into a local before pendingExportTag is cleared below, so the
            // export still has it.
            val tag = pendingExportTag ?: return
            // The application context outlives this fragment, which may be detached before the
            // export ends.
            val context = requireContext().applicationContext
            // Unlike lifecycleScope, GlobalScope does not cancel the export when this fragment is
            // destroyed.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    exportKml(context, uri, tag)
                }
                pendingExportTag = null
            }
        }
        // Cleared on every result, including cancelled ones, so no stale tag stays behind for a
        // later picker result.
        pendingExportTag = null
    }

    /**
     * Set in onCreateView through the parent fragment; the cancel button and the observers in
     * onStart use it.
     */
    lateinit var vm: HistoryViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Child views are looked up one by one, and missingId is advanced before each lookup, so
        // the message names the first absent view, e.g. history_list when only the header was
        // found.
        val root = inflater.inflate(R.layout.fragment_history, container, false)
        // id of the view checked last, reported if it is missing
        var missingId = R.id.header
        val header = root.findViewById<View>(R.id.header)
        if (header != null) {
            val headerText = header as TextView
            // The header TextView fills both views of the text pair; startText is later set
            // through it.
            val headerBinding = TextPairBinding(headerText, headerText)
            missingId = R.id.history_list
            val historyList = root.findViewById<RecyclerView>(R.id.history_list)
            if (historyList != null) {
                missingId = R.id.lookup_cancel
                val lookupCancel = root.findViewById<ImageButton>(R.id.lookup_cancel)
                if (lookupCancel != null) {
                    missingId = R.id.lookup_progress
                    val lookupProgress = root.findViewById<ProgressBar>(R.id.lookup_progress)
                    if (lookupProgress != null) {
                        missingId = R.id.lookup_progress_layout
                        val lookupProgressLayout = root.findViewById<LinearLayout>(R.id.lookup_progress_layout)
                        if (lookupProgressLayout != null) {
                            binding = ListScreenBinding(
                                root as LinearLayout,
                                headerBinding,
                                historyList,
                                lookupCancel,
                                lookupProgress,
                                lookupProgressLayout
                            )

                            headerText.setText(R.string.location_history)
                            // parentFragment!! requires this fragment to sit inside another
                            // fragment; the view model is fetched through ViewModelHelper with
                            // that parent.
                            vm = ViewModelHelper.get(parentFragment!!, HistoryViewModel::class.java)
                            // Cancel stops and forgets the lookup job and hides the progress bar;
                            // the surrounding layout stays under the progress observer's control.
                            binding!!.lookupCancel.setOnClickListener {
                                vm.lookupJob?.cancel()
                                vm.lookupJob = null
                                binding!!.lookupProgress.visibility = View.GONE
                            }

                            // Reset for each new view, so onStart adds observers and builds a
                            // fresh adapter for it.
                            initialized = false
                            // Assumes the inflated root has a LayoutTransition; its change
                            // animations are kept from animating parent views.
                            binding!!.root.layoutTransition.setAnimateParentHierarchy(false)

                            return binding!!.root
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(missingId))
    }

    override fun onStart() {
        super.onStart()

        // Once initialized is true, later starts keep the existing observers and add none.
        if (!initialized) {
            // A stop and start before the first emission comes here again: the observers added
            // then are dropped, so each emission is handled once.
            vm.tagSummaries.removeObservers(viewLifecycleOwner)
            vm.progress.removeObservers(viewLifecycleOwner)
            // A value is already present, so the list is being rebuilt for loaded data and the
            // entry layout animation is dropped.
            if (vm.tagSummaries.value != null) {
                binding!!.historyList.layoutAnimation = null
            }
            vm.tagSummaries.observe(viewLifecycleOwner, Observer { summaries ->
                if (summaries != null) {
                    // Captured before the first-time setup below sets initialized, so
                    // HistoryUpdateListener can tell the first fill from later updates.
                    val wasInitialized = initialized
                    if (summaries.isEmpty()) {
                        binding!!.header.startText.setText(R.string.no_journeys)
                        binding!!.historyList.visibility = View.GONE
                    } else {
                        binding!!.header.startText.setText(R.string.location_history)
                        binding!!.historyList.visibility = View.VISIBLE
                    }

                    if (!initialized) {
                        // Adapter setup runs once per view, on the first non-null emission,
                        // including an empty one.
                        groupAdapter = GroupAdapter<GroupieViewHolder>().apply {
                            spanCount = 2
                            notifyDataSetChanged()
                        }

                        with(binding!!.historyList) {
                            layoutManager = LinearLayoutManager(context)
                            adapter = groupAdapter
                        }

                        // Row clicks go to ExpandClickListener with this fragment; the popup menu
                        // uses menuClickListener instead.
                        groupAdapter.setOnItemClickListener(ExpandClickListener(this))

                        binding!!.historyList.scheduleLayoutAnimation()
                        initialized = true
                    }

                    // Keeps the order of summaries. Tags missing from summaries are dropped along with
                    // their sections.
                    val newSections = LinkedHashMap<String, ItemAdapter>()
                    val expanded = ArrayList<Pair<String, ItemAdapter>>()
                    for (summary in summaries) {
                        if (sections.containsKey(summary.tag)) {
                            val section = sections[summary.tag]!!
                            // The header item's data is replaced and rebound only when it differs
                            // from the new summary, so an unchanged tag causes no redraw.
                            if ((section.header.getItem(0) as HistoryParentItem).data != summary) {
                                (section.header.getItem(0) as HistoryParentItem).data = summary
                                section.notifyItemChanged(0)
                            }
                            // Expanded sections are collected with their tags and handed to
                            // HistoryUpdateListener.
                            if (section.header.isExpanded)
                                expanded.add(Pair(summary.tag, section))
                            newSections[summary.tag] = section
                        } else {
                            // A new tag gets an empty ItemAdapter whose header group wraps the
                            // parent item; the same group is stored on the section so later
                            // emissions can read item 0 and isExpanded.
                            val section = ItemAdapter()
                            val header = ExpandableGroup(HistoryParentItem(summary, section, menuClickListener))
                            section.setHeader(header)
                            section.header = header
                            newSections[summary.tag] = section
                        }
                    }
                    sections = newSections
                    // The diff runs asynchronously with move detection, and HistoryUpdateListener
                    // receives the result.
                    groupAdapter.updateAsync(
                        sections.values.toList(), true,
                        HistoryUpdateListener(this, wasInitialized, expanded)
                    )
                    // startLookup is called after every non-null emission, not only the first.
                    vm.startLookup()
                }
            })
            vm.progress.observe(viewLifecycleOwner, Observer { progress ->
                if (progress != null && progress.first != progress.second) {
                    binding!!.lookupProgressLayout.visibility = View.VISIBLE
                    binding!!.lookupProgress.max = progress.second
                    binding!!.lookupProgress.progress = progress.first
                } else {
                    binding!!.lookupProgressLayout.visibility = View.GONE
                }
            })
        }
    }

    /**
     * Suspends while the rows are read and marked on the IO dispatcher; the item updates after
     * that run on the calling coroutine's dispatcher.
     */
    suspend fun updateChildren(tag: String, section: ItemAdapter) {
        val lookups = withContext(Dispatchers.IO) {
            // Starting at -1 keeps the first row active, since no day equals -1.
            var prevDay = -1
            val cal = Calendar.getInstance()
            // only the first entry of each day stays active
            LocDb.companion.getDatabase(requireContext()).locDao().getChildRowsForTag(tag)
                .map {
                    cal.timeInMillis = it.time
                    // The day (year and day of the year) is compared against the previous row. A
                    // day's later rows are marked inactive only when they directly follow its first.
                    val day = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
                    // Rows are only ever switched to inactive here, and the rest keep the value
                    // the query returned. Example: three rows on one day and then one on the next
                    // give active, inactive, inactive, active.
                    if (day == prevDay)
                        it.active = false
                    prevDay = day
                    it
                }
        }

        // Children are keyed by rowId in query order; cached items are reused and rebound only
        // when their row changed, and rows the query no longer returns drop out of the cache.
        val newChildren = LinkedHashMap<Int, HistoryChildItem>()
        for (row in lookups) {
            if (section.itemCache[row.rowId] != null) {
                val child = section.itemCache[row.rowId]!!
                if (child.data != row) {
                    child.data = row
                    child.notifyChanged()
                }
                newChildren[row.rowId] = child
            } else
                newChildren[row.rowId] = HistoryChildItem(tag, row, menuClickListener)
        }
        section.itemCache = newChildren

        // The section gets the new child list without move detection.
        section.update(section.itemCache.values, false)
    }

    override fun onDestroyView() {
        // Dropping the binding once the view is gone stops the fragment from holding destroyed
        // views.
        binding = null
        super.onDestroyView()
    }

    /**
     * False until the first non-null summaries emission for the current view; onCreateView resets
     * it for each new view.
     */
    var initialized = false
}
