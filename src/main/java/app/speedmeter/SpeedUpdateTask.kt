/*
 * Runs once per tick on the service's handler, measuring bytes moved since the previous tick from
 * TrafficStats totals and turning them into down, up and total speed strings. State between ticks
 * lives in fields of ForegroundService and in TrafficData. Each run calls the service's daily
 * update when the date changes. It then builds a data-usage line from Wi-Fi or mobile counters and
 * stores it in preferences for offline ticks. It builds a custom or standard ongoing notification
 * from the user's settings, shows or removes the foreground notification, and posts itself again.
 */
package app.speedmeter

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.TrafficStats
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.gowtham.internetspeedmeter.ForegroundService
import com.gowtham.internetspeedmeter.MainActivity
import com.gowtham.internetspeedmeter.R
import speedmeter.service.helper.TrafficData
import java.util.Date

class SpeedUpdateTask(@JvmField val service: ForegroundService): Runnable{

    override fun run() {
        var receivedBytes: Double

        // While firstRun is true the baselines are cleared, so the block below takes fresh totals
        // and the first reading is close to zero rather than every byte since boot.
        if (service.firstRun) {
            service.lastRxBytes = 0
            service.lastTxBytes = 0
        }

        // A zero received baseline means there is no earlier reading, so both totals are taken.
        // The else branch does the same when only the sent baseline is zero, so the two baselines
        // always come from the same moment.
        if (service.lastRxBytes == 0L) {
            // take the current totals as the baseline
            service.lastTxBytes = TrafficStats.getTotalTxBytes()
            service.lastRxBytes = TrafficStats.getTotalRxBytes()
        } else if (service.lastTxBytes == 0L) {
            service.lastTxBytes = TrafficStats.getTotalTxBytes()
            service.lastRxBytes = TrafficStats.getTotalRxBytes()
        }

        // The current transmitted and received totals are read here;
        // both become the baselines for the next run.
        service.currentTxBytes = TrafficStats.getTotalTxBytes()
        service.currentRxBytes = TrafficStats.getTotalRxBytes()
        // The difference is the bytes received since the last run; for example, totals of
        // 5,000,000 now and 4,800,000 before give 200,000.
        receivedBytes = service.currentRxBytes!!.toDouble() - service.lastRxBytes!!.toDouble()

        // Dividing by one takes the roughly one second between posts as the interval, so the value
        // stands for bytes per second.
        service.downloadSpeed =
            receivedBytes / 1

        var sentBytes: Double = service.currentTxBytes!!.toDouble() - service.lastTxBytes!!.toDouble()

        service.uploadSpeed =
            sentBytes / 1

        service.lastRxBytes = service.currentRxBytes
        service.lastTxBytes = service.currentTxBytes

        val totalSpeed = service.uploadSpeed!! + service.downloadSpeed!!
        val totalSpeedText: String = ForegroundService.formatSpeed(service, totalSpeed)
        val downSpeedText: String = ForegroundService.formatSpeed(service, service.downloadSpeed!!)
        val upSpeedText: String = ForegroundService.formatSpeed(service, service.uploadSpeed!!)

        val notificationcontentText: String = "Speed: $totalSpeedText"

        val notificationBigcontentText: String = "Down: $downSpeedText   Up: $upSpeedText"
        Log.v("TAG", "Head::: $notificationcontentText Sub $notificationBigcontentText")

        // The channel is created only on the first run. Clearing firstRun also stops the baseline
        // reset above on later runs.
        if (service.firstRun) {
            // Notification Channel setting
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance keeps the ongoing notification quiet; the channel ID comes from
                // the service, so both builders below post to this same channel.
                val notificationChannel = NotificationChannel(
                    service.channelId,
                    "Internet Speed Meter Channel",
                    NotificationManager.IMPORTANCE_LOW
                )
                val notificationManager: NotificationManager =
                    service.getSystemService(NotificationManager::class.java)!!
                notificationManager.createNotificationChannel(notificationChannel)
            }
            service.firstRun = false
        }


        // setting button on status bar
        val intent: Intent = Intent(service, MainActivity::class.java)
        // The intent opens MainActivity and is attached below only when the setting button is on.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(service, 0, intent, 0)
        val today: Date = Date()
        var nowDate: String = service.dateFormat.format(today)
        var checkedDate: String = service.dateFormat.format(TrafficData.startDate)
        // Both dates are formatted with the service's dateFormat and compared as strings; when the
        // stored start date's text sorts before today's, the service's daily update runs and the
        // start date moves to now, so this branch runs once per change of day.
        if (checkedDate.compareTo(nowDate) < 0) {
            // update a new day
            service.updateTrafficStats()
            TrafficData.startDate = today

        }
        // Chooses the speed that picks the icon: setting 1 uses download plus upload, 2 uses
        // download, and any other value uses upload; for example, 25,000 down and 5,000 up give
        // 30,000 under setting 1 and 5,000 under setting 3.
        var checkSpeed: Double? =
            if (service.getSpeedUnit().equals("1")) {
                service.downloadSpeed?.let { downloadSpeed -> service.uploadSpeed?.plus(downloadSpeed) }
            } else {
                if (service.getSpeedUnit().equals("2")) {
                    service.downloadSpeed
                } else {
                    service.uploadSpeed
                }
            }

