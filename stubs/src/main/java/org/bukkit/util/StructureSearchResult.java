// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.util;

import org.bukkit.Location;

public interface StructureSearchResult {
    Location getLocation();
}
