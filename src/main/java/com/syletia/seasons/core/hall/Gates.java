/*
 * Keeps gate blocks in step with whether each gated cell should be open. A repeating pass works
 * out the wanted state and compares only the air and gate blocks in the plane. It then calls set,
 * which journals first and changes the blocks afterwards on the server thread. Per-cell state
 * shared between pass and set is keyed by CellRef.key(). changing covers journal writes in flight,
 * tries and held cap repeated attempts, waiting avoids repeated occupancy notes, and applied
 * records the last state reached. Entries for gates not seen in a pass are dropped at its end.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.setup.BlockLog;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Live gate state. Once a second every gallery with {@code GATE} access is traversed and the gate of
 * each of its cells is brought into the right state: open gate - gate block removed ({@code air}),
 * gate shut - gate block present. Only air and the gate block itself are ever replaced.
 *
 * <p>With {@link SeasonsConfig.GateMode#OPEN} a gate is open unless the cell's gate is shut; otherwise
 * it is open only while the owner may decorate the cell. Each change is journaled as
 * {@code GATE_SET} before the blocks are set, and the blocks are only set on the server thread.
 */
public final class Gates {

    private static final Logger LOG = SeasonsLog.get();
    private static final Duration PASS = Duration.ofSeconds(1);
    private static final String AIR = "minecraft:air";
    /** Tries in a row toward one state before a gate is left alone. */
    static final int ATTEMPTS = 3;

    /** A state and how many times in a row it has been tried. */
    private record Tries(boolean open, int count) {
    }
    /**
     * A state given up on under a config snapshot; not tried again until the state or the config
     * changes.
     */
    private record Held(boolean open, ConfigSnapshot config) {
    }

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService halls;
    private final Journal journal;
    private final AuditLog audit;
    private final CrashPoints crash;
    private final Executor serverThread;
    private final Announcer announcer;
    /**
     * Last state written or found in place for each gate; a later mismatch against it marks the
     * next write as a repair.
     */
    private final Map<String, Boolean> applied = new HashMap<>();
    /**
     * Keys whose journal write has not completed; pass skips them so a gate never has two changes
     * in flight.
     */
    private final Set<String> changing = new HashSet<>();
    private final Map<String, Tries> tries = new HashMap<>();
    private final Map<String, Held> held = new HashMap<>();
    private final Set<String> blocked = new HashSet<>();
    /** Gates held open because someone stands in them - not warned about again while they do. */
    private final Set<String> waiting = new HashSet<>();
    private @Nullable ScheduledTask passes;
    private BlockLog blockLog = BlockLog.NONE;

    /** Binds the log of the blocks replaced at gates. */
    public void bindBlocks(BlockLog next) {
        blockLog = next;
    }

    /** Wires the class into the platform and services; the loop starts later ({@link #start()}). */
    public Gates(
            Platform platform, ConfigHolder config, HallService halls, Journal journal,
            AuditLog audit, CrashPoints crash, Announcer announcer) {
        this.platform = platform;
        this.config = config;
        this.halls = halls;
        this.journal = journal;
        this.audit = audit;
        this.crash = crash;
        // Async continuations use this executor, so world and player calls after journaling run on
        // the global scheduler thread.
        this.serverThread = platform.scheduler()::runGlobal;
        this.announcer = announcer;
    }

    /** Starts the repeating gate pass. */
    public void start() {
        passes = platform.scheduler().runGlobalRepeating(PASS, this::pass);
    }

