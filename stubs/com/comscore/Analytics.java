// Stand-in for the comScore analytics library. It does the measurement's local work: keeps the
// configuration, merges the persistent labels into each view event for every publisher, and logs
// the measurement it would send (tag "comScore"); there is no collector to send it to.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Analytics {
    private static final Configuration configuration = new Configuration();
    private static Context appContext;

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static synchronized void start(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void notifyViewEvent(Map<String, String> labels) {
        if (appContext == null) {
            return;
        }
        for (PublisherConfiguration client : configuration.getClients()) {
            Map<String, String> measurement = new TreeMap<>(configuration.getPersistentLabels());
            measurement.putAll(labels);
            measurement.put("c2", client.getPublisherId());
            measurement.put("ns_ap_an", client.getApplicationName());
            Log.i("comScore", "view " + measurement);
        }
    }
}
