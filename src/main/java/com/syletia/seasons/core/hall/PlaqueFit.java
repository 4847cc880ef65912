/*
 * Works out how large a text display should be and where it stands relative to a block. size
 * measures the visible text in blocks at scale one. place then chooses a wall mount in front of a
 * solid two-block column, a free-turning display floating above the block, or a fixed-facing
 * display at that same floating spot. For wall and fixed placements the scale is multiplied by 0.9
 * and rounded to two decimals until every cell the board crosses is non-solid or MIN is reached,
 * and Fit reports whether the final scale clears. All world checks go through the caller's solid
 * predicate, so the class holds no state.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A plaque's size from its words, in display units, and where it
 * stands: on a wall, floating above its block, or fixed facing one way.
 *
 * <p>When the asked scale does not fit, it is stepped down until it
 * does or reaches {@link #MIN}.
 */
public final class PlaqueFit {

    /** How far above its block a floating plaque stands. */
    static final double FLOATING = 1.2;

    /** The smallest scale the step search goes down to. */
    public static final double MIN = 0.25;

    /** How far out from the block's centre a wall plaque stands. */
    static final double IN_FRONT = 0.52;

    /** One pixel of a display at scale one. */
    private static final double PIXEL = 0.025;

    /** Pixel width of one character. */
    private static final int CHAR = 6;

    /** Pixel height of one line. */
    private static final int LINE = 10;

    /** A display line's pixel budget before it wraps. */
    private static final int WRAP = 200;

    /** Factor each step of the scale search multiplies by. */
    private static final double STEP = 0.9;

    private PlaqueFit() {}

    /** Compass faces a plaque can face. */
    public enum Facing {
        /**
         * dx and dz are the unit step toward the neighbouring cell this face looks out on, and yaw
         * is the display's rotation.
         */
        NORTH("north", 0, -1, 180f),
        SOUTH("south", 0, 1, 0f),
        WEST("west", -1, 0, 90f),
        EAST("east", 1, 0, -90f),
        /**
         * UP has no offset and is left out of SIDES; place treats an asked UP only as a request
         * not to wall-mount and never uses it as the face.
         */
        UP("up", 0, 0, 0f);

        /**
         * The order in which guess scores sides; a tie keeps the earlier side, since only a
         * strictly higher score replaces the best.
         */
        static final List<Facing> SIDES = List.of(NORTH, SOUTH, WEST, EAST);

        private final String id;
        private final int dx;
        private final int dz;
        private final float yaw;

        Facing(final String id, final int dx, final int dz, final float yaw) {
            this.id = id;
            this.dx = dx;
            this.dz = dz;
            this.yaw = yaw;
        }

        /** The face's lower-case name. */
        public String id() {
            return this.id;
        }

        /** The yaw a display facing this way carries. */
        public float yaw() {
            return this.yaw;
        }

