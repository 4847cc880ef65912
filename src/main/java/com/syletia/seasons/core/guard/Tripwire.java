/*
 * Once start is called, a global sweep runs every SWEEP interval and asks the inventories port to
 * purge archived items from each online player. Any removed item names are passed to found. found
 * is also the TripwireReport entry point for finds made elsewhere, with or without a known player.
 * Each find builds one details string that is shared by the log line, the audit record and the
 * admin alert.
 */
package com.syletia.seasons.core.guard;

import com.syletia.seasons.core.announce.AdminAlerts;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.log.LogThrottle;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.Inventories;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.port.TripwireReport;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Finds archived items that exist in the world and deletes them. Each find is logged (throttled
 * per player), recorded in the audit log and sent to the admins as an alert.
 */
public final class Tripwire implements TripwireReport {

    /** Sweep frequency. */
    public static final Duration SWEEP = Duration.ofSeconds(30);

    private static final Logger LOG = SeasonsLog.get();

    private final Players players;
    private final Inventories inventories;
    private final Scheduler scheduler;
    private final AuditLog audit;
    private final AdminAlerts alerts;
    /**
     * Keyed by the resolved player name, so repeated finds for one name within a minute are logged
     * once; the audit record and the alert are not throttled.
     */
    private final LogThrottle throttle = new LogThrottle(Clock.systemUTC(), Duration.ofMinutes(1));
    /**
     * Null until start and after stop; holds the repeating task so that stop can cancel it.
     */
    private @Nullable ScheduledTask sweep;

    public Tripwire(Players players, Inventories inventories, Scheduler scheduler, AuditLog audit, AdminAlerts alerts) {
        this.alerts = alerts;
        this.players = players;
        this.inventories = inventories;
        this.scheduler = scheduler;
        this.audit = audit;
    }

    public void start() {
        sweep = scheduler.runGlobalRepeating(SWEEP, this::sweep);
    }

    /**
     * Does nothing if start was never called or stop has already run.
     */
    public void stop() {
        if (sweep != null) {
            sweep.cancel();
            sweep = null;
        }
    }

    /** One pass over the online players' inventories. */
    public void sweep() {
        for (PlayerRef player : players.online()) {
            // Returns the names of the items it deleted; an empty list means nothing archived was
            // found.
            List<String> removed = inventories.purgeArchived(player.id());
            if (!removed.isEmpty()) {
                found(Optional.of(player.id()), "in an inventory", removed);
            }
        }
    }

    @Override
    public void found(Optional<PlayerId> player, String where, List<String> items) {
        // Uses the online player's name, falls back to the id's text when find yields nothing, and
        // to a dash when no player was given.
        String name = player.flatMap(players::find)
                .map(PlayerRef::name)
                .or(() -> player.map(PlayerId::toString))
                .orElse("-");
        // For example, items [a, b] found in an inventory give "Deleted a, b in an inventory".
        String details = "Deleted " + String.join(", ", items) + " " + where;
        // A value is yielded only when the throttle lets this name through, and it fills the
        // trailing placeholder via LogThrottle.repeats.
        throttle.admit(name).ifPresent(skipped -> LOG.warn(
                "Tripwire: {} ({}). Archived items must never exist in the world.{}",
                details,
                name,
                LogThrottle.repeats(skipped)));
        // Recorded regardless of the log throttle.
        audit.record("Seasons", "tripwire", name, "deleted", details);
        // Sent on every find, with the details and name strings each following their key.
        alerts.alert("alerts.tripwire", "details", details, "name", name);
    }
}
