// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.structure;

import java.util.List;
import org.bukkit.block.BlockState;

public interface Palette {
    List<BlockState> getBlocks();
}
