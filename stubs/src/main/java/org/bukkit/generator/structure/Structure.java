// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.generator.structure;

import org.bukkit.NamespacedKey;

/** A kind of generated structure, by key. */
public record Structure(NamespacedKey getKey) {
    public static final Structure STRONGHOLD = new Structure(NamespacedKey.minecraft("stronghold"));
}
