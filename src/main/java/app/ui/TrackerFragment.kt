package app.ui

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.ViewModelHelper
import app.ui.binding.DialogTagBinding
import app.ui.binding.PickerPanelBinding
import app.ui.binding.TextPairBinding
import com.evrorio.loc.LocService
import com.evrorio.loc.R
import com.evrorio.loc.db.LocDb
import com.evrorio.loc.ui.NumberPickerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

class TrackerFragment : Fragment() {
    private var _binding: PickerPanelBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    val binding get() = _binding!!

    lateinit var prefs: SharedPreferences

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.evrorio.loc.stop") {
                setTrackingUi(false)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tracker, container, false)
        // every view of the layout is required
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val header = view.findViewById<TextView>(R.id.header) ?: missingView(R.id.header)
        val headerBinding = TextPairBinding(header, header)
        val spacer = view.findViewById<Space>(R.id.spacer) ?: missingView(R.id.spacer)
        val actionButton = view.findViewById<MaterialButton>(R.id.tracker_button)
            ?: missingView(R.id.tracker_button)
        val disclaimer = view.findViewById<TextView>(R.id.tracker_disclaimer)
            ?: missingView(R.id.tracker_disclaimer)
        val picker = view.findViewById<NumberPickerView>(R.id.tracker_interval)
            ?: missingView(R.id.tracker_interval)
        val shareContainer = view.findViewById<LinearLayout>(R.id.tracker_share)
            ?: missingView(R.id.tracker_share)
        val showHistoryButton = view.findViewById<Button>(R.id.tracker_show_history)
            ?: missingView(R.id.tracker_show_history)
        _binding = PickerPanelBinding(
            view as LinearLayout, headerBinding, spacer, actionButton, disclaimer, picker, shareContainer, showHistoryButton
        )
        headerBinding.startText.setText(R.string.app_name)

        binding.showHistoryButton.setOnClickListener(TrackerClickListener(0, this))

        binding.label.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.disclaimer_details)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton(R.string.got_it, DisclaimerDialogListener(0, this))
                .setNegativeButton(R.string.uninstall, DisclaimerDialogListener(1, this))
                .show()
        }

        binding.actionButton.setOnClickListener(TrackerClickListener(1, this))

        binding.container.setOnClickListener { lifecycleScope.launch { share() } }

        prefs = requireContext().getSharedPreferences("r", Context.MODE_PRIVATE)
        // The default interval is 7 when none has been saved.
        binding.picker.value = prefs.getInt("track_interval", 7)

        val historyModel =
            ViewModelHelper.get(parentFragment!!, HistoryViewModel::class.java)
        historyModel.tagCount.observe(viewLifecycleOwner, Observer<Int?> {
            // A null count is treated as zero, so it!! below only runs when the count is positive.
            if ((it ?: 0) > 0) {
                binding.showHistoryButton.visibility = View.VISIBLE
                binding.showHistoryButton.text = getString(
                    R.string.show_history_n_entries,
                    resources.getQuantityString(R.plurals.n_entries, it!!, it)
                )
                // The count is only written while the stored value is below 20. For example, if 5
                // is stored and the count is 25, then 25 is stored and never updated again.
                if (prefs.getInt("entry_count", 0) < 20) {
                    prefs.edit().putInt("entry_count", it).apply()
                }

                historyModel.startLookup()
            } else {
                binding.showHistoryButton.visibility = View.INVISIBLE
            }
        })

        // Debounces layout changes: the first change sets the spacer's tag, and any further
        // changes are ignored until ClearTagRunnable clears it 300 ms later. The check posted at
        // 100 ms uses the sTop and sBottom of that first change.
        spacer.addOnLayoutChangeListener { sv, _, sTop, _, sBottom, _, _, _, _ ->
            if (sv.tag == null) {
                sv.tag = true //blocker
                sv.postDelayed({
                    // The view may have been destroyed during the 100 ms delay, so the field is
                    // read again instead of using the non-null getter.
                    val binding = _binding
                    if (binding != null)
                        binding.header.rootView.visibility =
                            if (sTop != 0 && sTop == sBottom)
                                View.GONE
                            else
                                View.VISIBLE
                }, 100)
                sv.postDelayed(ClearTagRunnable(sv), 300)
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.evrorio.loc.stop")
        // The receiver outlives the view: it is registered here and unregistered only in
        // onDestroy.
        requireContext().registerReceiver(stopReceiver, intentFilter)
        // This needs a LayoutTransition on the root, otherwise layoutTransition is null and this
        // throws. Parents are not animated when children appear or disappear.
        binding.root.layoutTransition.setAnimateParentHierarchy(false)

        return binding.root
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is ignored here.
            context?.unregisterReceiver(stopReceiver)
        } catch (e: IllegalArgumentException) {
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // After this, callbacks must read _binding rather than binding, or they crash.
        _binding = null
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Request code 12 matches the permission request in startTracking. A grant resumes
        // tracking with the stored "tag", which must be present or the !! throws.
        if (requestCode == 12 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startTracking(prefs.getString("tag", null)!!)
        else
            activity?.let {
                // A missing coordinator view, or a snackbar layout whose first child is not
                // SnackbarContentLayout, makes the snackbar silently not appear.
                try {
                    Snackbar
                        .make(it.findViewById(R.id.coordinator_for_snackbar), R.string.no_location_perm,
                            Snackbar.LENGTH_SHORT)
                        .apply {
                            view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple))
                            ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView
                                .setTextColor(Color.WHITE)
                        }
                        .show()
                } catch (e: Exception) {}
            }
    }

    fun setTrackingUi(tracking: Boolean) {
        // A stop broadcast can arrive after onDestroyView, when there is no view to update.
        val binding = this._binding ?: return

        if (tracking) {
            binding.actionButton.setText(R.string.stop_tracking)
            // The button's tag is the tracking state that TrackerClickListener and startTracking
            // read back.
            binding.actionButton.tag = true
            binding.actionButton.setIconResource(R.drawable.ic_stop)
            binding.picker.visibility = View.GONE
            binding.container.visibility = View.VISIBLE
        } else {
            binding.actionButton.setText(R.string.start_tracking)
            binding.actionButton.tag = false
            binding.actionButton.setIconResource(R.drawable.ic_location)
            binding.picker.visibility = View.VISIBLE
            binding.container.visibility = View.GONE
        }
    }

    /**
     * which = 0 marks the disclaimer as read, and which = 1 opens the system uninstall prompt for
     * this package.
     */
    private class DisclaimerDialogListener(internal val which: Int,
                                           internal val fragment: TrackerFragment)
        : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, button: Int) {
            when (which) {
                0 -> {
                    // Only the first acknowledgement writes the flag.
                    if (!fragment.prefs.getBoolean("disclaimer_read", false))
                        fragment.prefs.edit().putBoolean("disclaimer_read", true).apply()
                }
                1 -> {
                    val appPackage = Uri.fromParts("package", "com.evrorio.loc", null)
                    val intent = Intent(Intent.ACTION_DELETE, appPackage)
                    fragment.startActivity(intent)
                }
            }
        }
    }

    suspend fun share() {
        val message = withContext(Dispatchers.IO) {
            // No stored tag, or no entry for it, yields null, and the user is shown the no_signal
            // snackbar instead of a share sheet.
            val tag = prefs.getString("tag", null) ?: return@withContext null
            val loc = LocDb.companion.getDatabase(requireContext()).locDao().getLatestByTag(tag)
                ?: return@withContext null

            // a located cell is shared as coordinates, otherwise as its cell identity
            if (loc.lookupdone == -2)
                getString(R.string.share_found_text,
                    "https://maps.google.com/maps?q=${loc.lati},${loc.longi}")
            else {
                // The pipe-joined cell identity is prefixed with its String.hashCode(). It is then
                // Base64-encoded URL-safe without '=' padding or line breaks so it fits in a path
                // segment. For example, 10 bytes encode to 14 characters.
                val cellIdentity = "${loc.mcc}|${loc.mnc}|${loc.lac}|${loc.cid}|${loc.type}"
                val hashedIdentity = "${cellIdentity.hashCode()}|$cellIdentity"
                val encodedIdentity = Base64.encodeToString(hashedIdentity.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                getString(R.string.share_not_found_text, "tracker-share.example/$encodedIdentity")
            }
        }

        if (message != null) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                putExtra(Intent.EXTRA_TEXT, message)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_location)))
        } else {
            activity?.let {
                try {
                    Snackbar
                        .make(
                            it.findViewById(R.id.coordinator_for_snackbar), R.string.no_signal,
                            Snackbar.LENGTH_SHORT
                        )
                        .apply {
                            view.setBackgroundColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.colorPrimaryRipple
                                )
                            )
                            ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView
                                .setTextColor(Color.WHITE)
                        }
                        .show()
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * which = 0 switches the parent's bottom navigation to history, and which = 1 starts or stops
     * tracking.
     */
    private class TrackerClickListener(
        private val which: Int,
        private val fragment: TrackerFragment)
        : View.OnClickListener {
        override fun onClick(v: View?) {
            when(which) {
                0 -> {
                    // Requires the parent fragment's view to contain the tabs view, or this
                    // throws.
                    fragment.parentFragment!!.view!!.findViewById<BottomNavigationView>(R.id.tabs)
                        .selectedItemId = R.id.nav_history
                }
                1 -> {
                    val actionButton = fragment.binding.actionButton
                    // While tracking, a click stops tracking without showing the tag dialog.
                    if (actionButton.tag == true)
                        fragment.startTracking(null)
                    else {
                        val dialogBinding = DialogTagBinding.inflate(LayoutInflater.from(fragment.requireContext()))

                        val prefs = fragment.prefs
                        val prevTag = prefs.getString("tag", null)
                        val dateStr = DateFormat.getDateFormat(fragment.requireContext()).format(Date())
                        val tagStr = fragment.getString(R.string.journey_tag, dateStr)
                        dialogBinding.tagName.setText(tagStr)

                        if (prevTag == null)
                            dialogBinding.tagPrev.visibility = View.GONE
                        else if (tagStr == prevTag) { //same day
                            dialogBinding.tagPrev.isChecked = true
                            dialogBinding.tagName.tag = dialogBinding.tagName.text
                        }

                        dialogBinding.tagName.addTextChangedListener(
                            TagTextWatcher(prevTag, dialogBinding))
                        dialogBinding.tagPrev.setOnClickListener(
                            TagCheckListener(dialogBinding, prevTag))

                        MaterialAlertDialogBuilder(fragment.requireContext())
                            .setView(dialogBinding.root)
                            .setPositiveButton(android.R.string.ok,
                                TagSubmitListener(fragment, dialogBinding))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                }
            }
        }
    }

    fun startTracking(newTag: String?) {
        // A detached fragment has no context to start or stop the service with.
        if (context == null)
            return
        val actionButton = binding.actionButton
        // Stopping only sends the broadcast. The UI is switched back by stopReceiver when it
        // receives it.
        if (actionButton.tag == true || newTag == null)
            requireContext().sendBroadcast(Intent("com.evrorio.loc.stop"))
        else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    12
                )
                // Tracking resumes from onRequestPermissionsResult once the user answers.
                return
            }

            // A missing location-mode setting is treated as location being off.
            val locMode = try {
                Settings.Secure.getInt(requireContext().contentResolver, Settings.Secure.LOCATION_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                Settings.Secure.LOCATION_MODE_OFF
            }
            if (locMode == Settings.Secure.LOCATION_MODE_OFF) {
                activity?.let {
                    try {
                        Snackbar
                            .make(
                                it.findViewById(R.id.coordinator_for_snackbar), R.string.location_off,
                                Snackbar.LENGTH_SHORT
                            )
                            .apply {
                                view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple))
                                ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView
                                    .setTextColor(Color.WHITE)
                            }
                            .show()
                    } catch (e: Exception) {}
                }
                return
            }

            val airPlaneMode = Settings.System.getInt(requireContext().contentResolver,
                Settings.Global.AIRPLANE_MODE_ON, 0)
            // A non-zero value means airplane mode is on. When the setting is absent, 0 is used.
            if (airPlaneMode != 0) {
                activity?.let {
                    try {
                        Snackbar
                            .make(it.findViewById(R.id.coordinator_for_snackbar), R.string.airplane_on,
                                Snackbar.LENGTH_SHORT)
                            .apply {
                                view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryRipple))
                                ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView
                                    .setTextColor(Color.WHITE)
                            }
                            .show()
                    } catch (e: Exception) {}
                }
                return
            }

            val locServiceIntent = Intent(requireContext(), LocService::class.java)
            locServiceIntent.putExtra("tag", newTag)
            locServiceIntent.putExtra("track_interval", binding.picker.value)
            // From Android O on, a service started while the app may be in the background must be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                requireContext().startForegroundService(locServiceIntent)
            else
                requireContext().startService(locServiceIntent)
            setTrackingUi(true)
            // Each start shows the disclaimer until the user has pressed "got it" once.
            if (!prefs.getBoolean("disclaimer_read", false))
                binding.label.callOnClick()
        }
    }

    /**
     * Clears the spacer's tag so the next layout change is handled again.
     */
    private class ClearTagRunnable(internal val v: View) : Runnable {
        override fun run() {
            v.tag = null //unblocker
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lifecycleScope.launch {
            val activityManager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The fragment can be recreated while the service keeps running, so the UI state is
            // taken from the running services rather than from the button.
            val serviceRunning = activityManager.getRunningServices(Integer.MAX_VALUE).any {
                LocService::class.java.name == it.service.className
            }
            setTrackingUi(serviceRunning)
        }
    }
}
