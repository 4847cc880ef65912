/*
 * Builds a map of the overworld for choosing where a new season starts, from the season files. It
 * collects circles around earlier seasons' spawns and a deduplicated list of locked overworld
 * zones. kind ranks one column with ordered checks where the first match wins. verdict reuses the
 * same land, zone and stronghold helpers to collect every warning and note for one column, then
 * attaches kind. patches samples kind over a square grid of side 2 × bound and merges the results
 * into rectangles. The lists are copied on construction, so the map never changes afterwards.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.zone.Zone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

/**
 * The picker's view of the overworld: the land of earlier seasons, the locked
 * zones, the known strongholds, and the ring where a new season may begin.
 *
 * <p>{@link #verdict} judges a single column, and {@link #patches} groups the
 * cell grid into rectangles of one kind.
 */
public record PickerMap(
    SeasonsConfig.Picker settings,
    List<Land> lands,
    List<Locked> zones,
    List<Stronghold> strongholds,
    String gameVersion) {

    /**
     * List.copyOf rejects null elements, and it cuts the record off from later changes to the
     * caller's lists.
     */
    public PickerMap {
        lands = List.copyOf(lands);
        zones = List.copyOf(zones);
        strongholds = List.copyOf(strongholds);
    }

    /**
     * An earlier season's land: a circle around its overworld spawn point.
     */
    public record Land(int season, int x, int z, int radius, String versions, boolean current) {}

    /**
     * A locked overworld zone and the season it was read from.
     */
    public record Locked(int season, Zone zone) {}

    /**
     * A stronghold position.
     */
    public record Stronghold(int x, int z) {

        /**
         * A stronghold at the given position, rounded to the nearest multiple of 16 on each axis.
         */
        public static Stronghold rounded(Position at) {
            return new Stronghold(round(at.blockX()), round(at.blockZ()));
        }

        private static int round(int v) {
            // Rounds half up on the scaled value. For example, 23 gives 1.4375, which rounds to 1
            // and becomes 16; 24 gives 1.5 and becomes 32; -24 gives -1.5, which Math.round turns
            // into -1, so the result is -16.
            return Math.round(v / 16F) * 16;
        }
    }

    /**
     * What sits at a block column.
     */
    public enum Kind {
        /** Outside the usable ring. */
        OUTSIDE,
        /** Inside an earlier season's land, or a locked zone. */
        RED,
        /** Within the margin of an earlier season's land, or close to a locked zone. */
        NEAR,
        /** Clear, but the nearest stronghold is beyond reach. */
        FAR,
        /** Fine to begin here. */
        GOOD;

        /** The lower-case name of this kind. */
        public String id() {
            // Locale.ROOT keeps the id the same under any default locale.
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Build the map from the season files. Zones are read from every season
     * file; spawns only from the seasons before the given one.
     */
    public static PickerMap of(SeasonsConfig.Picker settings, Map<Integer, SeasonFile> seasons,
            int season, List<Stronghold> strongholds, String gameVersion) {
        var lands = new ArrayList<Land>();
        var zones = new ArrayList<Locked>();
        var seen = new HashSet<String>();
        // Seasons are sorted in ascending order, so lands follow season order and a duplicated
        // zone keeps the copy from its lowest season.
        for (var file : seasons.values().stream()
                .sorted(java.util.Comparator.comparingInt(SeasonFile::season)).toList()) {
            // Only seasons before the given one contribute land. Every circle uses the same radius
            // from settings, and current marks only the season directly before, season - 1.
            if (file.season() < season) {
                file.spawn()
                    .filter(at -> at.dimension().equals(OVERWORLD))
                    .ifPresent(at -> lands.add(new Land(file.season(), at.blockX(), at.blockZ(),
                        settings.seasonRadius(), file.game().describe(),
                        file.season() == season - 1)));
            }
            // Zones come from every file, including the given season and any later ones.
            for (var zone : file.zones().values()) {
                if (!zone.dimension().equals(OVERWORLD)) {
                    // Only overworld zones are part of the map.
                    continue;
                }
                // The dedup key joins the zone id and its shape text. The same id with a changed
                // shape is kept twice, while an exact repeat is dropped because seen.add returns
                // false.
                if (seen.add(zone.id() + "/" + describeShape(zone))) {
                    zones.add(new Locked(file.season(), zone));
                }
            }
        }
        return new PickerMap(settings, lands, zones, strongholds, gameVersion);
    }

    private static String describeShape(Zone zone) {
        return String.valueOf(zone.shape());
    }

    /**
     * How far from the origin the map reaches on each axis.
     */
    public int bound() {
        // For example, ringTo 5000 with margin 500 gives 5500, so the grid covers the margin band
        // outside the ring.
        return settings.ringTo() + settings.oldSeasonMargin();
    }

    /**
     * Is the column inside an earlier season's land or a locked zone?
     */
    private boolean red(int x, int z) {
        // Margin 0 means inside the circle itself, with the edge counted as inside.
        return inLand(x, z, 0).isPresent() || inZone(x, z).isPresent();
    }

    private Optional<Land> inLand(int x, int z, int margin) {
        // Keeps circles whose centre lies within radius + margin, then returns the one with the
        // closest centre. With a land at (0,0), radius 100 and margin 50, the point (120,0) is 120
        // away, which is at most 150, so that land is returned.
        return lands.stream()
            .filter(land -> Math.hypot(x - land.x(), z - land.z()) <= land.radius() + margin)
            .min(java.util.Comparator.comparingDouble(land -> Math.hypot(x - land.x(), z - land.z())));
    }

    private Optional<Locked> inZone(int x, int z) {
        // Containment is tested at the fixed height SURFACE only. The first match in list order
        // wins, which is the lowest season.
        return zones.stream()
            .filter(locked -> locked.zone().shape().contains(x, SURFACE, z)).findFirst();
    }

    /**
     * Samples points in {@link #DIRECTIONS} directions around the column, at four
     * steps out to the margin, and returns the first zone one of them falls in.
     */
    private Optional<Locked> nearZone(int x, int z, int margin) {
        for (int i = 0; i < DIRECTIONS; i++) {
            double angle = 2 * Math.PI * i / DIRECTIONS;
            for (int step = 1; step <= 4; step++) {
                // With margin 200, the four sample rings lie at 50, 100, 150 and 200 blocks,
                // giving 64 probes in all. A margin of 0 probes only the column itself.
                double reach = margin * step / 4.0;
                int px = (int) Math.round(x + Math.cos(angle) * reach);
                int pz = (int) Math.round(z + Math.sin(angle) * reach);
                var found = inZone(px, pz);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    public Optional<Stronghold> nearestStronghold(int x, int z) {
        // Empty when no strongholds are known.
        return strongholds.stream()
            .min(java.util.Comparator.comparingDouble(s -> Math.hypot(x - s.x(), z - s.z())));
    }

    /**
     * The kind of a block column, used both by the map and by the verdict.
     */
    public Kind kind(int x, int z) {
        double from = Math.hypot(x, z);
        // Uses the unrounded distance, and both ring edges count as inside. With ringFrom 1000,
        // the column (600,800) is exactly 1000 away and passes.
        if (from < settings.ringFrom() || from > settings.ringTo()) {
            return Kind.OUTSIDE;
        }
        // The order sets priority: a column inside a zone is RED even when it is also near land or
        // far from a stronghold.
        if (red(x, z)) {
            return Kind.RED;
        }
        if (inLand(x, z, settings.oldSeasonMargin()).isPresent()) {
            return Kind.NEAR;
        }
        // The emptiness check skips the 64 probes when there are no zones at all.
        if (!zones.isEmpty() && nearZone(x, z, settings.oldSeasonMargin()).isPresent()) {
            return Kind.NEAR;
        }
        // With no strongholds a column can never be FAR, and it falls through to GOOD.
        if (!strongholds.isEmpty()) {
            // A value is present here because the list was just checked to be non-empty.
            var s = nearestStronghold(x, z).orElseThrow();
            if (Math.hypot(x - s.x(), z - s.z()) > settings.strongholdReach()) {
                return Kind.FAR;
            }
        }
        return Kind.GOOD;
    }

    /**
     * Everything worth telling a player about one block column.
     *
     * @param warnings reasons the column is a poor choice, empty when it is fine
     * @param notes    context that is worth knowing but not a reason to refuse
     */
    public record Verdict(
            int x, int z,
            Optional<String> biome,
            Optional<Stronghold> stronghold,
            OptionalLong strongholdDistance,
            Optional<Land> nearest,
            OptionalLong nearestDistance,
            long fromOrigin,
            Kind kind,
            List<Message> warnings,
            List<Message> notes) {

        public Verdict {
            warnings = List.copyOf(warnings);
            notes = List.copyOf(notes);
        }

        /**
         * Only warnings decide this. Notes never make a column bad.
         */
        public boolean good() {
            return warnings.isEmpty();
        }

        public Message headline(Messages messages) {
            // The first warning is the first one added, and verdict adds them in this order: ring,
            // zone, land, near zone, stronghold.
            return warnings.isEmpty() ? messages.get("picker.verdict.good") : warnings.getFirst();
        }
    }

    /**
     * Judge one block column on its merits.
     */
    public Verdict verdict(int x, int z, Optional<String> biome, Messages messages) {
        var warnings = new ArrayList<Message>();
        var notes = new ArrayList<Message>();
        // The distance is rounded to whole blocks before the ring checks. For example, 1000.4
        // becomes 1000.
        long fromOrigin = Math.round(Math.hypot(x, z));

        if (fromOrigin < settings.ringFrom()) {
            warnings.add(messages.get("picker.verdict.too-near-origin",
                "distance", blocks(fromOrigin), "ring", blocks(settings.ringFrom())));
        } else if (fromOrigin > settings.ringTo()) {
            warnings.add(messages.get("picker.verdict.too-far-out",
                "distance", blocks(fromOrigin), "ring", blocks(settings.ringTo())));
        }

        Optional<Locked> zone = inZone(x, z);
        zone.ifPresent(locked -> warnings.add(
            messages.get("picker.verdict.in-zone", "zone", locked.zone().displayName())));

        // This uses the margin, so a single too-close warning covers both being inside a land and
        // being within its margin.
        Optional<Land> land = inLand(x, z, settings.oldSeasonMargin());
        land.ifPresent(
            l -> warnings.add(messages.get("picker.verdict.too-close", "season", Integer.toString(l.season()))));

        // The near-zone probe runs only when the column is neither in a zone nor near land, which
        // avoids a redundant warning.
        if (zone.isEmpty() && land.isEmpty()) {
            nearZone(x, z, settings.oldSeasonMargin()).ifPresent(
                locked -> warnings.add(messages.get("picker.verdict.near-zone", "zone", locked.zone().displayName())));
        }

        Optional<Stronghold> stronghold = nearestStronghold(x, z);
        OptionalLong strongholdDistance = stronghold
            .map(s -> OptionalLong.of(Math.round(Math.hypot(x - s.x(), z - s.z()))))
            .orElse(OptionalLong.empty());
        // A distance exactly equal to strongholdReach is not a warning.
        if (strongholdDistance.isPresent()
                && strongholdDistance.getAsLong() > settings.strongholdReach()) {
            warnings.add(messages.get("picker.verdict.stronghold-far",
                "distance", blocks(strongholdDistance.getAsLong()),
                "reach", blocks(settings.strongholdReach())));
        } else if (strongholdDistance.isEmpty()) {
            // Having no strongholds at all yields a note, not a warning.
            notes.add(messages.get("picker.verdict.no-stronghold"));
        }

        // Nearest is judged by distance to the centre, ignoring radius, unlike inLand.
        Optional<Land> nearest = lands.stream()
            .min(java.util.Comparator.comparingDouble(l -> Math.hypot(x - l.x(), z - l.z())));
        OptionalLong nearestDistance = nearest
            .map(l -> OptionalLong.of(Math.round(Math.hypot(x - l.x(), z - l.z()))))
            .orElse(OptionalLong.empty());

        // Note nearby earlier seasons whose game versions differ from the current one.
        for (var l : lands) {
            // Measured from the circle's edge, so it is negative inside the land.
            double away = Math.hypot(x - l.x(), z - l.z()) - l.radius();
            // With margin 500, a land of radius 1000 whose centre is 1800 away has away = 800,
            // which is at most 1000. It is noted when its versions text lacks gameVersion as a
            // substring and is not "unknown".
            if (away <= settings.oldSeasonMargin() * 2.0
                    && !l.versions().contains(gameVersion) && !l.versions().equals("unknown")) {
                notes.add(messages.get("picker.verdict.older-edge",
                    "season", Integer.toString(l.season()), "versions", l.versions()));
            }
        }
        // kind is computed separately, so it can be GOOD only when its own checks pass.
        return new Verdict(x, z, biome, stronghold, strongholdDistance, nearest,
            nearestDistance, fromOrigin, kind(x, z), warnings, notes);
    }

    /**
     * 5036 -> "5,036".
     */
    public static String blocks(long distance) {
        // Grouping uses commas under Locale.ROOT. Negative values keep the sign, so -1234 becomes
        // "-1,234".
        return String.format(Locale.ROOT, "%,d", distance);
    }

    /**
     * Turn the map into rectangles: each row is split into runs of one kind,
     * and runs with the same kind and edges in consecutive rows are merged.
     */
    public List<Patch> patches(int cell, Set<Kind> kinds) {
        int b = bound();
        // Uses integer division, and cell must be non-zero or an ArithmeticException is thrown.
        // With b = 5500 and cell = 1000, n = 12 and rows start at z = -5500, so the last cell
        // spans 5500 to 6500.
        int n = 2 * b / cell + 1;
        var open = new ArrayList<Patch>();
        var done = new ArrayList<Patch>();
        for (int row = 0; row < n; row++) {
            int z = -b + row * cell;
            var runs = new ArrayList<Patch>();
            Kind current = null;
            int start = 0;
            // The extra column at n gives k = null, which differs from any kind and so flushes the
            // last run of the row.
            for (int col = 0; col <= n; col++) {
                Kind k = col < n
                    ? kind(-b + col * cell + cell / 2, z + cell / 2)
                    : null;
                if (k != current) {
                    // Runs of kinds not in the set are dropped, but they still end the run before
                    // them.
                    if (current != null && kinds.contains(current)) {
                        runs.add(new Patch(current, -b + start * cell, z, -b + col * cell,
                            z + cell));
                    }
                    current = k;
                    start = col;
                }
            }
            var still = new ArrayList<Patch>();
            for (var p : open) {
                // An open patch extends only when a run of the same kind has exactly the same x
                // edges.
                var below = runs.stream()
                    .filter(r -> r.kind() == p.kind() && r.minX() == p.minX() && r.maxX() == p.maxX())
                    .findFirst();
                if (below.isPresent()) {
                    // Removing the matched run stops it from extending a second open patch or also
                    // starting a new one.
                    runs.remove(below.get());
                    still.add(new Patch(p.kind(), p.minX(), p.minZ(), p.maxX(),
                        below.get().maxZ()));
                } else {
                    // An open patch with no matching run in this row is finished.
                    done.add(p);
                }
            }
            // Runs left unmatched start new patches in this row.
            still.addAll(runs);
            open = still;
        }
        // Patches still open after the last row are finished here.
        done.addAll(open);
        return done;
    }

    /**
     * One rectangle of the map with its kind and edges.
     */
    public record Patch(Kind kind, int minX, int minZ, int maxX, int maxZ) {}

    /**
     * Compared by equals against both spawn and zone dimensions.
     */
    public static final String OVERWORLD = "minecraft:overworld";
    /**
     * The single y level at which zone shapes are tested.
     */
    private static final int SURFACE = 64;
    /**
     * Probe directions are 360 / 16 = 22.5 degrees apart.
     */
    private static final int DIRECTIONS = 16;
}
