// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;
import org.bukkit.block.Biome;

public interface RegistryKey<T> extends Keyed {
    RegistryKey<Biome> BIOME = () -> Key.key("minecraft", "worldgen/biome");
}
