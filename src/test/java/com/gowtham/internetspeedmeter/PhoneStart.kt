/*
 * Runs the app's launch path and prints what a user would see. It fakes a connected Wi-Fi network
 * with mobile counters at zero and points bind calls at one ForegroundService. MainActivity then
 * asks for the service's start, and that intent is replayed into the service before
 * SettingsActivity is opened from the intent MainActivity launched. After the preferences are
 * printed, the main looper advances one second at a time, fresh byte counts are fed before each
 * step, and the notification's texts and small icon are printed.
 */
package com.gowtham.internetspeedmeter

import android.app.Notification
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTrafficStats
import java.io.File
import java.time.Duration

/**
 * Starts the app, not a test (the README's start command runs it): Robolectric stands in for the
 * phone, and this machine's network byte counters (/proc/net/dev, counted from the start) for the
 * phone's, over a Wi-Fi connection. -Dstart.seconds sets how long the service runs.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read when the class is built, before any service exists, so later readings count only
     * traffic from this run on.
     */
    private val first = counters()

    /** Received and sent bytes of every interface but loopback. */
    private fun counters() = File("/proc/net/dev").readLines().drop(2)
        .map { it.split(':') }.filter { it[0].trim() != "lo" }
        .map { it[1].trim().split(Regex("\\s+")) }
        .fold(LongArray(2)) { sums, fields ->
            sums[0] += fields[0].toLong()
            // Each /proc/net/dev row after the two header lines holds the interface name, a colon,
            // then the receive fields followed by the transmit ones: field 0 is received bytes and
            // field 8 is sent bytes.
            sums[1] += fields[8].toLong()
            sums
        }

    private fun feed() {
        val now = counters()
        ShadowTrafficStats.setTotalRxBytes((now[0] - first[0]).toInt())
        ShadowTrafficStats.setTotalTxBytes((now[1] - first[1]).toInt())
    }

    @Test
    fun start() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED))
        ShadowTrafficStats.setMobileRxBytes(0)
        ShadowTrafficStats.setMobileTxBytes(0)
        // The counters are set before the service is created, so its first run takes them as the
        // baseline.
        feed()

        // The launcher opens MainActivity; the phone starts the service it asks for and binds to it.
        val service = Robolectric.buildService(ForegroundService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ForegroundService::class.java), service.get().binder)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The intent MainActivity asked to start is handed to the service, which is created and
        // then given one start command.
        service.withIntent(shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()

        println("Settings:")
        val screen = (settings.supportFragmentManager.findFragmentById(android.R.id.content)
                as PreferenceFragmentCompat).preferenceScreen
        for (i in 0 until screen.preferenceCount) {
            val preference = screen.getPreference(i)
            // Every preference on the screen is expected to be either two-state or a list; any
            // other kind would fail this cast.
            val value = if (preference is TwoStatePreference) (if (preference.isChecked) "on" else "off")
                else (preference as ListPreference).entry
            println("  ${preference.title} (${preference.key}): $value")
        }

        println("Notification:")
        feed()
        // Idling runs whatever the start posted to the main looper before the timed loop begins.
        shadowOf(Looper.getMainLooper()).idle()
        repeat(System.getProperty("start.seconds", "5").toInt()) { second ->
            Thread.sleep(1000)
            feed()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val notification = shadowOf(service.get()).lastForegroundNotification
            // A notification with a custom content view is inflated to read its two text views;
            // one without falls back to the standard title and text.
            val texts = notification.contentView?.apply(app, FrameLayout(app))
                ?.let { view -> listOf(R.id.txt_down, R.id.txt_data).map { view.findViewById<TextView>(it).text } }
                ?: listOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT))
            println("  ${second + 1} s: ${texts.joinToString(" | ")} | icon "
                    + app.resources.getResourceEntryName(notification.smallIcon.resId))
        }
    }
}
