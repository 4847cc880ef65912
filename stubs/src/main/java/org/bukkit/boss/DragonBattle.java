// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.boss;

import org.bukkit.Location;

public interface DragonBattle {
    boolean hasBeenPreviouslyKilled();
    void setPreviouslyKilled(boolean previouslyKilled);
    int getGatewayCount();
    Location getEndPortalLocation();
}
