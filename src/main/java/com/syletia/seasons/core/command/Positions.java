package com.syletia.seasons.core.command;

import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A block spelled out among the words of a command.
 *
 * <p>{@code here} is the block the player stands in; otherwise three numbers name a block, either
 * as plain coordinates, as {@code ~} offsets from where the player stands (mixable with plain
 * ones), or all three as {@code ^left up ahead} relative to where the player faces.
 */
public final class Positions {

    public static final String HERE = "here";
    public static final String SELECTION = "sel";

    public static final String BAD = "position.bad";

    public static final String CONSOLE = "position.console";

    private Positions() {
    }

    /**
     * A place read out of the words.
     */
    public sealed interface Read {

        /**
         * The block, and how many words it covered.
         */
        record Block(Position block, int used) implements Read {
        }

        /**
         * The message key for why the words didn't read as a place.
         */
        record Failed(String messageKey) implements Read {
        }
    }

    /**
     * Read a block from the words at {@code from}: {@code here}, or three numbers.
     *
     * <p>Relative forms need {@code origin}; without one they fail with {@link #CONSOLE}.
     *
     * @param dimension the world the block is in, which no written coordinate carries
     */
    public static Read block(List<String> words, int from, Optional<Position> origin,
                             String dimension) {
        if (from >= words.size()) {
            return new Read.Failed(BAD);
        }
        if (words.get(from).equals(HERE)) {
            // The block the player stands in, without their facing.
            if (origin.isEmpty()) {
                return new Read.Failed(CONSOLE);
            }
            Position at = origin.get();
            return new Read.Block(Position.of(dimension, at.blockX(), at.blockY(),
                    at.blockZ()), 1);
        }
        if (from + 3 > words.size()) {
            return new Read.Failed(BAD);
        }
        List<String> parts = words.subList(from, from + 3);
        // Mixed systems do not average into a place; they read as nothing.
        long local = parts.stream().filter(p -> p.startsWith("^")).count();
        if (local == 3) {
            return local(parts, origin, dimension);
        }
        if (local > 0) {
            return new Read.Failed(BAD);
        }
        var value = new double[3];
        for (int i = 0; i < 3; i++) {
            String part = parts.get(i);
            Optional<Double> number;
            if (part.startsWith("~")) {
                if (origin.isEmpty()) {
                    return new Read.Failed(CONSOLE);
                }
                Position at = origin.get();
                double base = i == 0 ? at.x() : i == 1 ? at.y() : at.z();
                number = offset(part.substring(1)).map(o -> base + o);
            } else {
                number = number(part);
            }
            if (number.isEmpty()) {
                return new Read.Failed(BAD);
            }
            value[i] = number.get();
        }
        // Each coordinate names the block it falls in.
        return new Read.Block(Position.of(dimension, (int) Math.floor(value[0]),
                (int) Math.floor(value[1]), (int) Math.floor(value[2])), 3);
    }

    /**
     * Read a place as the command line types it: a block, optionally followed by the yaw it
     * faces, and nothing after that.
     *
     * @param dimension the world the place is in, which no written coordinate carries
     * @param fallback  the yaw a place without one keeps
     */
    public static Read typed(String text, Optional<Position> origin, String dimension,
                             float fallback) {
        List<String> words = Words.of(text);
        Read read = block(words, 0, origin, dimension);
        if (!(read instanceof Read.Block found)) {
            return read;
        }
        Optional<Float> yaw = Optional.empty();
        if (words.size() == found.used() + 1) {
            yaw = yaw(words.get(found.used()));
            if (yaw.isEmpty()) {
                return new Read.Failed(BAD);
            }
        } else if (words.size() != found.used()) {
            return new Read.Failed(BAD);
        }
        Position at = found.block();
        return new Read.Block(new Position(dimension, at.x(), at.y(), at.z(),
                yaw.orElse(fallback), 0.0f), words.size());
    }

    /**
     * Whether a word could begin a place, without committing to it.
     */
    public static boolean startsPosition(String word) {
        return word.equals(HERE) || word.startsWith("~") || word.startsWith("^")
                || number(word).isPresent();
    }

    /**
     * The yaw a word gives, if it is a number.
     */
    public static Optional<Float> yaw(String word) {
        return number(word).map(Double::floatValue);
    }

    /**
     * The yaw of the origin, or 0 without one.
     */
    public static float facing(Optional<Position> origin) {
        return origin.map(Position::yaw).orElse(0.0f);
    }

    /**
     * Read {@code left up ahead} from the way the player faces.
     */
    private static Read local(List<String> parts, Optional<Position> origin,
                              String dimension) {
        if (origin.isEmpty()) {
            return new Read.Failed(CONSOLE);
        }
        var amount = new double[3];
        for (int i = 0; i < 3; i++) {
            Optional<Double> number = offset(parts.get(i).substring(1));
            if (number.isEmpty()) {
                return new Read.Failed(BAD);
            }
            amount[i] = number.get();
        }
        Position at = origin.get();
        double yaw = Math.toRadians(at.yaw() + 90.0f);
        double pitch = Math.toRadians(-at.pitch());
        double above = Math.toRadians(-at.pitch() + 90.0f);
        double[] forward = {Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                Math.sin(yaw) * Math.cos(pitch)};
        double[] up = {Math.cos(yaw) * Math.cos(above), Math.sin(above),
                Math.sin(yaw) * Math.cos(above)};
        double[] left = {-(forward[1] * up[2] - forward[2] * up[1]),
                -(forward[2] * up[0] - forward[0] * up[2]),
                -(forward[0] * up[1] - forward[1] * up[0])};
        double x = at.x() + left[0] * amount[0] + up[0] * amount[1] + forward[0] * amount[2];
        double y = at.y() + left[1] * amount[0] + up[1] * amount[1] + forward[1] * amount[2];
        double z = at.z() + left[2] * amount[0] + up[2] * amount[1] + forward[2] * amount[2];
        return new Read.Block(Position.of(dimension, floor(x), floor(y), floor(z)), 3);
    }

    // Nudged up so rounding error from the rotation doesn't drop a value just below a whole block.
    private static int floor(double value) {
        return (int) Math.floor(value + 1.0e-9);
    }

    // An offset with no digits is zero, so {@code ~ ~ ~} reads as here.
    private static Optional<Double> offset(String text) {
        return text.isEmpty() ? Optional.of(0d) : number(text);
    }

    private static final Pattern NUMBER = Pattern.compile("-?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * Plain decimal notation only, so other forms {@code Double.parseDouble} would take, such as
     * hexadecimal or suffixed ones, are refused.
     */
    private static Optional<Double> number(String text) {
        return NUMBER.matcher(text).matches()
                ? Optional.of(Double.parseDouble(text))
                : Optional.empty();
    }
}
