// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
}
