// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    Entity getCausingEntity();
}
