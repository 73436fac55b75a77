/*
 * Drives one ForegroundService through the main looper with faked connectivity and byte counters,
 * then reads back the notification it posts. start sets the network and counters and runs the
 * first update, and second adds bytes, advances one second and fetches the notification, so start
 * must come first. Preferences change between seconds to check that each update reads them afresh.
 */
package com.gowtham.internetspeedmeter

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTrafficStats
import speedmeter.service.helper.TrafficData
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SpeedNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    private val service = Robolectric.buildService(ForegroundService::class.java).create().get()
    /**
     * The counters start well above zero, so any figure not measured from the baseline would stand
     * out.
     */
    private var rx = 5_000_000
    private var tx = 1_000_000
    private var mobileRx = 1_000_000

    private fun connect(type: Int?) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })

    private fun count() {
        ShadowTrafficStats.setTotalRxBytes(rx)
        ShadowTrafficStats.setTotalTxBytes(tx)
        ShadowTrafficStats.setMobileRxBytes(mobileRx)
        ShadowTrafficStats.setMobileTxBytes(0)
    }

    /** Starts the service the way the app does; its first run takes the counters as the baseline. */
    private fun start(type: Int? = ConnectivityManager.TYPE_WIFI) {
        connect(type)
        count()
        service.onStartCommand(null, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** One second passes, with these bytes received and sent; returns notification 2223. */
    private fun second(down: Int, up: Int): Notification? {
        rx += down
        tx += up
        count()
        // The expected speeds equal exactly the bytes added in this call, so each call must cover
        // one update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2223)
    }

    private fun Notification.view(id: Int) = contentView.apply(app, FrameLayout(app)).findViewById<TextView>(id)

    private fun Notification.iconName() = app.resources.getResourceEntryName(smallIcon.resId)

    @Test
    fun notificationShowsSpeedDataAndIconAfterASecondOnWifi() {
        preferences.edit().putString("speedToShow", "1").commit()
        start()

        val notification = second(250_000, 30_000)!!

        // Speeds step by 1000, so 250_000 B/s shows as 250 KB/s. Data steps by 1024, so 280_000
        // bytes down and up give 273.4, shown as 273 KB; the icon with "1" follows that 280_000
        // sum.
        assertEquals("Down: 250 KB/s   Up: 30 KB/s", notification.view(R.id.txt_down).text.toString())
        assertEquals("Data: 273 KB", notification.view(R.id.txt_data).text.toString())
        assertEquals("wkb280", notification.iconName())
    }

    @Test
    fun standardStyleAndShowDataUsageOff() {
        preferences.edit().putString("notificationStyle", "2").commit()
        start()

        var notification = second(2048, 1000)!!
        // 2048 + 1000 = 3048 bytes is 2.98 KiB, shown as 2 KB, so the figure is cut, not rounded.
        assertEquals("Data: 2 KB", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Down: 2 KB/s   Up: 1 KB/s", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        preferences.edit().putBoolean("showDataUsage", false).commit()
        notification = second(0, 0)!!
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE))

        preferences.edit().putString("notificationStyle", "1").commit()
        notification = second(0, 0)!!
        assertEquals(View.GONE, notification.view(R.id.txt_data).visibility)
    }

    @Test
    fun aSecondStartKeepsOneUpdateEachSecond() {
        start()
        // A repeated start must not change the timing: one second still reports exactly the bytes
        // added.
        start()

        assertEquals("Down: 250 KB/s   Up: 30 KB/s", second(250_000, 30_000)!!.view(R.id.txt_down).text.toString())
    }

    @Test
    fun notificationSettingOffRemovesTheNotification() {
        start()
        second(1000, 1000)!!

        preferences.edit().putBoolean("notificationSetting", false).commit()

        // With notificationSetting off, the next update leaves no notification 2223.
        assertNull(second(1000, 1000))
    }

    @Test
    fun dataCountsFromTheActiveNetworksBaselineAndFromANewDay() {
        start(ConnectivityManager.TYPE_MOBILE)
        mobileRx += 100 * 1024
        // The mobile and total received counters both rise by 100 KiB, and the mobile baseline
        // taken at start turns this into 100 KB.
        assertEquals("Data: 100 KB", second(100 * 1024, 0)!!.view(R.id.txt_data).text.toString())

        // A start date from a day ago counts as a new day, so the baseline resets and nothing has
        // been counted yet.
        TrafficData.startDate = Date(System.currentTimeMillis() - 86_400_000)
        assertEquals("Data: 0 MB", second(0, 0)!!.view(R.id.txt_data).text.toString())
    }

    @Test
    fun withoutAConnectionTheLastStoredDataIsShown() {
        start()
        second(5 * 1024, 0)

        connect(null)

        // Without a connection, the data text from the last connected second stays, so the 9 KiB
        // received later is not added.
        assertEquals("Data: 5 KB", second(9 * 1024, 0)!!.view(R.id.txt_data).text.toString())
    }

    @Test
    fun speedToShowPicksDownloadOrUploadForTheIcon() {
        preferences.edit().putString("speedToShow", "2").commit()
        start()
        // Values "2" and "3" switch the icon to the download or the upload speed alone, and the
        // change takes effect without a restart.
        assertEquals("wkb250", second(250_000, 30_000)!!.iconName())

        preferences.edit().putString("speedToShow", "3").commit()
        assertEquals("wkb30", second(250_000, 30_000)!!.iconName())
    }

    @Test
    fun formatSpeedSteps() {
        // Speed units step by 1000 and drop the fraction: 1_500 gives 1 KB/s and 2_500_000 gives 2
        // MB/s.
        assertEquals(
            listOf("999 B/s", "1 KB/s", "2 MB/s", "3 GB/s"),
            listOf(999.0, 1_500.0, 2_500_000.0, 3_000_000_000.0).map { ForegroundService.formatSpeed(service, it) })
    }

    @Test
    fun formatTrafficSteps() {
        val mib = 1_048_576.0
        // Each input is one MiB above the amount shown, so the second argument acts as the
        // baseline. 500 bytes give "0 MB", 2048 give "2 KB", 1010 MiB stays in MB, and 3072 MiB
        // gives "3 GiB".
        assertEquals(
            listOf("0 MB", "2 KB", "5 MB", "1010 MB", "3 GiB"),
            listOf(500.0 + mib, 2048.0 + mib, 6 * mib, 1011 * mib, 3073 * mib).map { service.formatTraffic(it, mib) })
    }

    @Test
    fun speedIconNamesAndTheirDrawables() {
        assertEquals(
            listOf("wkb0", "wkb250", "mb3_4", "mb53", "mb54", "mb87"),
            listOf(500.0, 250_000.0, 3_450_000.0, 53e6, 54e6, 87e6).map { service.getSpeedIconName(it) })
        // Every name from 0 to 100 million B/s in steps of 1000 must resolve to a drawable; the
        // name serves as the failure message.
        for (speed in 0 until 100_000_000 step 1000) {
            val name = service.getSpeedIconName(speed.toDouble())
            assertNotEquals(name, 0, app.resources.getIdentifier(name, "drawable", app.packageName))
        }
    }
}
