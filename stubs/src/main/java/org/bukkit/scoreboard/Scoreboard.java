// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Set<Objective> getObjectives();
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    void clearSlot(DisplaySlot slot);
}
