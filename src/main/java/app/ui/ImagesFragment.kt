/*
 * Lets the user geotag camera images that have no location, using recorded location rows from the
 * Room database. On view creation it checks or requests storage and media-location permissions,
 * then launches startFindImages. findImages queries MediaStore in a time range, and
 * findNearestLocation picks the closest usable location row for each candidate image. The OK
 * button passes foundImages to tagImages. On Android R and above, tagImages first asks for write
 * consent and stops. It resumes from onActivityResult once writeAccessGranted is set, then runs a
 * TagImageJob per image and shows a summary.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionSet
import app.history.model.LocEntry
import app.ui.binding.ListDialogBinding
import app.ui.binding.TextPairBinding
import com.evrorio.loc.R
import com.evrorio.loc.db.LocDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/*
Finds camera images (in DCIM) without a location and tags them
with the nearest recorded location within the time threshold.
*/
class ImagesFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the many binding!! uses throw if they
     * run while no view exists.
     */
    var binding: ListDialogBinding? = null
    /**
     * Each pair holds a MediaStore image _ID and the location entry chosen for it; tagImages reads
     * this list and clears it after tagging.
     */
    var foundImages = mutableListOf<Pair<Long, LocEntry>>()
    /**
     * Largest allowed gap in milliseconds between an image time and a location time, derived from
     * the "thresh" argument given in minutes.
     */
    private var timeWindowMillis = 0L
    /**
     * Becomes true only after the write request returns RESULT_OK, so the second tagImages call
     * skips the request and tags directly.
     */
    private var writeAccessGranted = false
    /**
     * When above zero, the final status shows the lookup-needed message with this count instead of
     * the tagged-image count.
     */
    @JvmField var lookupNeededCount = 0

    /**
     * Any result other than an approved request 16, including a cancelled consent dialog,
     * re-enables OK so the user can try again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 16: write request started from tagImages
        if (resultCode == Activity.RESULT_OK && requestCode == 16) {
            writeAccessGranted = true
            // Runs on the fragment's scope on the main thread; tagImages itself moves each tagging
            // job to IO and the UI update back to Main.
            lifecycleScope.launch {
                tagImages(foundImages)
            }
        } else
            binding!!.okButton.isEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view slides in from the start edge while fading in.
        enterTransition = TransitionSet().also {
            it.addTransition(Slide(Gravity.START))
            it.addTransition(Fade())
        }

        val view = inflater.inflate(R.layout.fragment_images, container, false)
        // Tracks which view is being looked up, so the exception at the end names the first one
        // that was missing.
        var missingId = R.id.header
        val headerView = view.findViewById<View>(R.id.header)
        if (headerView != null) {
            val headerText = headerView as TextView
            // The same TextView fills both halves of the pair, so header.startText is the header
            // text itself.
            val header = TextPairBinding(headerText, headerText)
            missingId = R.id.images_cancel
            val cancelButton = view.findViewById<Button>(R.id.images_cancel)
            if (cancelButton != null) {
                missingId = R.id.images_grid
                val imagesGrid = view.findViewById<RecyclerView>(R.id.images_grid)
                if (imagesGrid != null) {
                    missingId = R.id.images_ok
                    val okButton = view.findViewById<Button>(R.id.images_ok)
                    if (okButton != null) {
                        // The layout root must be a LinearLayout, otherwise this cast throws.
                        binding = ListDialogBinding(view as LinearLayout, header, cancelButton, imagesGrid, okButton)

                        headerText.setText(R.string.loading_images)

                        binding!!.cancelButton.setOnClickListener {
                            parentFragmentManager.popBackStack()
                        }

                        // With images found, OK is disabled to prevent a second start and tagging
                        // runs off the main thread; with none, OK just closes the screen.
                        binding!!.okButton.setOnClickListener {
                            if (foundImages.isNotEmpty()) {
                                it.isEnabled = false
                                // The view's lifecycle scope cancels tagging if the view is
                                // destroyed.
                                viewLifecycleOwner.lifecycleScope.launch {
                                    withContext(Dispatchers.IO) {
                                        tagImages(foundImages)
                                    }
                                }
                            } else
                                parentFragmentManager.popBackStack()
                        }

                        // For example, thresh 15 gives 15 * 60 = 900 seconds, then 900000 ms; a
                        // missing "thresh" reads as 0, which allows only exact time matches.
                        timeWindowMillis = (arguments!!.getInt("thresh") * 60).toLong() * 1000

                        return binding!!.root
                    }
                }
            }
        }
        // Reached only when one of the four view lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Results for any request code other than 13 fall through to the no-permission state.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // 13: storage permission request started from onViewCreated
        if (requestCode == 13) {
            // Every requested permission must be granted; an empty result, as from an interrupted
            // request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                lifecycleScope.launch {
                    startFindImages()
                }
                return
            }
        }

        // Shows the no-permission text and hides the cancel button and the grid, leaving only OK.
        binding!!.header.startText.setText(R.string.no_read_perm)
        binding!!.cancelButton.visibility = View.GONE
        binding!!.list.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val permissionNeeded = mutableListOf<String>()
        // All three permissions must already be granted to skip the request.
        val havePermissions = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

        if (havePermissions) {
            lifecycleScope.launch {
                startFindImages()
            }
        } else {
            permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // ACCESS_MEDIA_LOCATION exists only from Android Q, so it is requested only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionNeeded.add(Manifest.permission.ACCESS_MEDIA_LOCATION)
            }
            requestPermissions(
                permissionNeeded.toTypedArray(),
                13
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (binding!!.list.layoutManager as GridLayoutManager?)?.spanCount = gridColumnCount()
    }

    /**
     * startTime and endTime are inclusive bounds on the image time column.
     */
    suspend fun findImages(startTime: Long, endTime: Long): MutableList<Pair<Long, LocEntry>> {
        // Returns an empty list when the query gives no cursor; otherwise it holds only images for
        // which a location row was found.
        val imagesList = mutableListOf<Pair<Long, LocEntry>>()

        withContext(Dispatchers.IO) {
            // Before Q the LATITUDE and LONGITUDE columns are also selected so the query can
            // filter on them; from Q the location is read from EXIF instead.
            val projectionList = mutableListOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,

                )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                projectionList.add(MediaStore.Images.Media.DATE_TAKEN)
            else {
                projectionList.add(MediaStore.Images.Media.LATITUDE)
                projectionList.add(MediaStore.Images.Media.LONGITUDE)
            }

            // Before Q, images that already have a location are excluded in SQL through "LATITUDE
            // is null"; from Q the EXIF check further down does this.
            val selection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "${MediaStore.Images.Media.DATE_TAKEN} >= ? and ${MediaStore.Images.Media.DATE_TAKEN} <= ? and ${MediaStore.Images.Media.DATA} like ? "
            } else {
                "${MediaStore.Images.Media.DATE_ADDED} >= ? and ${MediaStore.Images.Media.DATE_ADDED} <= ? and ${MediaStore.Images.Media.DATA} like ? and ${MediaStore.Images.Media.LATITUDE} is null "
            }
            // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so before Q the window and
            // the image times are converted.
            val unit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 1L else 1000L
            // Before Q the bounds are divided by 1000 with truncation; for example startTime 90500
            // ms becomes "90". The LIKE pattern keeps only paths that contain a /DCIM/ folder.
            val selectionArgs = arrayOf(
                "${startTime / unit}",
                "${endTime / unit}",
                "%/DCIM/%"
            )

            // Sorted by _ID descending, so newer entries come first.
            requireContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projectionList.toTypedArray(),
                selection, selectionArgs,
                MediaStore.Images.ImageColumns._ID + " DESC",
            )?.use { cursor ->
                val idColNum = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val timeColNum = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                else
                    cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                Log.w("OLT", "count is :" + cursor.count)
                while (cursor.moveToNext()) {
                    val imgId = cursor.getLong(
                        idColNum
                    )
                    // Multiplying by unit turns DATE_ADDED seconds back into milliseconds, so 90
                    // becomes 90000 and can be compared with location times.
                    val imgTS = cursor.getLong(
                        timeColNum
                    ) * unit
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val nearestLoc = findNearestLocation(imgTS)
                        if (nearestLoc != null) {
                            imagesList.add(Pair(imgId, nearestLoc))
                        }
                    } else {
                        // setRequireOriginal asks for the unredacted file; from Q, EXIF location
                        // is otherwise hidden, and it also needs ACCESS_MEDIA_LOCATION.
                        var photoUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgId
                        )
                        photoUri = MediaStore.setRequireOriginal(photoUri)
                        // When no descriptor is returned, the image is skipped.
                        requireContext().contentResolver.openFileDescriptor(photoUri, "r")
                            ?.use {
                                val exif = ExifInterface(it.fileDescriptor)
                                val latLong = exif.latLong

                                // Only images whose EXIF has no latitude and longitude are matched
                                // to a location.
                                if (latLong == null) {
                                    val imgName =
                                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                                    val nearestLoc = findNearestLocation(imgTS)
                                    if (nearestLoc != null) {
                                        imagesList.add(Pair(imgId, nearestLoc))
                                    }
                                }
                            }
                    }
                }
            }
        }

        return imagesList
    }

    /**
     * Runs a blocking Room query on the caller's thread; findImages calls it inside its IO
     * context.
     */
    private fun findNearestLocation(imgTS: Long): LocEntry? {
        val db = LocDb.companion.getDatabase(requireContext())
        val locDao = db.locDao()
        // Keeps rows within the window on either side of the image time whose lookupdone is
        // neither -1 nor 0, and returns the nearest one. For example, with imgTS 100000 and a
        // window of 900000, times from -800000 to 1000000 qualify.
        val query = RoomSQLiteQuery.acquire(
            "select * from loc where abs(time - ?) <= ? and lookupdone != -1 and lookupdone != 0 order by abs(time - ?) limit 1",
            3
        )
        query.bindLong(1, imgTS)
        query.bindLong(2, timeWindowMillis)
        query.bindLong(3, imgTS)
        db.assertNotSuspendingTransaction()
        var nearestLoc: LocEntry? = null
        val cursor = DBUtil.query(db, query, false, null)
        try {
            val idCol = CursorUtil.getColumnIndexOrThrow(cursor, "_id")
            val timeCol = CursorUtil.getColumnIndexOrThrow(cursor, "time")
            val tagCol = CursorUtil.getColumnIndexOrThrow(cursor, "tag")
            val cidCol = CursorUtil.getColumnIndexOrThrow(cursor, "cid")
            val lacCol = CursorUtil.getColumnIndexOrThrow(cursor, "lac")
            val mccCol = CursorUtil.getColumnIndexOrThrow(cursor, "mcc")
            val mncCol = CursorUtil.getColumnIndexOrThrow(cursor, "mnc")
            val typeCol = CursorUtil.getColumnIndexOrThrow(cursor, "type")
            val latiCol = CursorUtil.getColumnIndexOrThrow(cursor, "lati")
            val longiCol = CursorUtil.getColumnIndexOrThrow(cursor, "longi")
            val radiusCol = CursorUtil.getColumnIndexOrThrow(cursor, "radius")
            val lookupdoneCol = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone")
            // An empty result leaves nearestLoc null, so the image is not added.
            if (cursor.moveToFirst()) {
                nearestLoc = LocEntry(
                    cursor.getInt(idCol),
                    cursor.getLong(timeCol),
                    cursor.getString(tagCol),
                    if (cursor.isNull(cidCol)) null else cursor.getLong(cidCol),
                    if (cursor.isNull(lacCol)) null else cursor.getInt(lacCol),
                    cursor.getString(mccCol),
                    cursor.getString(mncCol),
                    cursor.getString(typeCol),
                    if (cursor.isNull(latiCol)) null else cursor.getDouble(latiCol),
                    if (cursor.isNull(longiCol)) null else cursor.getDouble(longiCol),
                    if (cursor.isNull(radiusCol)) null else cursor.getDouble(radiusCol),
                    cursor.getInt(lookupdoneCol)
                )
            }
        } finally {
            // The cursor is closed and the query released back to Room even if a column lookup
            // throws.
            cursor.close()
            query.release()
        }
        // A positive lookupdone is used as the id of another loc row, and that row replaces the
        // match. Negative values other than -1 keep the matched row.
        if (nearestLoc != null && nearestLoc.lookupdone > 0)
            nearestLoc = locDao.getLocById(nearestLoc.lookupdone)
        return nearestLoc
    }

    /**
     * Integer division of the screen width by the rounded column width; for example 1080 px / 250
     * px gives 4 columns.
     */
    fun gridColumnCount(): Int {
        val res = resources
        val width = res.displayMetrics.widthPixels
        val colWidthPx =
            res.getDimension(R.dimen.images_grid_size)
        return (width / colWidthPx.roundToInt())
    }

    private suspend fun tagImages(imgList: MutableList<Pair<Long, LocEntry>>) {
        if (imgList.isEmpty())
            return

        // The URIs are built in the same order as imgList, so uriList[i] belongs to imgList[i] in
        // the tagging loop.
        val uriList = arrayListOf<Uri>()
        for (img in imgList) {
            val photoUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img.first
            ).let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    MediaStore.setRequireOriginal(it)
                else
                    it
            }
            uriList.add(photoUri)
        }

        // This path returns before the UI update, so OK stays disabled until onActivityResult
        // either re-enables it or calls this method again with the flag set. A null intentSender
        // also returns without tagging.
        if (!writeAccessGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android R and above, ask for write access first; tagging resumes in onActivityResult
            MediaStore.createWriteRequest(requireContext().contentResolver, uriList)
                .intentSender?.let {
                    startIntentSenderForResult(
                        it,
                        16,
                        null, 0, 0, 0, null
                    )

                }
            return
        } else
            for ((i, img) in imgList.withIndex()) {
                val photoUri = uriList[i]

                withContext(Dispatchers.IO) {
                    TagImageJob(this@ImagesFragment, photoUri, img.second).tagImage()
                }
            }

        // Switches to Main because this method can be called from an IO context, as the OK button
        // handler does.
        withContext(Dispatchers.Main) {
            binding!!.cancelButton.visibility = View.GONE
            binding!!.okButton.isEnabled = true
            val statusText = if (lookupNeededCount > 0)
                getString(R.string.geotag_lookup_needed, lookupNeededCount)
            else
                getString(R.string.geotag_n_tagged, imgList.size)
            // Clears the list it was given; when that is foundImages, a later OK press closes the
            // screen instead of tagging again.
            imgList.clear()
            binding!!.header.startText.text = statusText
            binding!!.list.visibility = View.GONE
        }
    }
}
