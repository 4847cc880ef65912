// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

/** A working container: the primitives by key, as {@link #toMap} gives them (keys as strings). */
public final class PersistentDataMap implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public PersistentDataMap() {}

    /** A container holding the primitives of {@code map}, as {@link #toMap} gave them. */
    public PersistentDataMap(Map<String, ?> map) {
        map.forEach((key, value) -> {
            NamespacedKey parsed = NamespacedKey.fromString(key);
            if (parsed != null) values.put(parsed, value);
        });
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.asString(), value));
        return map;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getPrimitiveType().isInstance(value) ? type.fromPrimitive(type.getPrimitiveType().cast(value)) : null;
    }

    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
}
