package com.gowtham.internetspeedmeter;

import a.g.e.a_2;
import a.n.j;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts ForegroundService when a broadcast arrives, unless the user has turned the option off.
 */
public final class ServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to true, so the service starts when the "startOnBoot" preference was never set.
        if (j.a(context).getBoolean("startOnBoot", true)) {
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            serviceIntent.putExtra("inputExtra", "message");
            a_2.a(context, serviceIntent);
        }
    }
}
