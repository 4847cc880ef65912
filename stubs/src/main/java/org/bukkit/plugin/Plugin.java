// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();
    Server getServer();
    boolean isEnabled();
    File getDataFolder();
    Path getDataPath();
    PluginMeta getPluginMeta();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    LifecycleEventManager<Plugin> getLifecycleManager();
}
