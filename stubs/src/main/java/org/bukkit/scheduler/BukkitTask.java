// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
