/*
 * Turns galleries measured in block coordinates into plan and map records. The hall origin (the
 * hub's centre, or else the spawn point) is computed once per call and shared by every wing. Each
 * gallery's outline is its own bounds or the box around its cells, and its tiles sit relative to
 * the outline's minimum corner, clipped to it. Galleries with no outline are dropped. A wing is
 * placed against the origin only when it lies in the hall's dimension.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.HallMap;
import com.syletia.seasons.api.HallPlan;
import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.HallLayout;
import com.syletia.seasons.core.port.PlayerId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

/**
 * Convert galleries in block coordinates into {@link HallPlan} trees in
 * {@link HallPlan} coordinates.
 */
final class Plans {
	private Plans() {
	}

	static HallPlan of(int season, List<Gallery> galleries,
			Function<PlayerId, PlayerName> names) {
		return of(season, galleries, names, HallLayout.NONE);
	}

	static HallPlan of(int season, List<Gallery> galleries,
			Function<PlayerId, PlayerName> names, HallLayout hall) {
		Optional<int[]> origin = origin(hall);
		List<HallPlan.Wing> wings = new ArrayList<>();
		for (Gallery gallery : galleries) {
			wing(gallery, season, names, origin, hall.dimension())
					.ifPresent(wings::add);
		}
		return new HallPlan(season, wings, hub(hall, origin));
	}

	static HallMap map(List<Gallery> galleries, Function<PlayerId, PlayerName> names,
			HallLayout hall) {
		Optional<int[]> origin = origin(hall);
		List<HallMap.Gallery> out = new ArrayList<>();
		// Non-museum galleries come first (key 0 before 1), then they are ordered by season, then
		// by id, so the output does not depend on input order.
		List<Gallery> sorted = galleries.stream()
				.sorted(Comparator.comparingInt((Gallery g) ->
						g.kind() == Gallery.Kind.MUSEUM ? 1 : 0)
						.thenComparingInt(Gallery::season)
						.thenComparing(Gallery::id))
				.toList();
		for (Gallery gallery : sorted) {
			boolean museum = gallery.kind() == Gallery.Kind.MUSEUM;
			wing(gallery, gallery.season(), names, origin, hall.dimension())
					.ifPresent(w -> out.add(new HallMap.Gallery(
							gallery.kind().name().toLowerCase(Locale.ROOT),
							museum ? OptionalInt.empty() : OptionalInt.of(gallery.season()),
							w)));
		}
		return new HallMap(hub(hall, origin), out);
	}

	/** Place a block-coordinate {@code box} relative to the hall origin: the hub's
	 *  centre, else the spawn point. */
	static Optional<HallPlan.Area> place(HallLayout hall, Bounds box) {
		return origin(hall).map(o -> area(box, o));
	}

	private static Optional<int[]> origin(HallLayout hall) {
		if (hall.hub().isPresent()) {
			Bounds hub = hall.hub().get();
			// The centre rounds toward negative infinity: a hub spanning x -5..-3 gives
			// floorDiv(-7, 2) = -4, its middle block, where plain division would give -3.
			return Optional.of(new int[] {
					Math.floorDiv(hub.minX() + hub.maxX() + 1, 2),
					Math.floorDiv(hub.minZ() + hub.maxZ() + 1, 2) });
		}
		// Without a hub, the spawn block's X and Z become the origin; with neither, every
		// placement and the hub area stay empty.
		return hall.spawn().map(s -> new int[] { s.blockX(), s.blockZ() });
	}

	private static Optional<HallPlan.Area> hub(HallLayout hall, Optional<int[]> origin) {
		if (hall.hub().isEmpty() || origin.isEmpty()) {
			return Optional.empty();
		}
		Bounds hub = hall.hub().get();
		return Optional.of(area(hub, origin.get()));
	}

	/** Convert a block-coordinate box into a {@link HallPlan.Area}. */
	private static HallPlan.Area area(Bounds bounds, int[] origin) {
		return new HallPlan.Area(
				bounds.minX() - origin[0], bounds.minZ() - origin[1], width(bounds), depth(bounds));
	}

	private static Optional<HallPlan.Wing> wing(Gallery gallery, int season,
			Function<PlayerId, PlayerName> names, Optional<int[]> origin, String hubDimension) {
		// Cells without bounds are left out of both the fallback outline and the tiles.
		List<Bounds> cells = gallery.cells().stream()
				.flatMap(c -> c.bounds().stream()).toList();
		Optional<Bounds> outline = gallery.bounds().or(() -> around(cells));
		if (outline.isEmpty()) {
			return Optional.empty();
		}
		Bounds wing = outline.get();
		List<HallPlan.Tile> tiles = new ArrayList<>();
		for (Cell cell : gallery.cells()) {
			if (cell.bounds().isEmpty()) {
				continue;
			}
			Bounds cellBounds = cell.bounds().get();
			// Tile offsets are measured from the wing's minimum corner and clamped at zero, and
			// sizes are cut at the wing's edges, so a cell spanning x 12..16 in a wing spanning
			// 10..14 yields x 2 and width 3.
			int x = Math.max(0, cellBounds.minX() - wing.minX());
			int z = Math.max(0, cellBounds.minZ() - wing.minZ());
			int width = Math.min(cellBounds.maxX(), wing.maxX()) - Math.max(cellBounds.minX(), wing.minX()) + 1;
			int depth = Math.min(cellBounds.maxZ(), wing.maxZ()) - Math.max(cellBounds.minZ(), wing.minZ()) + 1;
			// A cell lying wholly outside the outline ends up with a non-positive size
			// and is skipped.
			if (width <= 0 || depth <= 0) {
				continue;
			}
			tiles.add(new HallPlan.Tile(cell.id(), x, z, width, depth,
					cell.owner(season).map(names)));
		}
		Optional<HallPlan.Area> placed = origin
				.filter(o -> wing.dimension().equals(hubDimension))
				.map(o -> area(wing, o));
		return Optional.of(new HallPlan.Wing(
				gallery.id(), width(wing), depth(wing), tiles, placed));
	}

	private static int width(Bounds b) {
		// Bounds are inclusive at both ends, hence the +1: minX 10 and maxX 14 make width 5.
		return b.maxX() - b.minX() + 1;
	}

	private static int depth(Bounds b) {
		return b.maxZ() - b.minZ() + 1;
	}

	private static Optional<Bounds> around(List<Bounds> cells) {
		if (cells.isEmpty()) {
			return Optional.empty();
		}
		// Builds the smallest box holding every cell box, taking the first box's dimension; Y is
		// combined along with X and Z.
		Bounds first = cells.getFirst();
		int minX = first.minX(), minY = first.minY(), minZ = first.minZ();
		int maxX = first.maxX(), maxY = first.maxY(), maxZ = first.maxZ();
		for (Bounds b : cells) {
			minX = Math.min(minX, b.minX());
			minY = Math.min(minY, b.minY());
			minZ = Math.min(minZ, b.minZ());
			maxX = Math.max(maxX, b.maxX());
			maxY = Math.max(maxY, b.maxY());
			maxZ = Math.max(maxZ, b.maxZ());
		}
		return Optional.of(new Bounds(first.dimension(), minX, minY, minZ, maxX, maxY, maxZ));
	}
}
