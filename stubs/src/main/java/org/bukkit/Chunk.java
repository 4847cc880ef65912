// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    World getWorld();
    int getX();
    int getZ();
    long getInhabitedTime();
    BlockState[] getTileEntities();
    BlockState[] getTileEntities(boolean useSnapshot);
    Entity[] getEntities();
    boolean isEntitiesLoaded();
    boolean addPluginChunkTicket(Plugin plugin);
    boolean removePluginChunkTicket(Plugin plugin);
}
