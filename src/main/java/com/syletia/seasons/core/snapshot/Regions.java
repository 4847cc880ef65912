/*
 * Picks a label for where a player stands by scanning waypoints and then zones in the player's
 * dimension, keeping the closest one within reach and falling back to the biome.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.OnlinePlayer;
import com.syletia.seasons.core.map.Waypoint;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.ZoneShape;

import java.util.List;
import java.util.Map;

/**
 * Derive a player's approximate region: the nearest waypoint or zone inside
 * {@link #REACH} blocks, else the biome.
 */
public final class Regions {
	/** Blocks within which a waypoint or zone names the player's region. */
	public static final double REACH = 200.0;

	private Regions() {
	}

	/** The region for a player at {@code at} standing in {@code biome}: the nearest
	 *  waypoint or zone in the player's dimension within {@link #REACH} (a zone the
	 *  player is inside counts as zero), else the biome. */
	public static OnlinePlayer.Region of(Position at, String biome,
			Map<String, List<Waypoint>> waypoints, List<Zone> zones) {
		// best only shrinks and the comparison is strict, so on equal distance the earlier
		// candidate wins, a waypoint included over a zone; a distance of exactly REACH still
		// qualifies.
		double best = Double.POSITIVE_INFINITY;
		OnlinePlayer.Region region = new OnlinePlayer.Region("biome", biome);
		for (List<Waypoint> set : waypoints.values()) {
			for (Waypoint waypoint : set) {
				if (!waypoint.at().dimension().equals(at.dimension())) {
					continue;
				}
				double d = Math.hypot(waypoint.at().x() - at.x(),
						waypoint.at().z() - at.z());
				if (d <= REACH && d < best) {
					best = d;
					region = new OnlinePlayer.Region("waypoint", waypoint.name());
				}
			}
		}
		for (Zone zone : zones) {
			if (!zone.dimension().equals(at.dimension())) {
				continue;
			}
			double d = distance(zone.shape(), at);
			if (d <= REACH && d < best) {
				best = d;
				region = new OnlinePlayer.Region("zone", zone.displayName());
			}
		}
		return region;
	}

	/** Horizontal distance from {@code at} to a shape's footprint, zero inside. */
	static double distance(ZoneShape shape, Position at) {
		// Containment is tested on block coordinates, including Y; outside that, only horizontal
		// distance is measured, so a point directly above a box's footprint still scores zero.
		if (shape.contains(at.blockX(), at.blockY(), at.blockZ())) {
			return 0.0;
		}
		return switch (shape) {
			case ZoneShape.Box box -> {
				// A box covers minX through maxX + 1.0 in real coordinates: for minX 0, maxX 9 and
				// x 12.5, dx is 12.5 - 10 = 2.5.
				double dx = Math.max(Math.max(box.minX() - at.x(), 0.0), at.x() - (box.maxX() + 1.0));
				double dz = Math.max(Math.max(box.minZ() - at.z(), 0.0), at.z() - (box.maxZ() + 1.0));
				yield Math.hypot(dx, dz);
			}
			case ZoneShape.Union union ->
					union.of().stream().mapToDouble(part -> distance(part, at)).min().orElseThrow();
			case ZoneShape.Cylinder cylinder ->
					Math.max(0.0, Math.hypot(at.x() - cylinder.centerX(),
							at.z() - cylinder.centerZ()) - cylinder.radius());
			// Other shapes measure as infinite, so they never pass the REACH test.
			default -> Double.POSITIVE_INFINITY;
		};
	}
}
