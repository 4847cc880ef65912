// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    boolean isOnline();
    Location getLocation();
}
