package speedmeter.service.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the last data-used text, so that it can still be shown while there is no connection.
 */
public final class TrafficMonitor {
    public final String key = "dataUsedText";
    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    public TrafficMonitor(Context context) {
        this.preferences = context.getSharedPreferences("traffic_monitor", Context.MODE_PRIVATE);
        // One editor shared by every write; its changes reach storage only after apply or commit.
        this.editor = this.preferences.edit();
    }
}