        /** The named face, matched case-insensitively, if it names one. */
        public static Optional<Facing> of(final String id) {
            for (final Facing facing : values()) {
                // The argument is lower-cased with the root locale, so the default locale's case
                // rules cannot change the match; a null argument throws.
                if (facing.id.equals(id.toLowerCase(Locale.ROOT))) {
                    return Optional.of(facing);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * One fitting outcome: the asked scale, the scale that stands, and
     * whether the shown scale fits.
     */
    public record Fit(double asked, double shown, boolean fits) {}

    /**
     * A plaque's placement: where it stands, whether it has a fixed
     * facing, the fitting outcome, and the facing if it was guessed.
     */
    public record Placed(Position at, boolean fixed, Fit fit, Optional<Facing> guessed) {}

    /**
     * Places a display: on a wall when the block and the one above it
     * are solid (unless facing up was asked), else floating above the
     * block if it can turn freely, else fixed to one face.
     */
    public static Placed place(final Position block, final Optional<Facing> facing,
                               final Optional<Bounds> inside, final Message text,
                               final double asked, final Predicate<Position> solid) {
        // Board width and height in blocks at scale one.
        final double[] size = size(text);
        final boolean mounted = solid.test(block)
                && solid.test(offset(block, 0, 1, 0));
        // An asked UP skips the wall branch even beside a solid column.
        if (mounted && facing.filter(f -> f == Facing.UP).isEmpty()) {
            Optional<Facing> guessed = Optional.empty();
            final Facing face;
            if (facing.isPresent()) {
                face = facing.get();
            } else {
                // open is true, so a side whose neighbouring cell is solid is never chosen for the
                // board.
                face = guess(block, inside, solid, true);
                guessed = Optional.of(face);
            }
            return onWall(block, face, size, asked, solid, guessed);
        }
        // The floating spot is centred on the block, 1.2 above its base, and keeps the block
        // position's yaw.
        final Position above = new Position(block.dimension(), block.blockX() + 0.5,
                block.blockY() + FLOATING, block.blockZ() + 0.5, block.yaw(), 0f);
        if (turnsFreely(above, size, asked, solid)) {
            // A free-turning display takes the asked scale with no search, and fixed is false.
            return new Placed(above, false, new Fit(asked, asked, true), Optional.empty());
        }
        Optional<Facing> guessed = Optional.empty();
        final Facing face;
        // An asked side is kept as is; an asked UP still goes to guess but is not reported as
        // guessed, because guessed is set only when nothing was asked.
        if (facing.filter(f -> f != Facing.UP).isPresent()) {
            face = facing.get();
        } else {
            face = guess(block, inside, solid, false);
            if (facing.isEmpty()) {
                guessed = Optional.of(face);
            }
        }
        double scale = asked;
        // Example: asked 1.0 tries 0.9, 0.81, 0.73, 0.66 and so on, and the last step is clamped
        // to 0.25; an asked scale at or below MIN is checked once and kept.
        while (!fixedFits(above, face, size, scale, solid) && scale > MIN) {
            scale = Math.max(MIN, round(scale * STEP));
        }
        // Checked again because the loop can stop at MIN without clearing.
        final boolean fits = fixedFits(above, face, size, scale, solid);
        // Keeps the floating spot but takes the face's yaw.
        return new Placed(withYaw(above, face.yaw()), true,
                new Fit(asked, scale, fits), guessed);
    }

    /**
     * The wall: the display stands in front of the block's face,
     * vertically centred on it, at the largest stepped scale that fits.
     */
    private static Placed onWall(final Position block, final Facing face,
                                 final double[] size, final double asked,
                                 final Predicate<Position> solid,
                                 final Optional<Facing> guessed) {
        double scale = asked;
        while (!wallFits(block, face, size, scale, solid) && scale > MIN) {
            scale = Math.max(MIN, round(scale * STEP));
        }
        final boolean fits = wallFits(block, face, size, scale, solid);
        final double height = size[1] * scale;
        // Example: SOUTH (dz 1) sets the display 0.52 past the block centre, just beyond the face
        // at 0.5, and the bottom is lowered by half the scaled height so the board centres on the
        // block's mid-height.
        final Position at = new Position(block.dimension(),
                block.blockX() + 0.5 + face.dx * IN_FRONT,
                block.blockY() + 0.5 - height / 2,
                block.blockZ() + 0.5 + face.dz * IN_FRONT,
                face.yaw(), 0f);
        return new Placed(at, true, new Fit(asked, scale, fits), guessed);
    }

    /** Whether a wall display's board is clear in the layer of cells in front of the face. */
    private static boolean wallFits(final Position block, final Facing face,
                                    final double[] size, final double scale,
                                    final Predicate<Position> solid) {
        // Tests the neighbouring cell layer on the face's side, with the board centred on the
        // block's axis and at its mid-height.
        return clear(offset(block, face.dx, 0, face.dz), face,
                block.blockX() + 0.5, block.blockZ() + 0.5, size[0] * scale,
                block.blockY() + 0.5 - size[1] * scale / 2, size[1] * scale, solid);
    }

    /** Whether a fixed display's board at this scale is clear in its own layer. */
    private static boolean fixedFits(final Position at, final Facing face,
                                     final double[] size, final double scale,
                                     final Predicate<Position> solid) {
        // The layer is the cell holding the display's anchor point, and the board rises from
        // at.y().
        final Position layer = Position.of(at.dimension(), Math.floor(at.x()),
                Math.floor(at.y()), Math.floor(at.z()));
        return clear(layer, face, at.x(), at.z(), size[0] * scale,
                at.y(), size[1] * scale, solid);
    }

    /**
     * Whether every cell the board crosses in one vertical layer,
     * running across the face, is not solid.
     */
    private static boolean clear(final Position layer, final Facing face,
                                 final double middleX, final double middleZ,
                                 final double width, final double bottom,
                                 final double height, final Predicate<Position> solid) {
        // A north or south face runs the board along x; an east or west face runs it along z.
        final boolean alongX = face.dz != 0;
        final double middle = alongX ? middleX : middleZ;
        // The 1e-6 nudges stop an edge that lands exactly on a cell boundary from counting the
        // next cell: a width 1.0 board centred at 5.5 spans 5.0 to 6.0 and tests only cell 5.
        final int from = (int) Math.floor(middle - width / 2 + 1e-6);
        final int to = (int) Math.floor(middle + width / 2 - 1e-6);
        final int low = (int) Math.floor(bottom + 1e-6);
        final int high = (int) Math.floor(bottom + height - 1e-6);
        // The first solid cell in the column and row ranges ends the check.
        for (int along = from; along <= to; along++) {
            for (int y = low; y <= high; y++) {
                final Position at = alongX
                        ? Position.of(layer.dimension(), along, y, layer.blockZ())
                        : Position.of(layer.dimension(), layer.blockX(), y, along);
                if (solid.test(at)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether a display can turn a full circle at its scale: every
     * cell in the box its width sweeps, over its height, is not solid.
     */
    private static boolean turnsFreely(final Position at, final double[] size,
                                       final double scale,
                                       final Predicate<Position> solid) {
        // A square whose side equals the board width holds the whole circle the board's half-width
        // sweeps; the height runs up from at.y().
        final double radius = size[0] * scale / 2;
        final int x0 = (int) Math.floor(at.x() - radius + 1e-6);
        final int x1 = (int) Math.floor(at.x() + radius - 1e-6);
        final int z0 = (int) Math.floor(at.z() - radius + 1e-6);
        final int z1 = (int) Math.floor(at.z() + radius - 1e-6);
        final int y0 = (int) Math.floor(at.y() + 1e-6);
        final int y1 = (int) Math.floor(
                at.y() + size[1] * scale - 1e-6);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (solid.test(Position.of(at.dimension(), x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Guesses a facing: the side pointing most toward the centre of the
     * enclosing bounds (strongly preferring a neighbour inside them),
     * skipping solid neighbours when {@code open}; falls back to the
     * block's yaw when no side qualifies.
     */
    static Facing guess(final Position block, final Optional<Bounds> inside,
                        final Predicate<Position> solid, final boolean open) {
        // Adding one to max makes inclusive block bounds give the true middle: min 0 and max 9
        // give 5.0. Without bounds the block's own centre is used, so every side scores 0 and
        // SIDES order decides.
        final double cx = inside.map(b -> (b.minX() + b.maxX() + 1) / 2.0)
                .orElse(block.blockX() + 0.5);
        final double cz = inside.map(b -> (b.minZ() + b.maxZ() + 1) / 2.0)
                .orElse(block.blockZ() + 0.5);
        Facing best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (final Facing face : Facing.SIDES) {
            final Position next = offset(block, face.dx, 0, face.dz);
            if (open && solid.test(next)) {
                continue;
            }
            // The side's step dotted with the offset from the block centre to the bounds centre; a
            // centre 3 blocks east scores EAST 3, WEST -3, and NORTH and SOUTH 0.
            double score = face.dx * (cx - (block.blockX() + 0.5))
                    + face.dz * (cz - (block.blockZ() + 0.5));
            if (inside.isPresent() && inside.get().contains(next)) {
                // The bonus lets a side whose neighbour lies inside the bounds outrank directional
                // scores by 1000.
                score += 1000;
            }
            if (score > bestScore) {
                bestScore = score;
                best = face;
            }
        }
        // best is null only when open and all four neighbours are solid.
        if (best != null) {
            return best;
        }
        return fromYaw(block.yaw());
    }

    /** The compass face for a yaw, in quarter turns around the four sides. */
    static Facing fromYaw(final float yaw) {
        // Normalises even a negative yaw into 0 to 360, so -90 becomes 270 and gives EAST; the
        // bands centre on each face's own yaw, and everything else is SOUTH.
        final float normal = ((yaw % 360) + 360) % 360;
        if (normal >= 45 && normal < 135) {
            return Facing.WEST;
        } else if (normal >= 135 && normal < 225) {
            return Facing.NORTH;
        } else if (normal >= 225 && normal < 315) {
            return Facing.EAST;
        }
        return Facing.SOUTH;
    }

    /**
     * Returns width and height in blocks at scale one. Example: a 10-character line is 60 pixels,
     * giving width (60 + 2) * 0.025 = 1.55 and height (10 + 2) * 0.025 = 0.3; a 50-character line
     * is 300 pixels, so its width is capped at 200 and it wraps to 2 rows.
     */
    static double[] size(final Message text) {
        /* Substitute the placeholders and strip tags so only the
         * visible words are measured. */
        String filled = text.template();
        // Placeholders are filled before tags are stripped, so their values count toward the
        // width.
        for (final var value : text.placeholders().entrySet()) {
            filled = filled.replace("<" + value.getKey() + ">", value.getValue());
        }
        // Both break tags become real breaks first, since stripping would otherwise delete them as
        // plain tags.
        filled = filled.replace("<newline>", "\n").replace("<br>", "\n");
        final List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty lines, and each of them counts as a row.
        for (final String line : filled.split("\n", -1)) {
            // Removes anything between angle brackets; what remains is measured by character count
            // alone.
            lines.add(line.replaceAll("<[^>]*>", ""));
        }
        int pixels = 0;
        int rows = 0;
        for (final String line : lines) {
            final int full = line.length() * CHAR;
            pixels = Math.max(pixels, Math.min(full, WRAP));
            // An empty line still takes one row.
            rows += Math.max(1, (full + WRAP - 1) / WRAP);
        }
        final double width = (pixels + 2) * PIXEL;
        final double height = (rows * LINE + 2) * PIXEL;
        return new double[] {width, height};
    }

    /** A scale value rounded to two decimals, as text. */
    public static String text(final double size) {
        return Double.toString(round(size));
    }

    private static double round(final double size) {
        // Example: 0.729 becomes 0.73.
        return Math.round(size * 100) / 100.0;
    }

    private static Position offset(final Position block, final int dx,
                                   final int dy, final int dz) {
        // Works on whole block coordinates of the given position.
        return Position.of(block.dimension(), block.blockX() + dx,
                block.blockY() + dy, block.blockZ() + dz);
    }

    private static Position withYaw(final Position at, final float yaw) {
        // Pitch is reset to zero alongside the new yaw.
        return new Position(at.dimension(), at.x(), at.y(), at.z(), yaw, 0f);
    }
}