    /** Stops the repeating gate pass. */
    public void stop() {
        if (passes != null) {
            passes.cancel();
            passes = null;
        }
    }
    void pass() {
        // One snapshot per pass keeps every gate on the same config, and Held records it for the
        // reference check.
        ConfigSnapshot snapshot = config.get();
        SeasonsConfig config = snapshot.config();
        String wall = blockId(config.cells().gateBlock());
        Set<String> seen = new HashSet<>();
        for (Gallery gallery : halls.galleries()) {
            if (gallery.access(config) != SeasonsConfig.CellAccess.GATE) {
                continue;
            }
            for (Cell cell : gallery.cells()) {
                Optional<Bounds> plane = cell.gate();
                if (plane.isEmpty()) {
                    continue;
                }
                HallService.CellRef ref = new HallService.CellRef(gallery, cell);
                String key = ref.key();
                seen.add(key);
                List<Position> blocks = plane.get().blocks();
                // Every block of the plane must be loaded; otherwise the gate waits for a later
                // pass.
                if (changing.contains(key) || !blocks.stream().allMatch(platform.world()::isLoaded)) {
                    // a gate being changed or not fully loaded is left for a later pass
                    continue;
                }
                boolean open = open(ref, config);
                String expected = open ? AIR : wall;
                // only our own blocks are compared: other blocks in the plane are left as they are
                List<Position> own = own(blocks, wall);
                // Example: a plane of one stone and two air blocks, with a wall type that is
                // neither, should be shut. own holds the two air blocks, they don't match, and
                // only they will be set. If no plane block is air or the wall, own is empty and
                // the gate counts as matching.
                boolean matches = own.stream().map(platform.world()::block).map(BlockInfo::type)
                        .allMatch(type -> open ? isAir(type) : type.equals(wall));
                Boolean was = applied.get(key);
                if (matches) {
                    // in the wanted state: forget retries and waits
                    applied.put(key, open);
                    tries.remove(key);
                    held.remove(key);
                    blocked.remove(key);
                    waiting.remove(key);
                    continue;
                }
                // without moving out, a gate isn't shut while someone stands in it or in the cell
                if (!open && !config.cells().moveOut() && occupied(ref, plane.get())) {
                    // add returns true only the first time, so admins get one note per wait; the
                    // mark clears once the gate matches or stops being occupied.
                    if (waiting.add(key)) {
                        announcer.adminsNote(DebugArea.HALL, "seasons.admin.hof", "hof.gate.waiting",
                                "cell", key);
                    }
                    continue;
                }
                waiting.remove(key);

                // a state already given up on under this config isn't tried again
                Held stuck = held.get(key);
                if (stuck != null && stuck.open() == open && stuck.config() == snapshot) {
                    continue;
                }
                held.remove(key);
                blocked.remove(key);

                // count tries toward the same state; a change of state starts over
                Tries before = tries.get(key);
                // Example: a stored shut count of 2 followed by another shut attempt makes 3 and
                // the write goes ahead; one more makes 4, which exceeds ATTEMPTS. A successful
                // write matches on the next pass and clears the count, so the count only climbs
                // when the gate keeps changing back or writes keep failing.
                int tried = before != null && before.open() == open ? before.count() + 1 : 1;
                tries.put(key, new Tries(open, tried));
                if (tried > ATTEMPTS) {
                    // give up on this state and tell the admins
                    tries.remove(key);
                    held.put(key, new Held(open, snapshot));
                    leftAlone(ref, "unsteady", blocks.getFirst());
                    continue;
                }
                set(ref, blocks, open, expected, was != null && was == open);
            }
        }
        // drop the state of gates that are gone
        applied.keySet().retainAll(seen);
        tries.keySet().retainAll(seen);
        held.keySet().retainAll(seen);
        blocked.retainAll(seen);
        waiting.retainAll(seen);
    }

