// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockState;

public interface BlockData {
    String getAsString(boolean hideUnspecified);
    BlockState createBlockState();
}
