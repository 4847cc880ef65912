/*
 * Gives the core Storage port its locations and shutdown hook on Paper: the plugin data path for
 * configuration, a "seasons" folder inside the first loaded world, and each dimension's region
 * folder.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Storage;

import java.nio.file.Path;
import java.util.Optional;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

final class PaperStorage implements Storage {

    private final Plugin plugin;
    private final Server server;

    PaperStorage(final Plugin plugin, final Server server) {
        this.plugin = plugin;
        this.server = server;
    }

    @Override
    public Path configDirectory() {
        return plugin.getDataPath();
    }

    @Override
    public Path worldDataDirectory() {
        // Requires at least one loaded world, since List.getFirst throws on an empty list.
        return server.getWorlds().getFirst().getWorldFolder().toPath().resolve("seasons");
    }

    @Override
    public Optional<Path> regionFolder(final String dimension) {
        // Empty when PaperPositions finds no world for the dimension name.
        return PaperPositions.world(dimension).map(world -> world.getWorldFolder().toPath().resolve("region"));
    }

    // Disables this plugin from the global region scheduler.
    @Override
    public void stopSeasons() {
        server.getGlobalRegionScheduler().execute(plugin, () -> server.getPluginManager().disablePlugin(plugin));
    }
}
