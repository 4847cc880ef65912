// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.advancement;

import java.util.Collection;
import java.util.Date;

public interface AdvancementProgress {
    boolean isDone();
    boolean awardCriteria(String criterion);
    boolean revokeCriteria(String criterion);
    Date getDateAwarded(String criterion);
    Collection<String> getAwardedCriteria();
}
