// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(int x, int y, int z) { super(x, y, z); }
}
