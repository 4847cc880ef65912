// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block;

import org.bukkit.Keyed;

public interface Biome extends Keyed {}