        val cm: ConnectivityManager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A missing active network counts as not connected.
        val isConnected: Boolean = activeNetwork?.isConnected == true
        var dataUsedText: CharSequence?
        if (isConnected) {
            val activeNetwork : NetworkInfo = (service.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager).activeNetworkInfo!!
            // Only the type of the active network decides whether the Wi-Fi or the mobile counters
            // are shown.
            val isWifi: Boolean = activeNetwork.type == ConnectivityManager.TYPE_WIFI

            // On Wi-Fi the traffic is total minus mobile, counted from the Wi-Fi baseline. For
            // example, 900 MB total and 300 MB mobile over a 500 MB baseline show 100 MB.
            dataUsedText = if (isWifi) {
                (service.getResources().getString(R.string.txt_data)) + ": " + service.formatTraffic(
                    ((TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes())
                            - (TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes())).toDouble(),
                    (TrafficData.wifiTxBytes + TrafficData.wifiRxBytes)
                )
            } else {
                (service.getResources().getString(R.string.txt_data)) + ": " + service.formatTraffic(
                    (TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes()).toDouble(),
                    (TrafficData.mobileTxBytes + TrafficData.mobileRxBytes)
                )
            }
        } else {
            // no connection: show the last stored text
            val trafficMonitor = service.trafficMonitor!!
            // The text from the latest connected run is read back; before any text has been
            // stored, the default text is shown.
            dataUsedText = trafficMonitor.preferences.getString(trafficMonitor.key, "Data: 0 MB")
        }

        val trafficMonitor = service.trafficMonitor!!
        val editor = trafficMonitor.editor
        // Saving on every run, including the offline case, keeps the stored text at its latest
        // value for the next offline run; apply writes in the background.
        editor.putString(trafficMonitor.key, dataUsedText.toString())
        editor.apply()

        // The custom layout is built on every run but attached only when the style setting is 1.
        val customNoti = RemoteViews(service.packageName, R.layout.custom_notification)
        customNoti.setTextViewText(R.id.txt_down, notificationBigcontentText)
        customNoti.setTextViewText(R.id.txt_data, dataUsedText)
        // The icon is looked up by drawable name from checkSpeed; getIdentifier gives 0 when no
        // drawable has that name.
        customNoti.setImageViewResource(
            R.id.image_data,
            service.getResources().getIdentifier(
                service.getSpeedIconName(checkSpeed!!),
                "drawable",
                service.getPackageName()
            )
        )
        customNoti.setViewVisibility(
            R.id.image_setting,
            if (service.isSettingButtonOn()) View.VISIBLE else View.GONE
        )
        customNoti.setViewVisibility(
            R.id.txt_data,
            if (PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
                    .getBoolean("showDataUsage", true)
            ) View.VISIBLE else View.GONE
        )

        // Notification style following the settings
        val notification: Notification
        // A missing style setting defaults to 1, the custom layout.
        var notificationStyle: String = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
            .getString("notificationStyle", "1").toString()
        if (notificationStyle.equals("1")) {
            // Custom notification layout
            val builder = NotificationCompat.Builder(service, service.channelId)
            builder.setContent(customNoti)
            builder.setSmallIcon(
                service.getResources().getIdentifier(
                    service.getSpeedIconName(
                        checkSpeed
                    ),
                    "drawable",
                    service.getPackageName()
                ))

            builder.setShowWhen(
                false)
            // flags: no auto cancel (16), ongoing (2)
            builder.setAutoCancel(false)
            builder.setOngoing(true)
            builder.setContentIntent(
                if (service.isSettingButtonOn()) pendingIntent else null)
            // secret on the lock screen when hidden there, otherwise public
            builder.setVisibility(if (PreferenceManager.getDefaultSharedPreferences(
                    service.getApplicationContext()
                ).getBoolean("hideOnLockSetting", true)
            ) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PUBLIC)

            // Build notification
            notification = builder.build()
        } else {
            // Standard notification
            val builder = NotificationCompat.Builder(service, service.channelId)
            // In the standard style, the data-usage line becomes the title, or there is no title
            // when data usage is hidden.
            val contentTitle: CharSequence? = if (PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
                    .getBoolean("showDataUsage", true)
            ) dataUsedText else null
            // title and text are cut to 5120 characters
            builder.setContentTitle(if (contentTitle != null && contentTitle.length > 5120) contentTitle.subSequence(0, 5120) else contentTitle)
            builder.setContentText(if (notificationBigcontentText.length > 5120) notificationBigcontentText.subSequence(0, 5120) else notificationBigcontentText)
            builder.setSmallIcon(
                service.getResources().getIdentifier(
                    service.getSpeedIconName(
                        checkSpeed
                    ),
                    "drawable",
                    service.getPackageName()
                ))

            builder.setShowWhen(
                false)
            // flags: no auto cancel (16), ongoing (2)
            builder.setAutoCancel(false)
            builder.setOngoing(true)
            builder.setContentIntent(
                if (service.isSettingButtonOn()) pendingIntent else null)
            // secret on the lock screen when hidden there, otherwise public
            builder.setVisibility(if (PreferenceManager.getDefaultSharedPreferences(
                    service.getApplicationContext()
                ).getBoolean("hideOnLockSetting", true)
            ) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PUBLIC)

            // Build notification
            notification = builder.build()
        }
        // start foreground service by passing notification id and notification
        val isShow: Boolean =
            PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext())
                .getBoolean("notificationSetting", true)
        if (isShow) {
            // Calling startForeground again with the same ID 2223 replaces the shown notification
            // rather than adding another.
            service.startForeground(2223, notification)
        } else {
            // With notifications turned off, the foreground state is dropped and the notification
            // removed, but the task keeps rescheduling itself.
            service.stopForeground(true)
        }

        // run again after about 1 sec
        service.handler?.postDelayed(this,1000 - 1L)
    }
}
