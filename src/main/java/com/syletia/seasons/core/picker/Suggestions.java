/*
 * Picks up to count map positions, one per equal angular slice of the ring. Each slice is searched
 * along concentric circles STEP blocks apart inside the ring. Each GOOD point is scored on nearby
 * biome variety, with a penalty for a biome already suggested and a term for stronghold distance.
 * Slices are decided in order, so the used-biome penalty only affects later slices.
 */
package com.syletia.seasons.core.picker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Suggests map positions on good ground within the ring, preferring varied surroundings, biomes not
 * already suggested, and distance from the nearest stronghold.
 */
final class Suggestions {
	private static final int STEP = 256;
	/** Samples either side of a candidate in each axis when weighing how much biome it could see. */
	private static final int AROUND = 3;

	private Suggestions() {
	}

	static List<int[]> pick(final PickerMap map, final Survey.Result survey, final int count) {
		final List<int[]> out = new ArrayList<>();
		if (count <= 0) {
			return out;
		}

		/* One suggestion per equal slice of the ring, so they spread around it. */
		final Set<String> used = new HashSet<>();
		final int from = map.settings().ringFrom();
		final int to = map.settings().ringTo();
		for (int slice = 0; slice < count; slice++) {
			final double start = Math.PI * 2 * slice / count;
			final double end = Math.PI * 2 * (slice + 1) / count;
			int[] best = null;
			double bestScore = Double.NEGATIVE_INFINITY;
			for (int r = from + STEP; r <= to - STEP; r += STEP) {
				// This angle step gives about STEP blocks of arc at radius r. At r 1000 it is
				// 0.256 radians, so a quarter slice of about 1.57 radians gets six samples.
				final double arc = (double) STEP / r;
				for (double a = start + arc / 2; a < end; a += arc) {
					final int x = (int) Math.round(Math.cos(a) * r);
					final int z = (int) Math.round(Math.sin(a) * r);
					if (map.kind(x, z) != PickerMap.Kind.GOOD) {
						continue;
					}
					final Optional<String> biome = survey.biome(x, z);
					double score = variety(survey, x, z);
					if (biome.isPresent() && used.contains(biome.get())) {
						score -= 4;
					}
					// The distance as a fraction of strongholdReach is subtracted, so a nearer
					// stronghold costs less. With no stronghold known, a flat 1 is taken off.
					score -= map.nearestStronghold(x, z)
							.map(s -> Math.hypot(x - s.x(), z - s.z()) / map.settings().strongholdReach())
							.orElse(1.0);
					if (score > bestScore) {
						bestScore = score;
						best = new int[] {x, z};
					}
				}
			}
			// A slice with no GOOD point on any circle adds nothing, so fewer than count positions
			// can come back.
			if (best != null) {
				out.add(best);
				survey.biome(best[0], best[1]).ifPresent(used::add);
			}
		}
		return out;
	}

	/** Distinct biomes within a few samples around the point. */
	private static double variety(final Survey.Result survey, final int x, final int z) {
		final Set<String> seen = new HashSet<>();
		// Neighbours sit on a 7 by 7 grid spaced at the survey's resolution, so the score runs
		// from 0 to 49. It is 0 when no biome layer was sampled.
		final int step = survey.resolution();
		for (int dx = -AROUND; dx <= AROUND; dx++) {
			for (int dz = -AROUND; dz <= AROUND; dz++) {
				survey.biome(x + dx * step, z + dz * step).ifPresent(seen::add);
			}
		}
		return seen.size();
	}
}
