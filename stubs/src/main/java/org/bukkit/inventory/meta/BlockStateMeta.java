// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();
    /** The item's block state, a new one of its type when it has none. */
    BlockState getBlockState();
    void setBlockState(BlockState state);
}
