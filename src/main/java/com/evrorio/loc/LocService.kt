/*
 * Runs a foreground service that samples the phone's visible cells and hands one chosen cell to
 * PollNetworkInfoCoroutine. onStartCommand reads the tag and interval from the intent or the
 * preferences "r", posts a notification with a stop action, registers a receiver for that stop
 * broadcast and starts the first poll. updateCellLocations checks location permission, builds
 * CellInfoRecord entries from allCellInfo or the legacy GSM location, and sorts them with
 * DescendingCountComparator. It launches the coroutine on the first entry and, unless sendOnce is
 * set, posts a PollRunnable after the interval. stopTracking clears the handler, unregisters the
 * receiver and stops the service.
 */
package com.evrorio.loc

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.CellIdentityNr
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import android.util.Log
import android.widget.Toast
import app.location.DescendingCountComparator
import app.location.PollNetworkInfoCoroutine
import app.location.PollRunnable
import app.location.cell.CellInfoRecord
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * onStartCommand returns START_STICKY, so the system may restart the service with a null intent;
 * the preference fallbacks there cover that case.
 */
class LocService : Service() {
    /**
     * Binding is not offered; the service is driven by start intents and the stop broadcast.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Created on first use, once the service is attached to its context.
     */
    val telephonyManager: TelephonyManager by lazy {
        getSystemService(TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * Bound to the main looper, so posted PollRunnables run on the main thread; both
     * onStartCommand and stopTracking clear everything posted to it.
     */
    private val handler: Handler by lazy(MainHandlerFactory)

    /**
     * Minutes between polls; 7 until onStartCommand reads the intent or preferences.
     */
    private var trackIntervalMinutes = 7

    private object MainHandlerFactory : () -> Handler {
        override fun invoke(): Handler {
            return Handler(Looper.getMainLooper())
        }
    }

    /**
     * Journey label shown in the notification title; the string "null" is used when neither the
     * intent nor the preferences supply one.
     */
    @JvmField
    var tag = "null"

    /**
     * Stopping tracking here removes any PollRunnable still posted, so none runs after the service
     * is gone.
     */
    override fun onDestroy() {
        stopTracking()
        super.onDestroy()
    }

    /**
     * Receives the stop broadcast fired by the notification's stop action; CONNECTIVITY_ACTION is
     * matched but does nothing, and the filter in onStartCommand adds only the stop action.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.evrorio.loc.stop" -> stopTracking()
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                }
            }
        }
    }

    fun stopTracking() {
        // Removes every pending callback and message, including the next scheduled PollRunnable,
        // so no later poll starts from this handler.
        handler.removeCallbacksAndMessages(null)
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // This happens, for example, when onDestroy calls stopTracking again after the stop
        // broadcast already did; the exception is only logged.
        try {
            unregisterReceiver(stopReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w("OLT", e.toString())
        }
        // Passing true removes the notification together with the foreground state before the
        // service stops itself.
        stopForeground(true)
        stopSelf()
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("r", MODE_PRIVATE)
        // The intent's value wins, then the saved preference; after a sticky restart with a null
        // intent both values come from preferences.
        tag = intent?.getStringExtra("tag") ?: prefs.getString("tag", "null")!!
        // The preference value (default 7) is also the getIntExtra default, so a missing extra and
        // a null intent fall back the same way.
        trackIntervalMinutes = intent?.getIntExtra(
            "track_interval",
            prefs.getInt("track_interval", 7)
        ) ?: prefs.getInt("track_interval", 7)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannelId = "com.evrorio.loc"
        // From Android O a notification channel is required; creating a channel whose id already
        // exists is allowed, so repeated starts are fine.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                notificationChannelId, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(notificationChannel)
            Notification.Builder(this, notificationChannelId)
        } else
            Notification.Builder(this)
        // With request code 1 and FLAG_UPDATE_CURRENT, repeated starts reuse the same broadcast
        // PendingIntent.
        val stopPendingIntent = PendingIntent.getBroadcast(
            applicationContext, 1,
            Intent("com.evrorio.loc.stop"), PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopAction = Notification.Action(
            R.drawable.ic_stop, getString(R.string.stop_tracking), stopPendingIntent
        )
        // Tapping the notification body opens MainActivity.
        val actIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder
            .setContentTitle(getString(R.string.tracking_journey, tag))
            .setPriority(Notification.PRIORITY_LOW)
            .setSmallIcon(R.drawable.ic_noti)
            .setContentIntent(pendingIntent)
            .addAction(stopAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setColor(resources.getColor(R.color.colorPrimary))
        }

        // Notification id 1 is used on every start, so a repeated start updates the same
        // foreground notification.
        startForeground(1, notificationBuilder.build())

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.evrorio.loc.stop")
        registerReceiver(stopReceiver, intentFilter)

        // A start while running replaces the earlier poll chain instead of adding a second one.
        handler.removeCallbacksAndMessages(null)
        // Polls at once; because sendOnce is false, updateCellLocations also schedules the next
        // poll.
        updateCellLocations(this, false)
        return START_STICKY
    }

    companion object {
        /**
         * With sendOnce false this continues the periodic chain; with true it launches the
         * coroutine for this sample only and posts no further poll.
         */
        fun updateCellLocations(service: LocService, sendOnce: Boolean = false) {
            // Proceeds below API M, where permissions are granted at install, or on M and later
            // when ACCESS_FINE_LOCATION is granted; otherwise a toast is shown and stopTracking
            // ends the service.
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        service.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            ) {
                Toast.makeText(service, R.string.no_location_perm, Toast.LENGTH_SHORT)
                    .show()
                service.stopTracking()
                return
            }

            // When allCellInfo is null, the legacy branch below builds at most one record.
            val allCells = service.telephonyManager.allCellInfo

            val info = mutableListOf<CellInfoRecord>()
            if (allCells == null) {
                // No cell info list: fall back to the deprecated GSM cell location
                val networkOperator = service.telephonyManager.networkOperator
                val cellLocation = service.telephonyManager.cellLocation
                Log.w("OLT", "cellInfo == null")
                if (!networkOperator.isNullOrBlank() && cellLocation != null) {
                    val rec = CellInfoRecord()
                    try {
                        if (cellLocation is GsmCellLocation) {
                            // networkOperator holds the MCC followed by the MNC; "310026" gives
                            // mcc "310" and mnc "26", since toInt drops leading zeros.
                            rec.mcc = networkOperator.substring(0, 3).toInt().toString()
                            rec.mnc = networkOperator.substring(3).toInt().toString()
                            rec.lac = cellLocation.lac
                            rec.cid = cellLocation.cid.toLong()
                        } else {
                            // Any non-GSM location goes to the catch block below, so no record is
                            // added.
                            throw Exception("Used deprecated method, not GSM")
                        }

                        // Records whose cid or lac is 0xffff or negative are dropped without being
                        // added.
                        if (rec.cid != 0xffff.toLong() && rec.lac != 0xffff && rec.cid >= 0 && rec.lac >= 0) {
                            val connectivityManager =
                                service.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
                            if (connectivityManager != null
                                && connectivityManager.activeNetworkInfo?.isConnected == true
                                && connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
                            ) {
                                // The type is set only on a connected mobile network: HSDPA, HSPA,
                                // HSPAP or UMTS give the WCDMA class name, LTE gives the LTE class
                                // name, and any other subtype leaves the type unchanged.
                                if (listOf(
                                        TelephonyManager.NETWORK_TYPE_HSDPA,
                                        TelephonyManager.NETWORK_TYPE_HSPA,
                                        TelephonyManager.NETWORK_TYPE_HSPAP,
                                        TelephonyManager.NETWORK_TYPE_UMTS
                                    ).indexOf(connectivityManager.activeNetworkInfo?.subtype) >= 0
                                ) {
                                    rec.type = CellInfoWcdma::class.java.simpleName
                                } else if (connectivityManager.activeNetworkInfo?.subtype == TelephonyManager.NETWORK_TYPE_LTE) {
                                    rec.type = CellInfoLte::class.java.simpleName
                                }
                            }
                            info.add(rec)
                        }
                    } catch (ex: Exception) {
                        Log.w("OLT", "Used deprecated method, couldn't get network info")
                        ex.printStackTrace()
                    }
                }
            } else for (cellInfo in allCells) {
                // Null entries in the list are skipped.
                if (cellInfo == null)
                    continue
                val rec = CellInfoRecord()
                if (cellInfo is CellInfoGsm) {
                    val cellIdentity = cellInfo.cellIdentity
                    rec.mcc = cellIdentity.mcc.toString()
                    rec.mnc = cellIdentity.mnc.toString()
                    rec.lac = cellIdentity.lac
                    rec.cid = cellIdentity.cid.toLong()
                    rec.dbm = cellInfo.cellSignalStrength.dbm
                } else if (cellInfo is CellInfoLte) {
                    val cellIdentity = cellInfo.cellIdentity
                    rec.mcc = cellIdentity.mcc.toString()
                    rec.mnc = cellIdentity.mnc.toString()
                    // LTE's tracking area code goes into lac and ci into cid, so every cell type
                    // fills the same record fields.
                    rec.lac = cellIdentity.tac
                    rec.cid = cellIdentity.ci.toLong()
                    rec.dbm = cellInfo.cellSignalStrength.dbm
                } else if (cellInfo is CellInfoWcdma) {
                    val cellIdentity = cellInfo.cellIdentity
                    rec.mcc = cellIdentity.mcc.toString()
                    rec.mnc = cellIdentity.mnc.toString()
                    rec.lac = cellIdentity.lac
                    rec.cid = cellIdentity.cid.toLong()
                    rec.dbm = cellInfo.cellSignalStrength.dbm
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr) {
                    // CellInfoNr exposes its identity as the general CellIdentity type, so the
                    // cast is needed to reach the NR fields.
                    val cellIdentity = cellInfo.cellIdentity as CellIdentityNr
                    // Without an MCC or MNC the record is kept as filled so far
                    val mccString = cellIdentity.mccString
                    if (mccString == null) {
                        info.add(rec)
                        continue
                    }
                    rec.mcc = mccString
                    val mncString = cellIdentity.mncString
                    if (mncString == null) {
                        info.add(rec)
                        continue
                    }
                    rec.mnc = mncString
                    rec.lac = cellIdentity.tac
                    // The NR cell identity is already a Long, unlike the Int IDs of the other
                    // types.
                    rec.cid = cellIdentity.nci
                    rec.dbm = cellInfo.cellSignalStrength.dbm
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoTdscdma) {
                    val cellIdentity = cellInfo.cellIdentity
                    // Without an MCC or MNC the record is kept as filled so far
                    val mccString = cellIdentity.mccString
                    if (mccString == null) {
                        info.add(rec)
                        continue
                    }
                    rec.mcc = mccString
                    val mncString = cellIdentity.mncString
                    if (mncString == null) {
                        info.add(rec)
                        continue
                    }
                    rec.mnc = mncString
                    rec.lac = cellIdentity.lac
                    rec.cid = cellIdentity.cid.toLong()
                    rec.dbm = cellInfo.cellSignalStrength.dbm
                } else {
                    // Any other CellInfo type is logged and left out, including NR and TD-SCDMA
                    // cells below Android Q.
                    Log.w("OLT", "unsupported $cellInfo")
                    continue
                }

                // Int.MAX_VALUE and Long.MAX_VALUE are the platform's value for an unavailable
                // field, and a record holding any of them is dropped. Records added by the NR and
                // TD-SCDMA early exits bypass this check and the type assignment.
                if (rec.mcc.toInt() == Int.MAX_VALUE ||
                    rec.mnc.toInt() == Int.MAX_VALUE ||
                    rec.cid == Long.MAX_VALUE ||
                    rec.lac == Int.MAX_VALUE
                ) {
                    continue
                }

                // Stores the CellInfo subclass's simple name, for example CellInfoLte.
                rec.type = cellInfo.javaClass.simpleName
                info.add(rec)
            }

            // Only the first record after sorting is used. With no usable cell nothing is
            // launched, but the next poll is still scheduled below.
            if (info.isNotEmpty()) {
                if (info.size > 1)
                    info.sortWith(DescendingCountComparator())
                val record = info[0]
                // The coroutine runs in GlobalScope, outside the service's lifecycle, so
                // stopTracking does not cancel one that has already started.
                GlobalScope.launch {
                    PollNetworkInfoCoroutine(service, sendOnce, record).invoke()
                }
            }

            // With the default 7 minutes the delay is 7 * 60 * 1000 = 420000 ms. The runnable goes
            // on the main handler, so stopTracking's removeCallbacksAndMessages cancels it.
            if (!sendOnce)
                service.handler.postDelayed(
                    PollRunnable(service),
                    (service.trackIntervalMinutes * 60 * 1000).toLong()
                )
        }
    }
}
