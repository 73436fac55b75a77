/*
 * Drives MainActivity under Robolectric against one ForegroundService instance. A launch should
 * send a start command unless the activity manager already lists the service as running, then open
 * SettingsActivity and finish. The start button should start and bind that same instance.
 */
package com.gowtham.internetspeedmeter

import android.app.ActivityManager
import android.content.ComponentName
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val serviceName = ComponentName(app, ForegroundService::class.java)
    /**
     * setupService builds the service before each test runs, so the binder handed to bind calls
     * and the instance the activity receives are this one object.
     */
    private val service = Robolectric.setupService(ForegroundService::class.java)

    // Robolectric binds with a null name and binder unless told: hand over the service's own, as
    // the phone would.
    @Before
    fun bindToTheService() {
        shadowOf(app).setComponentNameAndServiceForBindService(serviceName, service.onBind(null))
    }

    // Robolectric lists a bound service as started too; only a start command carries the extra.
    private fun startCommands() =
        shadowOf(app).allStartedServices.filter { it.hasExtra("inputExtra") }.map { it.component }

    @Test
    fun launchStartsTheServiceAndOpensSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(listOf(serviceName), startCommands())
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchLeavesARunningServiceAlone() {
        // With the service listed as running, the launch sees it and no start command is expected.
        val running = ActivityManager.RunningServiceInfo().apply { service = serviceName }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(emptyList<ComponentName>(), startCommands())
    }

    @Test
    fun startButtonStartsTheBoundService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling lets the bind made at launch complete; clearing the recorded starts leaves only
        // the button's own command to check.
        ShadowLooper.idleMainLooper()
        shadowOf(app).clearStartedServices()

        activity.findViewById<Button>(R.id.btn_start_service).performClick()

        assertEquals(listOf(serviceName), startCommands())
        assertEquals("Service Started", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isBound)
        // assertSame holds only because bindToTheService registered this instance's binder.
        assertSame(service, activity.service)
    }
}
