// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    int getX();
    int getY();
    int getZ();
    Material getType();
    Location getLocation();
    Block getBlock();
    boolean update(boolean force, boolean applyPhysics);
}
