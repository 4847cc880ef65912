/*
 * Exposes Seasons' per-player context map to LuckPerms. Each key paired with each of its values
 * becomes one key=value context. This is done both for a player's live state and for the full set
 * of contexts that could ever be reported.
 */
package com.syletia.seasons.integrations.luckperms;

import com.syletia.seasons.core.reach.SeasonContexts;

import java.util.Map;
import java.util.Set;

import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextConsumer;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;

import org.bukkit.entity.Player;

/**
 * Feeds the live season into LuckPerms contexts.
 */
public final class SeasonsContexts implements ContextCalculator<Player> {

    /**
     * Source of both the per-player contexts and the potential ones.
     */
    private final SeasonContexts contexts;

    /**
     * @param contexts the live computer
     */
    public SeasonsContexts(SeasonContexts contexts) {
        this.contexts = contexts;
    }

    @Override
    public void calculate(Player target, ContextConsumer consumer) {
        // A player whose map is empty gets no contexts. A key with two values yields two pairs
        // under the same key.
        for (Map.Entry<String, Set<String>> context : contexts.of(target.getUniqueId()).entrySet()) {
            for (String value : context.getValue()) {
                consumer.accept(context.getKey(), value);
            }
        }
    }

    @Override
    public ContextSet estimatePotentialContexts() {
        // Built from potential() rather than from any one player, so the result lists every pair
        // Seasons might report.
        ImmutableContextSet.Builder builder = ImmutableContextSet.builder();
        for (Map.Entry<String, Set<String>> context : contexts.potential().entrySet()) {
            for (String value : context.getValue()) {
                builder.add(context.getKey(), value);
            }
        }
        return builder.build();
    }
}
