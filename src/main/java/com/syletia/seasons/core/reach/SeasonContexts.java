/*
 * Turns the current facts into the phase, stage and zone contexts of one player, and lists every
 * value those contexts can take. Facts are read afresh through the supplier on each call, so
 * answers follow the latest tick.
 */
package com.syletia.seasons.core.reach;

import com.syletia.seasons.api.SeasonView;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/// The contexts offered from [SeasonFacts].
public final class SeasonContexts {
    public static final String PHASE = "seasons-phase";
    public static final String STAGE = "seasons-stage";
    public static final String ZONE = "seasons-zone";

    static final List<String> PHASES =
            List.of("setup", "active", "countdown", "archiving", "intermission");

    static final List<String> STAGES = List.of("frontier", "open");

    private final Supplier<SeasonFacts> facts;

    public SeasonContexts(Supplier<SeasonFacts> facts) {
        this.facts = facts;
    }

    /// The contexts [player] has now.
    public Map<String, Set<String>> of(UUID player) {
        SeasonFacts now = facts.get();
        Map<String, Set<String>> out = new LinkedHashMap<>();
        // Phase is always present, falling back to "setup" when there is no season.
        out.put(PHASE, Set.of(now.phase()));

        now.season().flatMap(SeasonView::stage)
                .ifPresent(stage -> out.put(STAGE, Set.of(stage)));

        // A player missing from the facts, for example one who joined since the last tick, gets
        // only "none" for zone.
        SeasonFacts.Player me = now.players().get(player);

        // Outside every zone reads as "none".
        Set<String> zones = me == null || me.zones().isEmpty() ? Set.of("none") : me.zones();
        out.put(ZONE, zones);

        return out;
    }

    /// Every value each context may take.
    public Map<String, Set<String>> potential() {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        out.put(PHASE, new LinkedHashSet<>(PHASES));
        out.put(STAGE, new LinkedHashSet<>(STAGES));

        // Zone values come from every zone known in the facts, whether in force or upcoming, plus
        // the fixed "none".
        Set<String> zones = new LinkedHashSet<>(facts.get().zones().keySet());
        zones.add("none");
        out.put(ZONE, zones);

        return out;
    }
}
