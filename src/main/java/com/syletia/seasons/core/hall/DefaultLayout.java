/*
 * Works out, without touching the world, where a starting cell's anchors go, measured from the
 * side chosen as its door. `door` picks that side from a gate, from openings just outside, from a
 * direction, or else north. `plan` measures the cell through a `Frame`, returns `TooSmall` when
 * any side is under three, and otherwise walks `TYPES` in order, skipping types the gallery
 * already has. It gathers the blocks to put down, the anchors to add and the types that found no
 * place into a `Plan`. A shared `taken` list holds the existing anchors plus each new placement,
 * so later types never land on earlier ones; `standing` finds the nearest free spot when a fixed
 * one is unavailable.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Where a starting Hall's things go: the figure two thirds of the way in,
 * the plaque at the centre of the back wall, the archive and the trophy on
 * either side of the figure's row, the entry at the door. Pure: a
 * {@link Plan} of blocks and anchors to apply, or a verdict that the cell is
 * too small.
 *
 * It only lays out what is missing: an anchor type a gallery already has is
 * left alone, and a type that finds no place comes back in the plan's
 * {@code missed} list.
 */
public final class DefaultLayout {

    /** The blocks the layout puts down: a pedestal under the trophy and a
     *  barrel for the archive. */
    public static final String PEDESTAL_BLOCK = "minecraft:polished_andesite";
    public static final String ARCHIVE_BLOCK = "minecraft:barrel[facing=up]";

    /** The anchor types the layout places, in placement order. */
    public static final List<AnchorType> TYPES =
        List.of(AnchorType.FIGURE, AnchorType.PLAQUE,
                AnchorType.ARCHIVE, AnchorType.TROPHY, AnchorType.ENTRY);

    /** The smallest width, depth and height a cell may have. */
    public static final int MIN_SIZE = 3;

    /**
     * Only static methods; never instantiated.
     */
    private DefaultLayout() {
    }

    /**
     * A cell measured from its door: {@code across} along the door wall,
     * {@code deep} away from it, and {@code high}.
     */
    private static final class Frame {
        final Bounds bounds;
        final PlaqueFit.Facing door;
        final int across;
        final int deep;
        final int high;

        /**
         * A door on the north or south lies along X, so across is the X size and deep the Z size;
         * east and west swap the two. Sizes count blocks inclusively: minX 10 and maxX 14 give 5.
         */
        Frame(Bounds bounds, PlaqueFit.Facing door) {
            this.bounds = bounds;
            this.door = door;
            int sizeX = bounds.maxX() - bounds.minX() + 1;
            int sizeZ = bounds.maxZ() - bounds.minZ() + 1;
            boolean alongZ = door == PlaqueFit.Facing.NORTH || door == PlaqueFit.Facing.SOUTH;
            this.across = alongZ ? sizeX : sizeZ;
            this.deep = alongZ ? sizeZ : sizeX;
            this.high = bounds.maxY() - bounds.minY() + 1;
        }

        /** The block
         *  {@code w} blocks across, {@code d} blocks in from the door wall
         *  and {@code up} above the floor. */
        Position at(int w, int d, int up) {
            // Each door maps w and d onto world axes so that d grows away from the door wall; with
            // a north door on X 10..14, at(0, 0, 0) is x 14 on the minZ row.
            int y = bounds.minY() + up;
            return switch (door) {
                case NORTH -> Position.of(bounds.dimension(), bounds.maxX() - w, y, bounds.minZ() + d);
                case SOUTH -> Position.of(bounds.dimension(), bounds.minX() + w, y, bounds.maxZ() - d);
                case WEST -> Position.of(bounds.dimension(), bounds.minX() + d, y, bounds.minZ() + w);
                case EAST -> Position.of(bounds.dimension(), bounds.maxX() - d, y, bounds.maxZ() - w);
                // A facing outside the four sides counts w along X and d along Z from the low
                // corner.
                default -> Position.of(bounds.dimension(), bounds.minX() + w, y, bounds.minZ() + d);
            };
        }
    }

    /** What planning gives: a plan, or the measured size of a cell too small
     *  for one. */
    public sealed interface Outcome {
        record Planned(Plan plan) implements Outcome {
        }

        /** The cell's size when any side is under {@link #MIN_SIZE}. */
        record TooSmall(int across, int deep, int high) implements Outcome {
        }
    }

