// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
