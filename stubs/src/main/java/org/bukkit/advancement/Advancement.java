// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;
import java.util.Collection;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    /** Null for recipes and hidden roots. */
    AdvancementDisplay getDisplay();
    Advancement getParent();
    Collection<String> getCriteria();
}