    /**
     * Everything this cell needs, in the order to place it.
     *
     * @param clear   whether the cell is emptied first.
     * @param blocks  the blocks to put down.
     * @param anchors the anchors to add.
     * @param missed  the anchor types that found no place.
     */
    public record Plan(boolean clear, Map<Position, String> blocks,
                       List<Anchor> anchors, List<AnchorType> missed) {
        /**
         * Copies into unmodifiable collections; the blocks keep their insertion order, so they
         * apply in the order planned.
         */
        public Plan {
            blocks = Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
            anchors = List.copyOf(anchors);
            missed = List.copyOf(missed);
        }

        /** Whether applying the plan changes any blocks. */
        public boolean changesBlocks() {
            return clear || !blocks.isEmpty();
        }

        /**
         * A plan that only lists missed types still counts as empty: it neither clears, puts
         * blocks nor adds anchors.
         */
        public boolean empty() {
            return !changesBlocks() && anchors.isEmpty();
        }
    }

    /**
     * The cell's door side: the side its gate lies on, failing that the side
     * with the most two-high openings along the floor just outside, failing
     * that the side facing {@code towards}, and failing that north.
     */
    public static PlaqueFit.Facing door(Bounds bounds, Optional<Bounds> gate,
                                        Optional<Position> towards,
                                        Predicate<Position> passable) {
        // A flat gate on or beyond a face decides the door outright; any other gate falls through
        // to counting openings.
        if (gate.isPresent()) {
            Optional<PlaqueFit.Facing> side = sideOf(bounds, gate.get());
            if (side.isPresent()) return side.get();
        }

        // Each side scores the floor blocks just outside it where both that block and the one
        // above are passable. Only a strictly higher score replaces the best, so ties keep the
        // earlier side in SIDES order, and no openings anywhere leave best null.
        PlaqueFit.Facing best = null;
        int most = 0;
        for (PlaqueFit.Facing side : PlaqueFit.Facing.SIDES) {
            int openings = 0;
            for (Position at : face(bounds, side)) {
                Position above = offset(at, 0, 1, 0);
                if (passable.test(at) && passable.test(above)) openings++;
            }
            if (openings > most) {
                most = openings;
                best = side;
            }
        }
        if (best != null) return best;

        if (towards.isPresent()) {
            // The centre adds one because each block spans a unit: X 10..14 gives 12.5. A target
            // at x 20, z 13 gives dx 7.5 and dz 0.5, so EAST; equal distances go to east or west.
            double cx = (bounds.minX() + bounds.maxX() + 1) / 2.0;
            double cz = (bounds.minZ() + bounds.maxZ() + 1) / 2.0;
            double dx = towards.get().x() - cx;
            double dz = towards.get().z() - cz;
            if (Math.abs(dx) >= Math.abs(dz)) {
                return dx >= 0 ? PlaqueFit.Facing.EAST : PlaqueFit.Facing.WEST;
            } else {
                return dz >= 0 ? PlaqueFit.Facing.SOUTH : PlaqueFit.Facing.NORTH;
            }
        }
        return PlaqueFit.Facing.NORTH;
    }
    /** The side of the cell a flat gate lies on or beyond, if any —
     *  NORTH is the low-Z side. */
    static Optional<PlaqueFit.Facing> sideOf(Bounds cell, Bounds gate) {
        // A gate one block thick in Z is checked first, so a single-block gate counts as north or
        // south when its Z qualifies. A gate on the cell's own first or last row also counts,
        // since the tests use <= and >=.
        if (gate.minZ() == gate.maxZ()) {
            if (gate.minZ() <= cell.minZ()) return Optional.of(PlaqueFit.Facing.NORTH);
            if (gate.minZ() >= cell.maxZ()) return Optional.of(PlaqueFit.Facing.SOUTH);
        }
        if (gate.minX() == gate.maxX()) {
            if (gate.minX() <= cell.minX()) return Optional.of(PlaqueFit.Facing.WEST);
            if (gate.minX() >= cell.maxX()) return Optional.of(PlaqueFit.Facing.EAST);
        }
        return Optional.empty();
    }

