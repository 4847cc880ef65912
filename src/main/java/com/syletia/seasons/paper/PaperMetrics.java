package com.syletia.seasons.paper;

import com.syletia.seasons.core.Seasons;
import com.syletia.seasons.core.usage.UsageCharts;
import com.syletia.seasons.lib.bstats.bukkit.Metrics;
import com.syletia.seasons.lib.bstats.charts.SimplePie;

import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats reporting: one simple pie per usage chart, read from the running game.
 */
final class PaperMetrics {

    /** Seasons' ID in bStats' registry. */
    static final int PLUGIN_ID = 35499;

    private final Metrics metrics;

    /**
     * Starts reporting. The charts read live state, so one registered here follows the game as it
     * starts and stops; they answer null while it is not running.
     *
     * @param plugin  Seasons' Paper plugin, whose server answers whether the panel is loaded
     * @param seasons the running game, empty while it is off
     */
    PaperMetrics(JavaPlugin plugin, Supplier<Optional<Seasons>> seasons) {
        metrics = new Metrics(plugin, PLUGIN_ID);
        for (String chart : UsageCharts.CHARTS) {
            metrics.addCustomChart(new SimplePie(chart, () -> seasons.get()
                    .map(running -> running.usage(plugin.getServer().getPluginManager()
                            .isPluginEnabled("SeasonsWeb")).get(chart))
                    .orElse(null)));
        }
    }

    /** Stops reporting. */
    void stop() {
        metrics.shutdown();
    }
}
