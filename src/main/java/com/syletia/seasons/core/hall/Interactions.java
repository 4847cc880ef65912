/*
 * Classifies block ids and held-item ids into interaction kinds, and works out what sort of hall
 * place a position is for a given player. allows joins the two: the player's place at that
 * position must appear in the configured list for the kind. The place comes from walking the
 * hall's galleries in order, where the first one containing the position decides; outside every
 * gallery, the position is either the hub or not part of the hall. The config is reread on every
 * check, so edits apply to the next interaction.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The hall's interaction policy: for each kind of use, the places in the hall where the config allows it.
 */
public final class Interactions {

    /**
     * The interaction kinds the policy names. Blocks are classified by {@link #ofBlock}, held items for entity use by
     * {@link #rideable}.
     */
    public enum Kind { SOUND, RIDE, READ, REDSTONE, DOORS, SIT, CRAFT }

    /** Block paths, without a namespace. */
    static final String LECTERN = "lectern";
    static final String NOTE_BLOCK = "note_block";
    /**
     * Compared against the namespace-stripped path, so only these three exact paths count as
     * craft.
     */
    private static final Set<String> CRAFT =
        Set.of("crafting_table", "stonecutter", "loom");

    private final ConfigHolder config;
    private final HallService halls;

    public Interactions(final ConfigHolder config, final HallService halls) {
        this.config = config;
        this.halls = halls;
    }

    /**
     * The {@link Kind} of a block id, or empty when the block isn't restricted. Levers and buttons read as redstone,
     * crafting stations as craft, and doors, trapdoors and fence gates as doors, except iron ones.
     */
    static Optional<Kind> ofBlock(final String type) {
        // Stripping the namespace first means minecraft:oak_door and oak_door classify alike.
        final var path = path(type);
        if (path.equals("bell")) {
            return Optional.of(Kind.SOUND);
        }

        if (path.equals(LECTERN)) {
            return Optional.of(Kind.READ);
        }

        if (path.equals("lever") || path.endsWith("_button")) {
            return Optional.of(Kind.REDSTONE);
        }

        if (CRAFT.contains(path)) {
            return Optional.of(Kind.CRAFT);
        }

        final boolean door = path.endsWith("_door") || path.endsWith("_trapdoor") || path.endsWith("_fence_gate");
        // Any iron_ prefix is excluded: iron_door and iron_trapdoor give empty, while
        // oak_fence_gate gives DOORS.
        return door && !path.startsWith("iron_") ? Optional.of(Kind.DOORS) : Optional.empty();
    }

    /**
     * Whether a held item id is something to ride: a minecart, or a boat or raft without a chest.
     */
    static boolean rideable(final String heldType) {
        final var path = path(heldType);
        final boolean boat = path.endsWith("_boat") || path.endsWith("_raft");
        // minecart must match exactly, so chest_minecart is not rideable; bamboo_raft is rideable,
        // but oak_chest_boat is not, because its path contains chest.
        return path.equals("minecart") || (boat && !path.contains("chest"));
    }

    /**
     * Whether {@code who} may do {@code kind} at {@code where}: true only inside the hall, at a place the kind's
     * configured list names.
     */
    public boolean allows(final PlayerId who, final Kind kind, final Position where) {
        // A position outside the hall never allows anything, whatever the config lists.
        final var place = this.place(who, where);
        return place.isPresent() && this.places(kind).contains(place.get());
    }

    /**
     * What kind of hall place {@code where} is, seen from {@code who}. Empty when the spot isn't part of the hall.
     */
    Optional<SeasonsConfig.Hof.Place> place(final PlayerId who, final Position where) {
        for (final var gallery : this.halls.galleries()) {
            if (!gallery.contains(where)) {
                continue;
            }

            if (gallery.kind() == Gallery.Kind.MUSEUM) {
                return Optional.of(SeasonsConfig.Hof.Place.MUSEUM);
            }

            final var cell = gallery.cellAt(where);
            // Positions in a non-season gallery, or outside every cell of a season gallery, count
            // as hallways.
            if (gallery.kind() != Gallery.Kind.SEASON || cell.isEmpty()) {
                return Optional.of(SeasonsConfig.Hof.Place.HALLWAYS);
            }

            final var owner = cell.get().owner(gallery.season());
            // Comparing Optionals means an unowned cell never counts as the player's own.
            if (owner.equals(Optional.of(who))) {
                return Optional.of(SeasonsConfig.Hof.Place.OWN_CELL);
            }

            // Someone else's cell: open when canDecorate allows it for the cell's owner, locked otherwise
            final var ref = new HallService.CellRef(gallery, cell.get());
            // An unowned cell has no one to ask canDecorate for, so it is locked.
            final var open = owner.map(player -> this.halls.canDecorate(player, ref)).orElse(false);
            return Optional.of(open
                ? SeasonsConfig.Hof.Place.OTHERS_CELLS
                : SeasonsConfig.Hof.Place.LOCKED_CELLS);
        }
        // Inside the hall but outside every gallery
        return this.halls.inHall(where) ? Optional.of(SeasonsConfig.Hof.Place.HUB) : Optional.empty();
    }

    /** The places a kind is allowed in, from config. */
    private List<SeasonsConfig.Hof.Place> places(final Kind kind) {
        final var policy = this.config.get().config().hof().interactions();
        // The switch expression covers every Kind with no default, so adding a Kind fails to
        // compile until a case is added here.
        return switch (kind) {
            case SOUND -> policy.sound();
            case RIDE -> policy.ride();
            case READ -> policy.read();
            case REDSTONE -> policy.redstone();
            case DOORS -> policy.doors();
            case SIT -> policy.sit();
            case CRAFT -> policy.craft();
        };
    }

    /** Strips a namespace such as {@code minecraft:}, so a block/item id compares on its path. */
    private static String path(final String id) {
        // Only the first colon splits the id; an id with no colon is returned unchanged.
        final int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }
}