    /** The row of floor-level blocks just outside one side of the cell. */
    private static List<Position> face(Bounds bounds, PlaqueFit.Facing side) {
        // Any facing other than the four sides yields an empty list.
        List<Position> out = new ArrayList<>();
        int y = bounds.minY();
        switch (side) {
            case NORTH -> {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++)
                    out.add(Position.of(bounds.dimension(), x, y, bounds.minZ() - 1));
            }
            case SOUTH -> {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++)
                    out.add(Position.of(bounds.dimension(), x, y, bounds.maxZ() + 1));
            }
            case WEST -> {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                    out.add(Position.of(bounds.dimension(), bounds.minX() - 1, y, z));
            }
            case EAST -> {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                    out.add(Position.of(bounds.dimension(), bounds.maxX() + 1, y, z));
            }
        }
        return out;
    }

    /**
     * Keeps only the whole-block coordinates. This lets an existing anchor's yaw and exact
     * position match the block positions that Frame.at produces when taken is searched.
     */
    private static Position block(Position at) {
        return Position.of(at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    }

    private static Position offset(Position at, int dx, int dy, int dz) {
        return Position.of(at.dimension(), at.blockX() + dx, at.blockY() + dy, at.blockZ() + dz);
    }

    /** {@code at}, facing {@code yaw} with no pitch. */
    private static Position withYaw(Position at, float yaw) {
        return new Position(at.dimension(), at.x(), at.y(), at.z(), yaw, 0f);
    }

    /** A yaw wrapped into (-180, 180]. */
    private static float wrap(float yaw) {
        // The double modulo first brings negatives into [0, 360): -90 becomes 270 and then -90;
        // 540 becomes 180 and stays 180.
        float normal = ((yaw % 360f) + 360f) % 360f;
        return normal > 180f ? normal - 360f : normal;
    }

    /**
     * Lay out, or re-lay-out, one cell: the anchors of {@link #TYPES} the
     * cell is still missing. A type that finds no place comes back in
     * {@code missed}.
     *
     * @param bounds    the cell.
     * @param door      which side is the door ({@link #door}).
     * @param existing  the anchors the gallery already has.
     * @param mayBuild  whether the archive barrel and the trophy pedestal may
     *                  be put down.
     * @param clear     whether to empty the cell first; only done when
     *                  {@code mayBuild} holds too.
     * @param passable  whether a block is open.
     */
    public static Outcome plan(Bounds bounds, PlaqueFit.Facing door,
                               List<Anchor> existing, boolean mayBuild, boolean clear,
                               Predicate<Position> passable) {
        Frame frame = new Frame(bounds, door);
        // The sizes are reported across, deep and high as seen from the door, not as X, Y and Z.
        if (frame.across < MIN_SIZE || frame.deep < MIN_SIZE || frame.high < MIN_SIZE) {
            return new Outcome.TooSmall(frame.across, frame.deep, frame.high);
        }

        // Only a cell that may be built in is cleared; a cleared cell is open
        // everywhere.
        boolean clearing = clear && mayBuild;
        // When the cell is emptied first, every block counts as open, so only taken can turn a
        // spot away.
        Predicate<Position> open = clearing ? at -> true : passable;

        Set<AnchorType> has = EnumSet.noneOf(AnchorType.class);
        List<Position> taken = new ArrayList<>();
        // An existing anchor's type is skipped below, and its block stays occupied for the new
        // ones.
        for (Anchor anchor : existing) {
            has.add(anchor.type());
            taken.add(block(anchor.at()));
        }

        // For an even width the centre leans to the low side: across 4 gives 1, across 5 gives 2.
        int centre = (frame.across - 1) / 2;
        // The figure stands about two thirds of the way in from the door.
        int figureRow = Math.min(frame.deep - 1, Math.max(1, Math.round((frame.deep - 1) * 2f / 3f)));
        int back = frame.deep - 1; // the back wall, seen from the door
        // The archive and trophy sit side blocks either side of the centre, which always stays
        // inside: across 3 uses w 0 and 2, and across 5 uses w 0 and 4.
        int side = frame.across >= 5 ? 2 : 1;
        // The plaque rises with the ceiling, up to two blocks above the floor.
        int plaqueUp = Math.max(0, Math.min(2, frame.high - 4));

        float facingOut = door.yaw();          // figure, plaque and trophy face the door's way
        float facingIn = wrap(door.yaw() + 180f); // the entry faces the other way

        Map<Position, String> blocks = new LinkedHashMap<>();
        List<Anchor> added = new ArrayList<>();
        List<AnchorType> missed = new ArrayList<>();

        // The order of TYPES matters: the figure claims its spot before the plaque, archive,
        // trophy and entry are checked against taken.
        for (AnchorType type : TYPES) {
            if (has.contains(type)) continue;
            switch (type) {
                case FIGURE -> {
                    // The figure needs two open blocks, hence freeAbove. A spot where this plan
                    // puts a block is dropped, and the type is then missed rather than searched
                    // again.
                    Optional<Position> spot = standing(frame, centre, figureRow, 0, open,
                            taken, true).filter(spare -> !blocks.containsKey(spare));
                    spot.ifPresentOrElse(at -> {
                        added.add(Anchor.of(AnchorType.FIGURE, withYaw(at, facingOut)));
                        taken.add(at);
                    }, () -> missed.add(type));
                }
                case ENTRY -> {
                    // In the row along the door wall.
                    Optional<Position> spot = standing(frame, centre, 0, 0, open,
                            taken, true).filter(spare -> !blocks.containsKey(spare));
                    spot.ifPresentOrElse(at -> {
                        added.add(Anchor.of(AnchorType.ENTRY, withYaw(at, facingIn)));
                        taken.add(at);
                    }, () -> missed.add(type));
                }
                case PLAQUE -> {
                    // The centre of the back wall.
                    Position at = frame.at(centre, back, plaqueUp);
                    // In a cleared cell passable is not consulted, but a taken block still sends
                    // the plaque to the search.
                    if (taken.contains(at) || (!clearing && !passable.test(at))) {
                        // Taken, or blocked in a cell not cleared: the nearest
                        // free spot at the same height instead.
                        Optional<Position> spot = standing(frame, centre, back, plaqueUp,
                                open, taken, false);
                        if (spot.isEmpty()) {
                            missed.add(type);
                            // Skips to the next type without adding a plaque.
                            continue;
                        }
                        at = spot.get();
                    }
                    // Only the plaque also carries the door as its facing.
                    added.add(Anchor.of(AnchorType.PLAQUE, withYaw(at, facingOut))
                            .withFacing(Optional.of(door)));
                    taken.add(at);
                }
                case ARCHIVE -> {
                    // In the figure's row, to one side of the centre. Without
                    // building, a block already standing there serves.
                    Position at = frame.at(centre - side, figureRow, 0);
                    if (taken.contains(at)) {
                        missed.add(type);
                    } else if (clearing || (mayBuild && passable.test(at))) {
                        blocks.put(at, ARCHIVE_BLOCK);
                        added.add(Anchor.of(AnchorType.ARCHIVE, at));
                        taken.add(at);
                    } else if (!passable.test(at)) {
                        added.add(Anchor.of(AnchorType.ARCHIVE, at));
                        taken.add(at);
                    } else {
                        missed.add(type);
                    }
                }
                case TROPHY -> {
                    // The side opposite the archive, on a pedestal.
                    Position pedestal = frame.at(centre + side, figureRow, 0);
                    Position top = frame.at(centre + side, figureRow, 1);
                    // Either block being taken rules the trophy out, since the pedestal and the
                    // trophy above it come as a pair.
                    if (taken.contains(top) || taken.contains(pedestal)) {
                        missed.add(type);
                    } else if (clearing || (mayBuild && passable.test(pedestal) && passable.test(top))) {
                        blocks.put(pedestal, PEDESTAL_BLOCK);
                        added.add(Anchor.of(AnchorType.TROPHY, withYaw(top, facingOut)));
                        taken.add(top);
                        taken.add(pedestal);
                    } else if (passable.test(top) && !passable.test(pedestal)) {
                        added.add(Anchor.of(AnchorType.TROPHY, withYaw(top, facingOut)));
                        taken.add(top);
                    } else {
                        missed.add(type);
                    }
                }
            }
        }
        // The plan records clearing, not clear, so a clear request without mayBuild produces a
        // plan that does not empty the cell.
        return new Outcome.Planned(new Plan(clearing, blocks, added, missed));
    }

    /**
     * The free, open block at height {@code up} nearest to ({@code across},
     * {@code row}), by block distance, then by row distance, then by width.
     * {@code freeAbove} demands the block above be open and inside the cell
     * too.
     */
    private static Optional<Position> standing(Frame frame, int across, int row,
                                               int up, Predicate<Position> open,
                                               List<Position> taken, boolean freeAbove) {
        // Every (w, d) of the floor plan is a candidate. They are sorted by block distance, then
        // by row distance, then by lower w. Around (2, 4), the order runs (2, 4), then (1, 4) and
        // (3, 4), then (2, 3) and (2, 5), the stable sort keeping d 3 ahead of d 5.
        List<int[]> spots = new ArrayList<>();
        for (int w = 0; w < frame.across; w++) {
            for (int d = 0; d < frame.deep; d++) spots.add(new int[]{w, d});
        }
        spots.sort(Comparator.comparingInt((int[] c) -> Math.abs(c[0] - across) + Math.abs(c[1] - row))
                .thenComparingInt(c -> Math.abs(c[1] - row))
                .thenComparingInt(c -> c[0]));
        for (int[] s : spots) {
            Position at = frame.at(s[0], s[1], up);
            if (taken.contains(at) || !open.test(at)) continue;
            // The block above must be below the cell's top as well as open; at up = high - 1 no
            // spot qualifies.
            if (freeAbove && (up + 1 >= frame.high || !open.test(offset(at, 0, 1, 0)))) continue;
            return Optional.of(at);
        }
        return Optional.empty();
    }
}
