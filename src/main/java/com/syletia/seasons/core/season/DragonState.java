package com.syletia.seasons.core.season;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The season's Ender Dragon: the fight in progress with the damage each player dealt, the kill once
 * it happened, and where the egg has got to since.
 */
public record DragonState(Optional<DragonState.Fight> fight, Optional<DragonState.Kill> kill, boolean flagPending) {

    public static final DragonState NONE = new DragonState(Optional.empty(), Optional.empty(), false);

    /** A fight now on, with who's hitting it and how hard. */
    public record Fight(UUID dragon, List<Dealt> dealt) {
        public Fight {
            dealt = List.copyOf(dealt);
        }

        /** The fight with {@code amount} more damage banked to {@code player}. */
        public Fight hit(PlayerId player, double amount) {
            List<Dealt> next = new ArrayList<>(dealt);
            for (int index = 0; index < next.size(); index++) {
                if (next.get(index).player().equals(player)) {
                    next.set(index, new Dealt(player, next.get(index).amount() + amount));
                    return new Fight(dragon, next);
                }
            }
            next.add(new Dealt(player, amount));
            return new Fight(dragon, next);
        }

        /** The player who has dealt the most so far – ties settle on who dealt first. */
        public Optional<PlayerId> mostDamage() {
            Dealt best = null;
            for (Dealt d : dealt) {
                if (best == null || d.amount() > best.amount()) {
                    best = d;
                }
            }
            return Optional.ofNullable(best).map(Dealt::player);
        }
    }

    public record Dealt(PlayerId player, double amount) {}

    /** The dragon's death: the slayer, their name, when it happened, and the egg's state and positions. */
    public record Kill(Optional<PlayerId> slayer, String name, Instant at, Egg egg,
                       Optional<Position> eggBefore, Optional<Position> eggAt) {
        public Kill withEgg(Egg next, Optional<Position> where) {
            return new Kill(slayer, name, at, next, eggBefore, where);
        }
    }

    /** Where the dragon egg has got to since the kill. */
    public enum Egg { WAITING, TAKING, RETURNED, GIVEN, PORTAL, NONE, MISSING }

    public DragonState withFight(Optional<Fight> next) {
        return new DragonState(next, kill, flagPending);
    }

    /** The kill recorded, and the fight cleared with it. */
    public DragonState withKill(Kill next) {
        return new DragonState(Optional.empty(), Optional.of(next), flagPending);
    }

    public DragonState withFlagPending(boolean pending) {
        return new DragonState(fight, kill, pending);
    }
}
