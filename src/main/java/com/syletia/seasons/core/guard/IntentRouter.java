/*
 * Decides each player intent in a fixed order, where any step may return early: commands first,
 * then the hold, then the hall function, then per-kind checks. The hold and immunity objects are
 * only read here and are filled elsewhere. Damage and block placement reach the damaged consumer
 * and the furthest tracker only when no earlier step has decided.
 */
package com.syletia.seasons.core.guard;

import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.event.IntentHandler;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.FurthestTracker;
import com.syletia.seasons.core.port.PlayerId;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The {@link IntentHandler} a platform installs: commands are checked against the transaction,
 * then the hold, then the hall has its say, and otherwise damage is checked against immunity and
 * everything else is allowed.
 */
public final class IntentRouter implements IntentHandler {

    private final ArchiveHold hold;
    private final Immunity immunity;
    private final FurthestTracker furthest;
    /**
     * Returns a verdict to use as final, or empty to fall through to the damage and placement
     * checks.
     */
    private final Function<Intent, Optional<Decision>> hall;
    /**
     * Told about each damage that gets past the hall and the immunity check.
     */
    private final Consumer<PlayerId> damaged;
    private final Predicate<PlayerId> admin;
    /**
     * Looked up on each denied command rather than once at construction.
     */
    private final Supplier<Messages> messages;

    public IntentRouter(
            ArchiveHold hold,
            Immunity immunity,
            FurthestTracker furthest,
            Function<Intent, Optional<Decision>> hall,
            Consumer<PlayerId> damaged,
            Predicate<PlayerId> admin,
            Supplier<Messages> messages) {
        this.hold = hold;
        this.immunity = immunity;
        this.furthest = furthest;
        this.hall = hall;
        this.damaged = damaged;
        this.admin = admin;
        this.messages = messages;
    }

    @Override
    public Decision decide(Intent intent) {
        // Commands bypass both the arriving set and the hall. A player who is only arriving may
        // still run commands, while a held or pending one may not unless the admin predicate
        // accepts them.
        if (intent instanceof Intent.RunCommand command) {
            return hold.inTransaction(command.player()) && !admin.test(command.player())
                    ? Decision.deny(messages.get().get("archive.hold-command"))
                    : Decision.allow();
        }
        // Held players are refused silently, except for movement.
        if (!(intent instanceof Intent.Move || intent instanceof Intent.Teleport) && hold.isHeld(intent.player())) {
            // Unlike the command branch, this counts arriving players too; Move and Teleport fall
            // through to the hall instead.
            return new Decision.Deny(Optional.empty());
        }
        // A present verdict wins outright, so for TakeDamage or PlaceBlock neither immunity nor
        // the damaged and furthest callbacks are consulted.
        var verdict = hall.apply(intent);
        if (verdict.isPresent()) {
            return verdict.get();
        }
        return switch (intent) {
            case Intent.TakeDamage damage -> {
                // isImmune also drops an expired mark, so this check can change the immunity map.
                if (immunity.isImmune(damage.player())) {
                    yield new Decision.Deny(Optional.empty());
                }
                damaged.accept(damage.player());
                yield Decision.allow();
            }
            case Intent.PlaceBlock place -> {
                // Recorded before allowing, and only for placements that no earlier step decided.
                furthest.placed(place.player(), place.block());
                yield Decision.allow();
            }
            default -> Decision.allow();
        };
    }
}
