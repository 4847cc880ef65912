package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.Movement;
import com.syletia.seasons.core.port.Position;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Checks whether a player's situation allows entry, and names the first rule that fails.
 *  Pure, so the rules can be tested without a server. */
public final class EntryChecks {
    /** Horizontal reach within which hostile mobs count. */
    public static final double MONSTER_REACH = 8.0;
    /** Vertical reach within which hostile mobs count. */
    public static final double MONSTER_HEIGHT = 5.0;
    /** Half the player's width, used to test the blocks under each corner of the footprint. */
    private static final double HALF_WIDTH = 0.3;

    private EntryChecks() {}

    /** Everything the checks read, gathered before the call. */
    public record Situation(
            Position at,
            Movement movement,
            Function<Position, BlockInfo> blocks,
            Optional<Position> ownBed,
            List<Position> hostiles,
            Optional<Instant> lastDamage,
            Instant now) {}

    /** A failed rule, as a message key and its placeholders. */
    public record Failure(String key, List<String> placeholders) {
        public Failure {
            placeholders = List.copyOf(placeholders);
        }

        Failure(String key, String... placeholders) {
            this(key, List.of(placeholders));
        }
    }

    /** Checks all rules, including the bed rule. */
    public static Optional<Failure> check(SeasonsConfig.Hof.Entry rules, Situation s) {
        return check(rules, s, true);
    }

    /** Checks the rules, skipping the bed rule unless {@code needsBed}. */
    public static Optional<Failure> check(SeasonsConfig.Hof.Entry rules, Situation s, boolean needsBed) {
        Optional<Failure> bed = needsBed ? bed(rules, s) : Optional.empty();
        if (bed.isPresent()) {
            return bed;
        }

        if (rules.noHazards()) {
            Optional<String> hazard = hazard(s.at(), s.blocks());
            if (hazard.isPresent()) {
                return Optional.of(new Failure(hazard.get()));
            }

            if (s.movement().burning()) {
                return Optional.of(new Failure("fire"));
            }
        }

        if (rules.onGround()) {
            Movement m = s.movement();
            if (m.riding()) {
                return Optional.of(new Failure("riding"));
            }

            if (m.gliding()) {
                return Optional.of(new Failure("gliding"));
            }

            if (m.swimming()) {
                return Optional.of(new Failure("swimming"));
            }

            if (!standing(s.at(), s.blocks())) {
                return Optional.of(new Failure("falling"));
            }
        }

        if (rules.noHostiles()) {
            if (!s.hostiles().isEmpty()) {
                return Optional.of(new Failure("monsters"));
            }
        }

        Duration quiet = rules.noDamageFor();
        if (quiet.isPositive()) {
            // No recorded damage passes this rule.
            if (s.lastDamage().isPresent() && s.now().isBefore(s.lastDamage().get().plus(quiet))) {
                return Optional.of(new Failure("damage", "seconds", Long.toString(quiet.toSeconds())));
            }
        }

        return Optional.empty();
    }

    private static Optional<Failure> bed(SeasonsConfig.Hof.Entry rules, Situation s) {
        if (!rules.requireBed()) {
            return Optional.empty();
        }

        int reach = rules.bedDistance();
        String distance = Integer.toString(reach);

        if (!rules.anyBed()) {
            boolean near = s.ownBed()
                    .map(bed -> blockDistance(s.at(), bed) <= reach)
                    .orElse(false);

            return near ? Optional.empty() : Optional.of(new Failure("no-own-bed", "distance", distance));
        }

        // Any bed block within reach counts.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    Position block = Position.of(
                            s.at().dimension(),
                            s.at().blockX() + dx,
                            s.at().blockY() + dy,
                            s.at().blockZ() + dz);

                    if (blockDistance(s.at(), block) <= reach && s.blocks().apply(block).bed()) {
                        return Optional.empty();
                    }
                }
            }
        }

        return Optional.of(new Failure("no-bed", "distance", distance));
    }

    static double blockDistance(Position at, Position block) {
        double dx = at.blockX() - block.blockX();
        double dy = at.blockY() - block.blockY();
        double dz = at.blockZ() - block.blockZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static Optional<String> hazard(Position at, Function<Position, BlockInfo> blocks) {
        // The block at the feet and the one at the head.
        for (int up = 0; up <= 1; up++) {
            Position here =
                    Position.of(at.dimension(), at.blockX(), at.blockY() + up, at.blockZ());
            Optional<String> found = hazardOf(blocks.apply(here).type());
            if (found.isPresent()) {
                return found;
            }
        }

        return Optional.empty();
    }

    static Optional<String> hazardOf(String type) {
        return switch (type) {
            case "minecraft:lava" -> Optional.of("lava");
            case "minecraft:fire", "minecraft:soul_fire" -> Optional.of("fire");
            case "minecraft:powder_snow" -> Optional.of("powder-snow");
            default -> Optional.empty();
        };
    }

    /** True if any of the blocks directly below the player's footprint is solid. */
    static boolean standing(Position at, Function<Position, BlockInfo> blocks) {
        int below = (int) Math.floor(at.y() - 0.05);
        for (double ox : new double[] {-HALF_WIDTH, HALF_WIDTH}) {
            for (double oz : new double[] {-HALF_WIDTH, HALF_WIDTH}) {
                Position under = Position.of(
                        at.dimension(), Math.floor(at.x() + ox), below, Math.floor(at.z() + oz));
                if (blocks.apply(under).solid()) {
                    return true;
                }
            }
        }

        return false;
    }
}
