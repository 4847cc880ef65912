// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.slf4j.LoggerFactory;

/** A plug-in's main class; the stand-in server gives it its identity through {@link #init}, then enables it. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private PluginMeta meta;
    private Path dataPath;
    private LifecycleEventManager<Plugin> lifecycle;
    private boolean enabled;

    public final void init(Server server, String name, PluginMeta meta, Path dataPath, LifecycleEventManager<Plugin> lifecycle) {
        this.server = server;
        this.name = name;
        this.meta = meta;
        this.dataPath = dataPath;
        this.lifecycle = lifecycle;
    }

    public void onEnable() {}
    public void onDisable() {}

    /** Runs {@link #onEnable} or {@link #onDisable} when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Server getServer() { return server; }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final PluginDescriptionFile getDescription() { return new PluginDescriptionFile(name, meta.getVersion()); }
    @Override public final Path getDataPath() { return dataPath; }
    @Override public final File getDataFolder() { return dataPath.toFile(); }
    @Override public final Logger getLogger() { return Logger.getLogger(name); }
    public final org.slf4j.Logger getSLF4JLogger() { return LoggerFactory.getLogger(name); }
    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
}
