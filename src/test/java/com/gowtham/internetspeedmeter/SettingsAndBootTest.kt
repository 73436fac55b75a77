/*
 * Checks the settings screen and the boot path against the default SharedPreferences. The screen
 * must list its preferences in a fixed order and write a toggle straight to storage. A boot
 * broadcast must start ForegroundService unless startOnBoot is stored as false.
 */
package com.gowtham.internetspeedmeter

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndBootTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun settingsShowEachPreferenceAndStoreAChange() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager
            .findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val screen = fragment.preferenceScreen

        assertEquals(
            listOf("notificationSetting", "notificationStyle", "speedToShow", "showDataUsage",
                "settingButton", "hideOnLockSetting", "startOnBoot"),
            (0 until screen.preferenceCount).map { screen.getPreference(it).key })
        // Nothing is stored yet, so "Upload" is the entry the list shows by default.
        assertEquals("Upload", fragment.findPreference<ListPreference>("speedToShow")!!.entry)

        fragment.findPreference<SwitchPreferenceCompat>("startOnBoot")!!.performClick()

        // This read defaults to true, so the assertion passes only if the click stored false,
        // which also shows the switch began on.
        assertFalse(preferences.getBoolean("startOnBoot", true))
    }

    @Test
    fun bootStartsTheService() {
        // With no stored value, booting starts the service.
        assertEquals(ComponentName(app, ForegroundService::class.java), boot()?.component)
    }

    @Test
    fun bootLeavesTheServiceWhenStartOnBootIsOff() {
        // commit writes synchronously, so the value is in place before the broadcast is sent.
        preferences.edit().putBoolean("startOnBoot", false).commit()

        assertNull(boot())
    }

    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to its receiver; the result is null when
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }
}
