/*
 * Hosts a three-tab pager with a bottom navigation bar and a bottom toolbar, and handles the
 * app-level jobs that start from this screen: a rating prompt, incoming location links, and
 * database backup and restore. Page changes and navigation selections update each other through
 * the shared tabIds array, so a page position and a menu item are matched by index. A link arrives
 * through HistoryViewModel's uriLiveData, is checked, parsed into a LocEntry and passed to
 * decodeUri. Backup and restore open a system document picker from the toolbar menu and finish in
 * onActivityResult, where the database is closed and its file is copied on a background coroutine.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.format.DateFormat
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionSet
import androidx.viewpager2.widget.ViewPager2
import app.DbConstants
import app.ViewModelHelper
import app.history.model.LocEntry
import app.ui.binding.MainScreenBinding
import com.evrorio.loc.MainActivity
import com.evrorio.loc.R
import com.evrorio.loc.db.LocDb
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.rate.MarketOpenListener
import app.rate.ReminderSnackbarCallback

class MainFragment : Fragment(), Toolbar.OnMenuItemClickListener {

    /**
     * Order matters here: the index of each id is the pager position of its tab, so position 1 is
     * the track tab.
     */
    private val tabIds = arrayOf(R.id.nav_geotag, R.id.nav_track, R.id.nav_history)
    /**
     * Set only between onCreateView and onDestroyView; the listeners below dereference it with !!,
     * which relies on them firing only while the view exists.
     */
    private var binding: MainScreenBinding? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // When another screen replaces this one, this screen slides toward the end edge and fades
        // out at the same time.
        exitTransition = TransitionSet()
                .addTransition(Slide(Gravity.END))
                .addTransition(Fade())
        allowEnterTransitionOverlap = false
        // Keeps this fragment instance across configuration changes instead of recreating it.
        retainInstance = true
        binding = MainScreenBinding.inflate(inflater, container, false)
        binding!!.run {
            bottomBar.inflateMenu(R.menu.main_menu)
            bottomBar.setOnMenuItemClickListener(this@MainFragment)
            pager.adapter = TabPagerAdapter(this@MainFragment)
            bottomNav.setOnNavigationItemSelectedListener {
                // Maps the tapped item to its page through tabIds; an id that is not in the array
                // gives an index of -1.
                binding!!.pager.currentItem = tabIds.indexOfFirst { id -> it.itemId == id }
                true
            }
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Keeps the bottom navigation in step when the page is changed by swiping.
                    binding!!.bottomNav.selectedItemId = tabIds[position]
                }
            })
            pager.setPageTransformer(HeaderPageTransformer)
            // Opens on the middle tab without animating the scroll.
            pager.setCurrentItem(1, false)
        }
        return binding!!.root
    }

    override fun onDestroyView() {
        // Dropping the binding here lets the view tree be collected while the retained fragment
        // lives on.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs only when the screen is first created, so a recreated screen does not show the
        // rating prompt again.
        if (savedInstanceState == null) {
            activity?.let {
                val sharedPref = it.getSharedPreferences("", Context.MODE_PRIVATE)
                val editor = sharedPref.edit()
                // Once this flag is set, the prompt is skipped for good.
                if (!sharedPref.getBoolean("dontshowagain", false)) {
                    var minEntries = 20
                    var minDays = 5

                    // after "remind me later" the rating prompt comes back sooner
                    if (sharedPref.getBoolean("remindmelater", false)) {
                        minEntries -= 5; minDays -= 2
                    }

                    // The entry counter is read here but is not written anywhere in this fragment.
                    val entryCount = sharedPref.getInt("entry_count", 0)
                    var firstDate = sharedPref.getLong("date_firstlaunch", 0)
                    // On the first run no date is stored yet, so the current time is recorded and
                    // the wait is counted from now.
                    if (firstDate == 0L) {
                        firstDate = System.currentTimeMillis()
                        editor.putLong("date_firstlaunch", firstDate)
                    }

                    // Both thresholds must be met. For example, after remind-me-later with 15
                    // entries, the wait is 3 * 24 * 3600 * 1000 = 259,200,000 ms, so the prompt
                    // can appear three days after the first launch; the product fits in an Int for
                    // these day counts.
                    val snackbar = if (entryCount >= minEntries
                        && System.currentTimeMillis() >= firstDate + minDays * 24 * 3600 * 1000) {
                        // The indefinite length keeps the prompt up until the user acts on it or
                        // dismisses it; the same editor is handed to the action listener and to
                        // the dismiss callback.
                        Snackbar.make(
                            it.findViewById(R.id.coordinator_for_snackbar),
                            R.string.rate_msg,
                            BaseTransientBottomBar.LENGTH_INDEFINITE
                        ).apply { view.setBackgroundColor(ContextCompat.getColor(it, R.color.colorPrimaryRipple)) }
                            .setTextColor(Color.WHITE)
                            .setActionTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
                            .setAction("" + it.getString(R.string.rate_action), MarketOpenListener(it, editor))
                            .addCallback(ReminderSnackbarCallback(editor))
                    } else null
                    snackbar?.show()
                    // Saves the first-launch date written above even when no prompt is shown.
                    editor.apply()
                }
            }
        }

        val viewModel = ViewModelHelper.get(this, HistoryViewModel::class.java)
        // LiveData hands its current value to each new observer, so a link that was set before
        // this view existed is still handled here.
        viewModel.uriLiveData.observe(viewLifecycleOwner, Observer { uri ->
            uri?.let {
                // Expects the path to be a slash followed by URL-safe Base64 text without padding;
                // text that is not valid Base64 yields null, and the link is ignored.
                val parts = it.path?.drop(1)?.let { b64 ->
                    try {
                        Base64.decode(b64, Base64.NO_PADDING or Base64.URL_SAFE)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }?.toString(Charsets.UTF_8)?.split(*charArrayOf(), limit = 2)
                // the first part is the hash code of the second, so the link is checked before use
                val fields = if (parts != null && parts.size == 2 && parts[1].hashCode() == parts[0].toIntOrNull())
                    // parts[0] must parse as an Int equal to parts[1].hashCode(); a mismatch, a
                    // non-number or a missing part makes fields null.
                    parts[1].split(*charArrayOf())
                else null
                // The fields are positional: 0 and 1 are kept as text for mcc and mnc, 2 must
                // parse as an Int and 3 as a Long, and 4 is the type; fewer than five fields or an
                // unparsable lac or cid drops the link.
                val lac = fields?.getOrNull(2)?.toIntOrNull()
                val cid = fields?.getOrNull(3)?.toLongOrNull()
                if (fields != null && fields.size >= 5 && lac != null && cid != null) {
                    activity?.run {
                        try {
                            // The notice is only feedback; an exception while building it is
                            // swallowed so that the lookup still runs.
                            Snackbar.make(
                                findViewById(R.id.coordinator_for_snackbar),
                                R.string.looking_up_location,
                                BaseTransientBottomBar.LENGTH_LONG
                            ).apply { view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple)) }
                                .setTextColor(Color.WHITE)
                                .show()
                        } catch (ignored: Exception) {}
                    }
                    val entry = LocEntry()
                    entry.mcc = fields[0]
                    entry.mnc = fields[1]
                    entry.lac = lac
                    entry.cid = cid
                    entry.type = fields[4]
                    // Launched in the fragment's lifecycle scope, so the lookup is cancelled if
                    // the fragment is destroyed.
                    lifecycleScope.launch {
                        decodeUri(entry)
                    }
                }
                // Clearing the value stops the same link from being handled again when an observer
                // is attached anew, for example after the view is recreated; this happens whether
                // or not the link was valid.
                viewModel.uriLiveData.value = null
            }
        })
    }
    /**
     * Only the backup and restore items do anything; any other item is reported as handled, and a
     * null item as not handled.
     */
    override fun onMenuItemClick(item: MenuItem?) = when (item?.itemId) {
        R.id.menu_backup -> {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // The picker creates a new document for the copy, and the suggested name carries
                // the current date in the device's medium date format.
                type = "application/x-sqlite3"
                putExtra(
                    Intent.EXTRA_TITLE,
                    getString(
                        R.string.backup_file_name,
                        DateFormat.getMediumDateFormat(context).format(System.currentTimeMillis())
                    )
                )
            }
            // The result comes back to onActivityResult under BACKUP_CODE.
            startActivityForResult(intent, BACKUP_CODE)
            true
        }
        R.id.menu_restore -> {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // The restore picker offers any application type; the content is checked for an
                // SQLite header later.
                type = "application/*"
            }
            startActivityForResult(intent, RESTORE_CODE)
            true
        }
        null -> false
        else -> true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // A cancelled picker returns another result code, and nothing happens.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == BACKUP_CODE) {
                // A result without an intent or a document URI is ignored.
                intent ?: return
                val uri = intent.data ?: return
                // The copy runs on a background coroutine so that file I/O stays off the main
                // thread.
                GlobalScope.launch {
                    val context = requireContext()
                    // kept out here so that the finally below closes them on the error paths too
                    var pfd: ParcelFileDescriptor? = null
                    var output: FileOutputStream? = null
                    var input: FileInputStream? = null
                    val success = try {
                        pfd = context.contentResolver.openFileDescriptor(uri, "")
                        if (pfd == null) {
                            false
                        } else {
                            output = FileOutputStream(pfd.fileDescriptor)
                            val db = LocDb.companion.getDatabase(requireContext())
                            // flush the write-ahead log into the database file before copying it
                            val cursor = db.query(SimpleSQLiteQuery("PRAGMA wal_checkpoint"))
                            cursor.moveToNext()
                            cursor.close()
                            // Closing the database stops further writes from changing the file
                            // while it is copied.
                            LocDb.companion.closeDatabase()

                            requireContext().sendBroadcast(Intent(""))
                            val dbFile = requireContext().getDatabasePath("")
                            input = FileInputStream(dbFile)
                            var count: Int
                            val bytes = ByteArray(1024)
                            // Copies in 1024-byte chunks; read returns -1 at the end of the file,
                            // and count holds the size of each chunk, which can be less than 1024.
                            while (input.read(bytes).also { count = it } != -1) {
                                output.write(bytes, 0, count)
                            }
                            input.close()
                            output.flush()
                            output.close()
                            pfd.close()
                            true
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        false
                    } catch (e: IOException) {
                        e.printStackTrace()
                        false
                    } finally {
                        input?.close()
                        output?.close()
                        pfd?.close()
                    }
                    if (!success)
                        // Snackbars are built on the main thread, so the coroutine switches there;
                        // if activity is null, nothing is shown.
                        withContext(Dispatchers.Main) {
                            activity?.run {
                                try {
                                    Snackbar.make(
                                        findViewById(R.id.coordinator_for_snackbar),
                                        R.string.backup_failed,
                                        BaseTransientBottomBar.LENGTH_LONG
                                    )
                                        .apply { view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple)) }
                                        .setTextColor(Color.WHITE)
                                        .show()
                                } catch (ignored: Exception) {}
                            }
                        }
                }
            } else if (requestCode == RESTORE_CODE) {
                intent ?: return
                val uri = intent.data ?: return
                GlobalScope.launch {
                    val context = requireContext()
                    // kept out here so that the finally below closes them on the error paths too
                    var input: InputStream? = null
                    var output: FileOutputStream? = null
                    // null means the chosen file is not an SQLite database
                    val success: Boolean? = try {
                        input = context.contentResolver.openInputStream(uri)
                        if (input == null) {
                            false
                        } else {
                            requireContext().sendBroadcast(Intent(""))
                            // The open database is closed before its file is replaced.
                            LocDb.companion.closeDatabase()
                            val bytes = ByteArray(1024)
                            // Reads only as many bytes as the SQLite header has, then compares
                            // them byte by byte with DbConstants.SQLITE_FILE_HEADER; a shorter
                            // read also counts as a mismatch.
                            var count = input.read(bytes, 0, DbConstants.SQLITE_FILE_HEADER.size)
                            if (count == DbConstants.SQLITE_FILE_HEADER.size
                                && DbConstants.SQLITE_FILE_HEADER.indices.all { index ->
                                    DbConstants.SQLITE_FILE_HEADER[index] == bytes[index]
                                })
                            {
                                val frameworkDb = context.getDatabasePath("")
                                // the copy goes to a file beside the database, which replaces the
                                // database only once the copy is whole
                                val restored = File(frameworkDb.path + ".restore")
                                output = FileOutputStream(restored)
                                // The header bytes that were already read are written first, so
                                // the copy starts at the beginning of the source file.
                                output.write(bytes, 0, count)
                                while (input.read(bytes).also { count = it } != -1) {
                                    output.write(bytes, 0, count)
                                }
                                input.close()
                                output.flush()
                                output.close()
                                // deleteDatabase removes the database file together with its
                                // journal files before the copy takes its place, and the rename's
                                // Boolean becomes the value of success.
                                context.deleteDatabase("")
                                restored.renameTo(frameworkDb)
                            } else {
                                input.close()
                                null
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        false
                    } finally {
                        input?.close()
                        output?.close()
                    }
                    // On success the activity finishes and MainActivity is started anew, so the
                    // app reopens on the restored file.
                    if (success == true)
                        requireActivity().run {
                            finish()
                            val restartIntent = Intent(context, MainActivity::class.java)
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task.
                            restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            requireContext().startActivity(restartIntent)
                        }
                    else
                        withContext(Dispatchers.Main) {
                            activity?.run {
                                try {
                                    Snackbar.make(
                                        findViewById(R.id.coordinator_for_snackbar),
                                        if (success == null) R.string.restore_hey_wtf else R.string.restore_failed,
                                        BaseTransientBottomBar.LENGTH_LONG
                                    )
                                        .apply { view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple)) }
                                        .setTextColor(Color.WHITE)
                                        .show()
                                } catch (ignored: Exception) {}
                            }
                        }
                }
            }
        }
    }

    companion object {
        /**
         * These request codes tell the two picker results apart in onActivityResult.
         */
        const val BACKUP_CODE = 9
        const val RESTORE_CODE = 11
    }

    /**
     * Applied to each page of the pager: position is 0 for the centred page and runs toward -1 or
     * 1 as the page moves a full width to the left or right.
     */
    private object HeaderPageTransformer : ViewPager2.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            val header = page.findViewById<TextView>(R.id.header)
            // Shifts the header by half the page width per unit of position, using integer
            // division for the half width; for a 1080-pixel page at position 0.5, the header moves
            // 270 pixels.
            header.translationX = (page.width / 2 * position)
            page.alpha = when {
                position < -1 -> 0f
                // Fades with distance from the centre but stays at 10 percent or more within one
                // page width: position 0.5 gives alpha 0.5 and 0.95 gives 0.1, while pages beyond
                // that are fully transparent.
                position <= 1 -> max(0.1f, 1 - abs(position))
                else -> 0f
            }
        }
    }
}
