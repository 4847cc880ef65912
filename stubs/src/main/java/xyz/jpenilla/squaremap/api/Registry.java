// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Registry<T> {
    private final Map<Key, T> entries = new LinkedHashMap<>();

    public synchronized void register(Key key, T value) {
        if (entries.putIfAbsent(key, value) != null) throw new IllegalArgumentException(key + " is already registered");
    }

    public synchronized void unregister(Key key) {
        if (entries.remove(key) == null) throw new IllegalArgumentException(key + " is not registered");
    }

    public synchronized boolean hasEntry(Key key) {
        return entries.containsKey(key);
    }

    public synchronized Map<Key, T> entries() {
        return Map.copyOf(entries);
    }
}
