/*
 * Starts ForegroundService if it is not running, then hands off to SettingsActivity and finishes
 * itself. onCreate scans the running services for ForegroundService's class name and starts it as
 * a foreground service only when it is absent. onPostCreate wires the start and stop buttons and
 * binds to the service; the connection callbacks store the bound service and isBound, which the
 * stop button reads. onDestroy unbinds when the connection was created.
 */
package com.gowtham.internetspeedmeter

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.Toast

class MainActivity : AppCompatActivity() {
    /**
     * Set by serviceConnection on connect and cleared on disconnect, so it stays null until
     * binding completes.
     */
    var service: ForegroundService? = null
    lateinit var serviceConnection: ServiceConnection
    var isBound = false
    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Matching by class name means a second start request is not sent when the service already
        // runs.
        var serviceRunning = false
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (ForegroundService::class.java.name == service.service.className) {
                serviceRunning = true
                break
            }
        }
        if (!serviceRunning) {
            val serviceIntent = Intent(this@MainActivity, ForegroundService::class.java)
            serviceIntent.putExtra("inputExtra", "message")
            ContextCompat.startForegroundService(this, serviceIntent)
        }
        // The activity forwards to SettingsActivity and finishes during onCreate.
        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<Button>(R.id.btn_start_service).setOnClickListener(object :
            ButtonClickListener(this@MainActivity) {
            override fun onClick(view: View?) {
                val serviceIntent = Intent(activity, ForegroundService::class.java)
                serviceIntent.putExtra("inputExtra", "message")
                ContextCompat.startForegroundService(activity, serviceIntent)
                showServiceStartedToast(activity)
            }
        })
        findViewById<Button>(R.id.btn_stop_service).setOnClickListener(object :
            ButtonClickListener(this@MainActivity) {
            override fun onClick(view: View?) {
                // Stops the service only when it is bound, and only on API levels below O.
                if (activity.service != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        activity.service!!.stopSelf()
                    }
                }


            }
        })

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // The binder is cast to ForegroundService.LocalBinder; a binder of any other type
                // would throw ClassCastException here.
                val binder = service as ForegroundService.LocalBinder
                this@MainActivity.isBound = true
                this@MainActivity.service = binder.service
            }
            override fun onServiceDisconnected(name: ComponentName) {
                this@MainActivity.isBound = false
                this@MainActivity.service = null
            }
        }
        //bind the service
        bindService(
            Intent(this, ForegroundService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onDestroy() {
        // serviceConnection is assigned only in onPostCreate, so this check avoids reading an
        // uninitialized lateinit property when that step did not run.
        if (::serviceConnection.isInitialized) unbindService(serviceConnection)
        super.onDestroy()
    }

    /**
     * Base listener that holds the activity for the anonymous subclasses; its own onClick throws,
     * so each subclass must override it.
     */
    private open class ButtonClickListener(protected val activity: MainActivity) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            throw NullPointerException()
        }
    }

    companion object {
        @JvmStatic
        fun showServiceStartedToast(activity: MainActivity) {
            Toast.makeText(activity, "Service Started", Toast.LENGTH_SHORT).show()
        }
    }
}
