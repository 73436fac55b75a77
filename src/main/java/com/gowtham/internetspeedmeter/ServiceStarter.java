/*
 * Starts ForegroundService whenever a broadcast arrives, unless the "startOnBoot" preference is
 * off; an unset key counts as on.
 */
package com.gowtham.internetspeedmeter;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startOnBoot", true)) {
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            serviceIntent.putExtra("inputExtra", "message");
            // ContextCompat picks the foreground start call where the platform requires one and a
            // plain start otherwise.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
