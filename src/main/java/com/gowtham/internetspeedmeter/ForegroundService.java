/*
 * Samples the device's cumulative traffic counters into the static fields of TrafficData and, on
 * every start command, schedules a SpeedUpdateTask that receives this service on the main looper.
 * Clients binding in the same process reach the running instance through LocalBinder. The
 * remaining methods are helpers: preference lookups, a mapping from bytes per second to a status
 * bar icon name, and formatters for speed in steps of 1000 and for traffic since a baseline in
 * steps of 1024. Only handler and trafficMonitor are assigned here; the other state fields keep
 * their initial values until outside code sets them.
 */
package com.gowtham.internetspeedmeter;

import androidx.preference.PreferenceManager;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.speedmeter.SpeedUpdateTask;
import speedmeter.service.helper.TrafficMonitor;
import speedmeter.service.helper.TrafficData;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ForegroundService extends Service {
    /**
     * Boxed counters and speeds start as null and are not assigned in this class, so unboxing them
     * before another class has set them throws NullPointerException.
     */
    public Long currentRxBytes;
    public Long currentTxBytes;
    public Double uploadSpeed;
    public Double downloadSpeed;
    public final String channelId = "ForegroundService Kotlin";
    /**
     * True until the first update run has cleared the baselines and created the notification
     * channel.
     */
    public boolean firstRun = true;
    /**
     * Formats a date as four-digit year, two-digit month and two-digit day joined by slashes;
     * SimpleDateFormat is not thread-safe, so this shared instance should be used from one thread.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Null at construction like the counters above; no method here assigns them.
     */
    public Long lastTxBytes;
    public Long lastRxBytes;
    /**
     * The handler whose queue holds the current update task; onStartCommand cancels through this
     * reference before replacing it, because a new Handler cannot remove messages posted to
     * another one.
     */
    public Handler handler;
    /**
     * Rebuilt with the application context on each start command; null until the first one.
     */
    public TrafficMonitor trafficMonitor;
    /**
     * One binder per service instance, handed to every client that binds.
     */
    public IBinder binder = new LocalBinder();

    /**
     * Reads "speedToShow" from the default preferences, the same file ServiceStarter reads, and
     * returns "ss" when the key has never been stored.
     */
    public final String getSpeedUnit() {
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("speedToShow", "ss"));
    }

    /**
     * Overwrites the four static TrafficData counters, which the whole process shares.
     * TrafficStats reports totals since device boot, and the Wi-Fi pair is everything that is not
     * mobile: 10,000,000 received bytes in total with 4,000,000 on mobile stores 6,000,000 as
     * wifiRxBytes.
     */
    public final void updateTrafficStats() {
        TrafficData.mobileTxBytes = TrafficStats.getMobileTxBytes();
        TrafficData.mobileRxBytes = TrafficStats.getMobileRxBytes();
        TrafficData.wifiRxBytes = TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
        TrafficData.wifiTxBytes = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
    }

    /**
     * True only when "settingButton" has been stored as true; an unset key reads as false.
     */
    public final boolean isSettingButtonOn() {
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("settingButton", false);
    }

    // Maps a speed in bytes per second to the name of the matching status bar icon.
    public final String getSpeedIconName(double speed) {
        String iconName;
        try {
            // Decimal steps: 1000 bytes make a kilobyte and 1000 kilobytes a megabyte.
            double kiloBytes = speed / 1000;
            // Values under 1000, negative ones included, skip this whole block and end at the
            // fallback "wkb0".
            if (!(kiloBytes < 1)) {
                double megaBytes = kiloBytes / 1000;
                if (megaBytes < 1) {
                    // The cast binds before the division, so this is whole kilobytes with the
                    // fraction dropped: 45,678 gives "wkb45", and the range runs from "wkb1" to
                    // "wkb999".
                    iconName = "wkb" + (int)speed / 1000;
                } else {
                    StringBuilder builder;
                    // The int cast truncates, so 2,345,678 bytes per second has megaBytes
                    // 2.345678, takes case 2 and becomes "mb2_3"; only cases 1 to 9 carry a tenths
                    // digit.
                    switch ((int)megaBytes) {
                        case 1:
                            builder = new StringBuilder();
                            builder.append("mb1_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 2:
                            builder = new StringBuilder();
                            builder.append("mb2_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 3:
                            builder = new StringBuilder();
                            builder.append("mb3_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 4:
                            builder = new StringBuilder();
                            builder.append("mb4_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 5:
                            builder = new StringBuilder();
                            builder.append("mb5_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 6:
                            builder = new StringBuilder();
                            builder.append("mb6_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 7:
                            builder = new StringBuilder();
                            builder.append("mb7_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 8:
                            builder = new StringBuilder();
                            builder.append("mb8_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        case 9:
                            builder = new StringBuilder();
                            builder.append("mb9_");
                            builder.append(this.getFirstDecimalDigit(speed));
                            iconName = builder.toString();
                            break;
                        // From 10 to 99 megabytes the name is the whole count with no decimal
                        // part: 42,900,000 gives "mb42".
                        case 10:
                            iconName = "mb10";
                            break;
                        case 11:
                            iconName = "mb11";
                            break;
                        case 12:
                            iconName = "mb12";
                            break;
                        case 13:
                            iconName = "mb13";
                            break;
                        case 14:
                            iconName = "mb14";
                            break;
                        case 15:
                            iconName = "mb15";
                            break;
                        case 16:
                            iconName = "mb16";
                            break;
                        case 17:
                            iconName = "mb17";
                            break;
                        case 18:
                            iconName = "mb18";
                            break;
                        case 19:
                            iconName = "mb19";
                            break;
                        case 20:
                            iconName = "mb20";
                            break;
                        case 21:
                            iconName = "mb21";
                            break;
                        case 22:
                            iconName = "mb22";
                            break;
                        case 23:
                            iconName = "mb23";
                            break;
                        case 24:
                            iconName = "mb24";
                            break;
                        case 25:
                            iconName = "mb25";
                            break;
                        case 26:
                            iconName = "mb26";
                            break;
                        case 27:
                            iconName = "mb27";
                            break;
                        case 28:
                            iconName = "mb28";
                            break;
                        case 29:
                            iconName = "mb29";
                            break;
                        case 30:
                            iconName = "mb30";
                            break;
                        case 31:
                            iconName = "mb31";
                            break;
                        case 32:
                            iconName = "mb32";
                            break;
                        case 33:
                            iconName = "mb33";
                            break;
                        case 34:
                            iconName = "mb34";
                            break;
                        case 35:
                            iconName = "mb35";
                            break;
                        case 36:
                            iconName = "mb36";
                            break;
                        case 37:
                            iconName = "mb37";
                            break;
                        case 38:
                            iconName = "mb38";
                            break;
                        case 39:
                            iconName = "mb39";
                            break;
                        case 40:
                            iconName = "mb40";
                            break;
                        case 41:
                            iconName = "mb41";
                            break;
                        case 42:
                            iconName = "mb42";
                            break;
                        case 43:
                            iconName = "mb43";
                            break;
                        case 44:
                            iconName = "mb44";
                            break;
                        case 45:
                            iconName = "mb45";
                            break;
                        case 46:
                            iconName = "mb46";
                            break;
                        case 47:
                            iconName = "mb47";
                            break;
                        case 48:
                            iconName = "mb48";
                            break;
                        case 49:
                            iconName = "mb49";
                            break;
                        case 50:
                            iconName = "mb50";
                            break;
                        case 51:
                            iconName = "mb51";
                            break;
                        case 52:
                            iconName = "mb52";
                            break;
                        case 53:
                            iconName = "mb53";
                            break;
                        case 54:
                            iconName = "mb54";
                            break;
                        // Its place among the cases does not matter; it runs only when no case
                        // matches, that is for 100 or more megabytes, for values so large that the
                        // cast saturates at Integer.MAX_VALUE, and for NaN, whose cast yields 0.
                        default:
                            iconName = "wkb0";
                            break;
                        case 55:
                            iconName = "mb55";
                            break;
                        case 56:
                            iconName = "mb56";
                            break;
                        case 57:
                            iconName = "mb57";
                            break;
                        case 58:
                            iconName = "mb58";
                            break;
                        case 59:
                            iconName = "mb59";
                            break;
                        case 60:
                            iconName = "mb60";
                            break;
                        case 61:
                            iconName = "mb61";
                            break;
                        case 62:
                            iconName = "mb62";
                            break;
                        case 63:
                            iconName = "mb63";
                            break;
                        case 64:
                            iconName = "mb64";
                            break;
                        case 65:
                            iconName = "mb65";
                            break;
                        case 66:
                            iconName = "mb66";
                            break;
                        case 67:
                            iconName = "mb67";
                            break;
                        case 68:
                            iconName = "mb68";
                            break;
                        case 69:
                            iconName = "mb69";
                            break;
                        case 70:
                            iconName = "mb70";
                            break;
                        case 71:
                            iconName = "mb71";
                            break;
                        case 72:
                            iconName = "mb72";
                            break;
                        case 73:
                            iconName = "mb73";
                            break;
                        case 74:
                            iconName = "mb74";
                            break;
                        case 75:
                            iconName = "mb75";
                            break;
                        case 76:
                            iconName = "mb76";
                            break;
                        case 77:
                            iconName = "mb77";
                            break;
                        case 78:
                            iconName = "mb78";
                            break;
                        case 79:
                            iconName = "mb79";
                            break;
                        case 80:
                            iconName = "mb80";
                            break;
                        case 81:
                            iconName = "mb81";
                            break;
                        case 82:
                            iconName = "mb82";
                            break;
                        case 83:
                            iconName = "mb83";
                            break;
                        case 84:
                            iconName = "mb84";
                            break;
                        case 85:
                            iconName = "mb85";
                            break;
                        case 86:
                            iconName = "mb86";
                            break;
                        case 87:
                            iconName = "mb87";
                            break;
                        case 88:
                            iconName = "mb88";
                            break;
                        case 89:
                            iconName = "mb89";
                            break;
                        case 90:
                            iconName = "mb90";
                            break;
                        case 91:
                            iconName = "mb91";
                            break;
                        case 92:
                            iconName = "mb92";
                            break;
                        case 93:
                            iconName = "mb93";
                            break;
                        case 94:
                            iconName = "mb94";
                            break;
                        case 95:
                            iconName = "mb95";
                            break;
                        case 96:
                            iconName = "mb96";
                            break;
                        case 97:
                            iconName = "mb97";
                            break;
                        case 98:
                            iconName = "mb98";
                            break;
                        case 99:
                            iconName = "mb99";
                    }
                }

                return iconName;
            }

            // Reached only for speeds under 1000, where no kilobyte icon applies.
            iconName = "wkb0";
        } catch (Exception e) {
            // Any exception during the lookup is logged and the same "wkb0" name is returned.
            Log.e("Service Exception", e.getMessage());
            iconName = "wkb0";
        }

        return iconName;
    }

    // Returns the first digit after the decimal point of the speed in megabytes.
    public final String getFirstDecimalDigit(double speed) {
        // Valid only for speed / 1,000,000 from 1 to just under 10, as getSpeedIconName ensures:
        // Double.toString then gives plain notation with one digit before the point, so index 2 is
        // the first decimal digit, e.g. 1,000,000 yields "1.0" and returns "0", while 3,750,000
        // yields "3.75" and returns "7".
        String number = String.valueOf(speed / 1000 / 1000);
        return String.valueOf(number.charAt(2));
    }

    /**
     * Each start command resets the session start date and builds a new monitor and handler. A
     * repeated start first removes the earlier handler's update task, so one task runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // TrafficData.startDate is static, so it marks the latest start command rather than the
        // first.
        TrafficData.startDate = new Date();
        this.trafficMonitor = new TrafficMonitor(this.getApplicationContext());
        // The handler is tied to the main looper, so the update task runs on the main thread, the
        // same thread that calls onStartCommand.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (this.handler != null) this.handler.removeCallbacksAndMessages(null);
        this.handler = mainHandler;
        // Posting only queues the task; since this callback itself runs on the main thread, the
        // task's first run comes after updateTrafficStats below has filled TrafficData.
        mainHandler.post(new SpeedUpdateTask(this));
        this.updateTrafficStats();
        // If the system kills the process, the service is not recreated on its own; a new start
        // request is needed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public final class LocalBinder extends Binder {
        /**
         * Hands out the service object itself, so it serves clients in the same process.
         */
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    /**
     * Formats bytes per second in decimal steps of 1000, truncating rather than rounding, and
     * takes the service only to read the kb, mb and b string resources; the GB/s label is fixed
     * text.
     */
    public static final String formatSpeed(ForegroundService service, double speed) {
        double kiloBytes = speed / 1000;
        if (kiloBytes >= 1) {
            // At 1,000,000,000 bytes per second or more: 2,500,000,000 gives kiloBytes 2,500,000
            // and shows "2 GB/s"; the int cast saturates near 2.1 billion kilobytes.
            if (kiloBytes / 1000000 >= 1) {
                return String.valueOf(Math.abs((int) kiloBytes / 1000000)) + " GB/s";
            }
            // Below 1,000,000 bytes per second the value is whole kilobytes: 45,678 shows 45
            // followed by the kb resource.
            if (!(kiloBytes / 1000 >= 1)) {
                return String.valueOf(Math.abs((int) speed / 1000)) + " "
                        + service.getResources().getString(R.string.kb);
            }
            // Megabyte range: 3,400,000 gives kiloBytes 3400 and shows 3 followed by the mb
            // resource.
            return String.valueOf(Math.abs((int) kiloBytes / 1000)) + " "
                    + service.getResources().getString(R.string.mb);
        }
        // Below 1000 bytes per second, including negative speeds, which Math.abs turns positive:
        // -500 shows 500 followed by the b resource.
        return String.valueOf(Math.abs((int) speed)) + " " + service.getResources().getString(R.string.b);
    }

    /**
     * Formats the bytes counted since baseline in steps of 1024, truncating each step, and shows
     * the largest of GiB, MB and KB that has a whole count.
     */
    public final String formatTraffic(double total, double baseline) {
        // The difference is held in a long, so totals above 2 GiB since the baseline are not
        // clamped.
        long bytes = (long) (total - baseline);
        long kiloBytes = bytes / 1024;
        if (kiloBytes >= 1) {
            // Tests the same whole gibibytes of kiloBytes that the result below shows.
            if (kiloBytes / 1048576 >= 1) {
                return String.valueOf(Math.abs(kiloBytes / 1048576)) + " GiB";
            }
            // Reuses bytes for whole mebibytes: a difference of 5,000,000 gives kiloBytes 4882 and
            // 4 here, shown as "4 MB".
            bytes = kiloBytes / 1024;
            if (bytes < 1) {
                // Under one mebibyte the kilobyte count is shown: 500,000 bytes gives "488 KB".
                return String.valueOf(Math.abs(kiloBytes)) + " KB";
            }
        } else {
            // Under 1 KiB there is no whole mebibyte yet.
            bytes = 0;
        }
        // A negative difference also ends here, since its kiloBytes is below 1, and shows "0 MB".
        return String.valueOf(Math.abs(bytes)) + " MB";
    }
}
