// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.EntityType;

/** The values of one kind, by key; a lambda giving the iterator makes one. */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<EntityType> ENTITY_TYPE = () -> List.of(EntityType.values()).iterator();
    Registry<Material> MATERIAL = () -> List.of(Material.values()).iterator();

    default T get(NamespacedKey key) {
        for (T value : this) if (value.getKey().equals(key)) return value;
        return null;
    }
}
