/*
 * Runs a confirmed prune while the plugin bootstraps, before any world is loaded. It works out the
 * main world's folder from the data directory, server.properties and bukkit.yml, and hands that
 * world's seasons folder to PruneRunner with a UTC clock and the bootstrap logger. Any IOException
 * or RuntimeException is logged as a single error, and bootstrap carries on.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.picker.PruneRunner;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Properties;

/**
 * Carries out a confirmed prune during the plugin's bootstrap, before the server is up.
 */
@SuppressWarnings({"java:S6548", "UnstableApiUsage"})
public final class SeasonsBootstrap implements PluginBootstrap {

    @Override
    public void bootstrap(final BootstrapContext context) {
        try {
            final Path world = world(context.getDataDirectory());
            final Path data = world.resolve("seasons");
            if (!Files.isDirectory(data.resolve("data"))) {
                // No Seasons data yet: nothing to prune.
                return;
            }
            PruneRunner.run(data, Clock.systemUTC(), line -> context.getLogger().info(line));
        } catch (final IOException | RuntimeException e) {
            // A failed prune is logged rather than stopping the plugin.
            context.getLogger().error("The confirmed prune couldn't be carried out; nothing was lost, and the backup, if any was made, is in the world's seasons/backups: " + e.getMessage());
        }
    }

    /**
     * The main world's folder: {@code level-name} from {@code server.properties} under the
     * {@code world-container} from {@code bukkit.yml} (the server root by default), or its
     * {@code dimensions/minecraft/overworld} folder when that holds the Seasons data.
     */
    static Path world(final Path dataDirectory) throws IOException {
        // The data directory sits inside the plugins folder, so its grandparent is taken as the
        // server root; a path too short for that throws.
        final Path plugins = dataDirectory.toAbsolutePath().getParent();
        final Path root = plugins == null ? null : plugins.getParent();
        if (root == null) {
            throw new IOException("The server's folder can't be found from " + dataDirectory);
        }
        final Properties server = new Properties();
        final Path properties = root.resolve("server.properties");
        if (Files.exists(properties)) {
            try (final InputStream in = Files.newInputStream(properties)) {
                server.load(in);
            }
        }
        // A missing file or key gives "world"; a blank value also falls back to "world" when the
        // path is built below.
        final String level = server.getProperty("level-name", "world").strip();
        Path container = root;
        final Path bukkit = root.resolve("bukkit.yml");
        if (Files.exists(bukkit)) {
            // Lines are matched as text rather than parsed as YAML: indentation is ignored, quotes
            // are stripped, and the last matching line wins. A relative value is resolved against
            // the root, and an absolute one replaces it.
            for (final String line : Files.readAllLines(bukkit)) {
                final String t = line.strip();
                if (t.startsWith("world-container:")) {
                    final String value = t.substring("world-container:".length())
                            .strip().replace("\"", "").replace("'", "");
                    if (!value.isEmpty()) {
                        container = root.resolve(value);
                    }
                }
            }
        }
        final Path main = container.resolve(level.isEmpty() ? "world" : level);
        final Path overworld = main.resolve("dimensions/minecraft/overworld");
        // The overworld subfolder is used only when it already holds a seasons folder.
        return Files.isDirectory(overworld.resolve("seasons")) ? overworld : main;
    }
}
