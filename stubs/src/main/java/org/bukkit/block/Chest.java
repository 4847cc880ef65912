// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.loot.Lootable;

public interface Chest extends Container, Lootable {}
