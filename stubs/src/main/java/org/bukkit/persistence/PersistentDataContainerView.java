// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainerView {
    /** Null when absent or stored as another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    Set<NamespacedKey> getKeys();
}
