// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static WorldIdentifier worldIdentifier(World world) {
        return new WorldIdentifier(world.getKey().getNamespace(), world.getKey().getKey());
    }
}
