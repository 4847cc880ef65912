/*
 * Gathers a publisher for each web-map plugin the server reports and combines them with
 * MapPublishers.of. If none of the plugins is present, an empty list is combined.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.map.MapPublishers;
import com.syletia.seasons.integrations.bluemap.BlueMapPublisher;
import com.syletia.seasons.integrations.pl3xmap.Pl3xMapPublisher;
import com.syletia.seasons.integrations.squaremap.SquaremapPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Server;
import org.bukkit.generator.WorldInfo;
import org.slf4j.Logger;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.SquaremapProvider;

/**
 * The map-publisher port over each web-map plugin installed on the server: BlueMap, squaremap and
 * Pl3xMap. A plugin that is installed but whose API cannot be used is skipped with a warning.
 */
final class PaperMaps {

	private PaperMaps() {}

	static MapPublisher publisher(Server server, Logger log) {
		List<MapPublisher> maps = new ArrayList<>();
		// Lambdas rather than method references, so each holder class is only resolved inside
		// add's try block
		add(server, log, "BlueMap", maps, () -> WithBlueMap.publisher());
		add(server, log, "squaremap", maps, () -> WithSquaremap.publisher());
		add(server, log, "Pl3xMap", maps, () -> WithPl3xMap.publisher());
		return MapPublishers.of(maps);
	}

	private static void add(Server server, Logger log, String plugin, List<MapPublisher> maps,
			Supplier<MapPublisher> make) {
		// An absent plugin is skipped silently; only an installed one whose API does not fit is
		// warned about
		if (server.getPluginManager().getPlugin(plugin) == null) return;
		try {
			maps.add(make.get());
		} catch (LinkageError | RuntimeException incompatible) {
			log.warn("{} is installed, but not a version whose API Seasons can use ({}), so no map markers are published to it",
					plugin, incompatible.toString());
		}
	}

	/**
	 * Each holder is the only place that names its plugin's API classes, so a missing API fails
	 * while add calls the holder rather than when PaperMaps itself is loaded.
	 */
	private static final class WithBlueMap {
		static MapPublisher publisher() {
			return new BlueMapPublisher(dimension -> PaperPositions.world(dimension).map(world -> world));
		}
	}

	private static final class WithSquaremap {
		static MapPublisher publisher() {
			// SquaremapProvider::get is passed as a supplier rather than called here, and worlds
			// are identified through BukkitAdapter.worldIdentifier.
			return new SquaremapPublisher(SquaremapProvider::get,
					dimension -> PaperPositions.world(dimension).map(BukkitAdapter::worldIdentifier));
		}
	}

	private static final class WithPl3xMap {
		static MapPublisher publisher() {
			// Pl3xMap worlds are identified by their Bukkit world name.
			return new Pl3xMapPublisher(dimension -> PaperPositions.world(dimension).map(WorldInfo::getName));
		}
	}
}
