// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** Runs tasks while its entity exists; retired runs instead if the entity is removed first. */
public interface EntityScheduler {
    /** Null if the entity is already removed. */
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);
}
