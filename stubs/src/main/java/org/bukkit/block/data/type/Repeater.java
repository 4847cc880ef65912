// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Repeater extends Directional {}
