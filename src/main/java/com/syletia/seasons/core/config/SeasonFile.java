/*
 * Holds one season's contents as an immutable value. The constructor copies zones and spawn
 * candidates into sorted, read-only maps, so every scan over them runs in key order. The shorter
 * constructors chain down one step at a time, each filling one missing piece with an empty
 * default, until this canonical one runs. Lookups go through those sorted maps: zoneHoldingSpawn
 * reuses zoneHolding, and both it and candidateIn return the first match in key order. The static
 * helpers measure horizontal distance from the origin using block centres, and the nested Game
 * records the versions seen, newest last.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.zone.UnlockCondition;
import com.syletia.seasons.core.zone.Zone;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A season file once read: which season, when it is planned to end, where players spawn, the zones it
 * is made of, what unlocks the homecoming, the named spawn candidates and what game it was generated
 * for. A plain value. Zone ids and candidate names are the map keys.
 */
public record SeasonFile(int season,
                         Optional<ZonedDateTime> plannedEnd,
                         Optional<Position> spawn,
                         Map<String, Zone> zones,
                         UnlockCondition homecoming,
                         Map<String, Position> spawnCandidates,
                         Game game
) {
    /** Overworld distance from the origin past which a position counts as beyond the strongholds. */
    public static final int STRONGHOLD_REACH = 24000;

    /**
     * Dimension id that beyondStrongholds compares exactly, so any other dimension string never
     * counts as beyond.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    /** What this season was generated for: each game version seen, the newest last. */
    public record Game(List<String> versions, boolean lastKnown, Optional<String> generatedOn) {
        /** No versions recorded. */
        public static final Game NONE = new Game(List.of(), false, Optional.empty());

        /** Written in place of an absent {@code generatedOn}, and read back as absent. */
        public static final String UNKNOWN = "unknown";

        /** Copies the versions; a blank or unknown {@code generatedOn} reads as absent. */
        public Game {
            // List.copyOf rejects a null list or null entries, and later changes to the caller's
            // list don't reach this record.
            versions = List.copyOf(versions);
            // SeasonFiles.writeGame writes UNKNOWN for an absent value, so filtering it here makes
            // a write-then-read give back empty rather than the literal word.
            generatedOn = generatedOn.filter(v -> !v.isBlank() && !v.equals(UNKNOWN));
        }

        /** This game, with the version recorded as the newest seen. Returns `this` when nothing changes. */
        public Game seen(String version) {
            // Only the newest entry is compared: seeing "1.21" again after ["1.21", "1.21.1"]
            // appends it, giving ["1.21", "1.21.1", "1.21"], while repeating "1.21.1" returns this
            // unchanged.
            if (!versions.isEmpty() && versions.getLast().equals(version)) return this;
            // A mutable copy is needed because versions is the unmodifiable list made in the
            // constructor.
            var next = new ArrayList<>(versions);
            next.add(version);
            return new Game(next, lastKnown, generatedOn);
        }

        /** The versions written for humans, e.g. "1.21, 1.21.1 or earlier". */
        public String describe() {
            // With no versions the result is the bare word and lastKnown is ignored.
            if (versions.isEmpty()) return UNKNOWN;
            // For example, ["1.21", "1.21.1"] with lastKnown true gives "1.21, 1.21.1 or earlier";
            // with lastKnown false the suffix is dropped.
            return String.join(", ", versions) + (lastKnown ? " or earlier" : "");
        }
    }

    /** A season with no recorded game. */
    public SeasonFile(int season,
                      Optional<ZonedDateTime> plannedEnd,
                      Optional<Position> spawn,
                      Map<String, Zone> zones,
                      UnlockCondition homecoming,
                      Map<String, Position> spawnCandidates) {
        this(season, plannedEnd, spawn, zones, homecoming, spawnCandidates, Game.NONE);
    }

    /** A candidate's name: a lowercase letter, then up to 31 lowercase letters, digits or hyphens. */
    public static final Pattern CANDIDATE_NAME = Pattern.compile("[a-z][a-z0-9-]{0,31}");

    public SeasonFile {
        // A TreeMap orders ids by natural String order, so the "first" zone in zoneHolding is the
        // one with the lowest id. The copy also detaches the record from the caller's map, and a
        // null key fails here.
        zones = Collections.unmodifiableMap(new TreeMap<>(zones));
        // Sorted the same way, so candidateIn picks the alphabetically first candidate that stands
        // in the zone.
        spawnCandidates = Collections.unmodifiableMap(new TreeMap<>(spawnCandidates));
    }

    /** A season with no spawn candidates. */
    public SeasonFile(int season,
                      Optional<ZonedDateTime> plannedEnd,
                      Optional<Position> spawn,
                      Map<String, Zone> zones,
                      UnlockCondition homecoming) {
        this(season, plannedEnd, spawn, zones, homecoming, Map.of());
    }

    /** A season with no zones and a manual homecoming. */
    public SeasonFile(int season, Optional<ZonedDateTime> plannedEnd, Optional<Position> spawn) {
        this(season, plannedEnd, spawn, Map.of(), new UnlockCondition.Manual());
    }

    /** A season with no spawn and no zones. */
    public SeasonFile(int season, Optional<ZonedDateTime> plannedEnd) {
        this(season, plannedEnd, Optional.empty());
    }

    /** The zone the spawn point sits in, if any. */
    public Optional<Zone> zoneHoldingSpawn() {
        return spawn.flatMap(this::zoneHolding);
    }

    /** The first zone containing a position, if any. */
    public Optional<Zone> zoneHolding(Position at) {
        return zones.values().stream().filter(zone -> zone.contains(at)).findFirst();
    }

    /** A position's horizontal distance from the origin, measured from the block's centre and floored. */
    public static long distanceFromOrigin(Position at) {
        // Block centres make the measure symmetric: blocks 0 and -1 both sit 0.5 from the axis.
        // For example, block (3, y, 3) gives hypot(3.5, 3.5) ≈ 4.95, which floors to 4.
        return (long) Math.floor(Math.hypot(at.blockX() + 0.5, at.blockZ() + 0.5));
    }

    /**
     * True for an overworld position farther from the origin than {@link #STRONGHOLD_REACH}. Positions in
     * other dimensions are never beyond.
     */
    public static boolean beyondStrongholds(Position at) {
        // The comparison is strict and uses the unfloored distance: block x = 24000, z = 0 has its
        // centre at 24000.5 and is beyond, while x = 23999 is not. The dimension check runs first
        // and short-circuits.
        return at.dimension().equals(OVERWORLD)
                && Math.hypot(at.blockX() + 0.5, at.blockZ() + 0.5) > STRONGHOLD_REACH;
    }

    /** The first spawn candidate standing in the zone, if any. */
    public Optional<Map.Entry<String, Position>> candidateIn(Zone zone) {
        return spawnCandidates.entrySet().stream().filter(c -> zone.contains(c.getValue())).findFirst();
    }

}
