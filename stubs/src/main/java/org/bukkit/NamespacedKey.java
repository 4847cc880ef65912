// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.util.Locale;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (!Key.parseableNamespace(namespace) || namespace.isEmpty() || !Key.parseableValue(key) || key.isEmpty())
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plug-in's namespace: its name in lower case. */
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** {@code namespace:key}, or {@code key} in minecraft's namespace; null when not a valid key. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : colon == 0 ? MINECRAFT : text.substring(0, colon);
        try {
            return new NamespacedKey(namespace, text.substring(colon + 1));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
}
