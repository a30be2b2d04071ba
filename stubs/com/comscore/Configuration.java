// Stand-in for the comScore analytics library: the clients and the labels sent with every event.
package com.comscore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Configuration {
    private final List<PublisherConfiguration> clients = new ArrayList<>();
    private final Map<String, String> persistentLabels = new HashMap<>();

    public synchronized void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    public synchronized void setPersistentLabels(Map<String, String> labels) {
        persistentLabels.putAll(labels);
    }

    synchronized List<PublisherConfiguration> getClients() {
        return new ArrayList<>(clients);
    }

    synchronized Map<String, String> getPersistentLabels() {
        return new HashMap<>(persistentLabels);
    }
}
