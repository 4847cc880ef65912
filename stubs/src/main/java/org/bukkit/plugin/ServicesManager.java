// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    void unregisterAll(Plugin plugin);
    /** The highest-priority provider of the service, or null (for a test harness; Seasons never asks). */
    <T> T load(Class<T> service);
}
