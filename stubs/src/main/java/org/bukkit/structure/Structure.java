// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.structure;

import java.util.List;
import java.util.Random;
import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Entity;
import org.bukkit.util.BlockVector;

public interface Structure {
    BlockVector getSize();
    List<Palette> getPalettes();
    List<Entity> getEntities();
    void fill(Location corner, BlockVector size, boolean includeEntities);
    void place(Location at, boolean includeEntities, StructureRotation rotation, Mirror mirror, int palette, float integrity, Random random);
}
