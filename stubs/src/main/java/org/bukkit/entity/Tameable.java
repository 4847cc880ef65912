// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Entity {
    boolean isTamed();
    UUID getOwnerUniqueId();
}
