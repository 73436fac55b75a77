package speedmeter.service.helper;

import java.util.Date;

/**
 * The day the counting started and the byte counters at that moment: the data used is shown as the
 * traffic since these baselines.
 */
public final class TrafficData {
    /**
     * Static fields: one baseline per process, null and 0.0 until set.
     */
    public static Date startDate;
    public static double mobileTxBytes;
    public static double mobileRxBytes;
    public static double wifiTxBytes;
    public static double wifiRxBytes;
}
