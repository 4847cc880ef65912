// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.block.structure.UsageMode;

/** A structure block's state. */
public interface Structure extends TileState {
    UsageMode getUsageMode();
    String getMetadata();
}
