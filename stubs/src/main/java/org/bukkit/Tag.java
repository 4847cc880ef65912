// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

public interface Tag<T extends Keyed> {
    Tag<Material> BEDS = m -> m.name().endsWith("_BED") && m != Material.STRAW_BED;
    Tag<Material> FLOWER_POTS = m -> m == Material.FLOWER_POT || m.name().startsWith("POTTED_");

    boolean isTagged(T item);
}