    /**
     * Whether a player without bypass touches the gate plane or stands in the cell.
     */
    private boolean occupied(HallService.CellRef ref, Bounds plane) {
        for (PlayerRef online : platform.players().online()) {
            PlayerId player = online.id();
            if (platform.permissions().has(player, "seasons.hof.bypass")) {
                continue;
            }
            Position feet = platform.players().position(player);
            // The player's box is tested against the gate plane and, when the cell has bounds,
            // against the whole cell.
            if (touches(plane, feet) || ref.cell().bounds().map(b -> touches(b, feet)).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /** Half the width and the height of a player's body. */
    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;

    /** Whether a player's body at the given feet position overlaps the given box of blocks. */
    static boolean touches(Bounds box, Position feet) {
        // Coordinates are block-aligned, so a box spans from min to max+1. Example: a box with
        // minX=maxX=10 covers 10 to 11. Feet at x=9.8 give 10.1>10 and 9.5<11, so it touches; feet
        // at x=9.6 give 9.9, which is not greater than 10.
        return box.dimension().equals(feet.dimension())
                && feet.x() + HALF_WIDTH > box.minX() && feet.x() - HALF_WIDTH < box.maxX() + 1
                && feet.y() + HEIGHT > box.minY() && feet.y() < box.maxY() + 1
                && feet.z() + HALF_WIDTH > box.minZ() && feet.z() - HALF_WIDTH < box.maxZ() + 1;
    }

    /**
     * Records in the audit log and tells the admins that a gate is no longer being set.
     */
    private void leftAlone(HallService.CellRef ref, String why, Position at) {
        String where = at.blockX() + ", " + at.blockY() + ", " + at.blockZ();
        audit.record("Seasons", "gate", ref.key(), "left alone", why + " at " + where);
        announcer.admins("seasons.admin.hof", "hof.gate." + why, "cell", ref.key(),
                "x", Integer.toString(at.blockX()),
                "y", Integer.toString(at.blockY()),
                "z", Integer.toString(at.blockZ()));
    }

    /** Whether this cell's gate should stand open under the given config. */
    private boolean open(HallService.CellRef ref, SeasonsConfig config) {
        if (config.cells().gates() == SeasonsConfig.GateMode.OPEN) {
            // In OPEN mode only the cell's own shut flag closes it; ownership plays no part.
            return !ref.cell().gateShut();
        }
        // In other modes a cell without an owner this season stays shut.
        return ref.cell().owner(ref.gallery().season())
                .map(owner -> halls.canDecorate(owner, ref))
                .orElse(false);
    }

    /** Journals the change, then sets the gate blocks; the state is remembered only after a successful write. */
    private void set(HallService.CellRef ref, List<Position> blocks, boolean open, String type, boolean repair) {
        String key = ref.key();
        // Marked before journaling so passes skip this gate until the write completes; the mark is
        // removed first on every completion path.
        changing.add(key);
        Optional<PlayerId> owner = ref.cell().owner(ref.gallery().season());
        String state = open ? "open" : "shut";
        journal.append(JournalKind.GATE_SET, owner.orElse(null), ref.gallery().season(),
                key + "/" + state).whenCompleteAsync((entry, failure) -> {
            changing.remove(key);
            if (failure != null) {
                LOG.error("Can't journal the gate of {}, so it stays as it is", key, failure);
                return;
            }
            // The crash point is reached after the journal entry exists and before any block
            // changes.
            owner.ifPresent(o -> crash.reached(CrashPoint.GATE_SET, o));
            // Own blocks are recomputed against the current world and the current gate block,
            // since either may have changed while journaling.
            List<Position> own = own(blocks, blockId(config.get().config().cells().gateBlock()));
            // someone may have stepped in while the change was journaled
            if (!open && !config.get().config().cells().moveOut()
                    && ref.cell().gate().map(plane -> occupied(ref, plane)).orElse(false)) {
                if (waiting.add(key)) {
                    announcer.admins("seasons.admin.hof", "hof.gate.waiting", "cell", key);
                }
                return;
            }
            try {
                // the block log sees the blocks before and after the change
                Map<Position, String> before = blockLog.before(own);
                platform.world().setBlocks(own, type);
                blockLog.after(before);
            } catch (RuntimeException e) {
                LOG.error("Can't set the gate of {}", key, e);
                return;
            }
            // The state is remembered only after setBlocks returned without throwing.
            applied.put(key, open);
            if (repair) {
                audit.record("Seasons", "reconcile", key, "repaired", "gate " + state);
            }
            // with moving out, players still in the shut cell are sent to the gallery entry
            if (!open && config.get().config().cells().moveOut()) {
                putOut(ref);
            }
        }, serverThread);
    }

    /**
     * Teleports players standing in the cell to the gallery entrance and tells them the gate shut,
     * respecting the bypass permission.
     */
    private void putOut(HallService.CellRef ref) {
        Optional<Position> entry = halls.galleryEntry(ref.gallery());
        if (entry.isEmpty()) {
            return;
        }
        for (PlayerRef online : platform.players().online()) {
            PlayerId player = online.id();
            // Eviction tests cell containment only; someone standing just in the gate plane is not
            // moved.
            if (!ref.cell().contains(platform.players().position(player))
                    || platform.permissions().has(player, "seasons.hof.bypass")) {
                continue;
            }
            platform.players().teleportSafely(player, entry.get()).thenAcceptAsync(moved -> {
                // The message goes only to players whose teleport completed with true.
                if (Boolean.TRUE.equals(moved)) {
                    platform.players().sendMessage(player, config.get().messages().get("hof.cell.gate-shut"));
                }
            }, serverThread);
        }
    }

    /** The blocks of the plane that are ours to set: air of any kind and the gate block. */
    private List<Position> own(List<Position> blocks, String wall) {
        return blocks.stream().filter(b -> {
            String type = platform.world().block(b).type();
            return isAir(type) || type.equals(wall);
        }).toList();
    }

    private static boolean isAir(String type) {
        return type.equals(AIR) || type.equals("minecraft:cave_air");
    }

    /** Normalizes a gate block name to the {@code minecraft:<name>} format. */
    static String blockId(String name) {
        // Example: "oak_fence" becomes "minecraft:oak_fence", while a name that already has a
        // namespace is left as it is.
        return name.indexOf(':') < 0 ? "minecraft:" + name : name;
    }
}
