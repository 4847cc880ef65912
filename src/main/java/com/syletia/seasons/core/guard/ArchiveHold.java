package com.syletia.seasons.core.guard;

import com.syletia.seasons.core.port.PlayerId;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Players mid-transaction: held, arriving, or with a pending count. Held players may not act while
 * that is going on.
 */
public final class ArchiveHold {

    private final Set<PlayerId> held = ConcurrentHashMap.newKeySet();

    /** Arriving players, held like the rest. */
    private final Set<PlayerId> arriving = ConcurrentHashMap.newKeySet();

    private final Map<PlayerId, Integer> pending = new ConcurrentHashMap<>();

    public boolean hold(PlayerId player) {
        return held.add(player);
    }

    public void release(PlayerId player) {
        held.remove(player);
    }

    public void holdArriving(PlayerId player) {
        arriving.add(player);
    }

    public void releaseArriving(PlayerId player) {
        arriving.remove(player);
    }

    public int markPending(PlayerId player) {
        return pending.merge(player, 1, Integer::sum);
    }

    public void clearPending(PlayerId player) {
        pending.remove(player);
    }

    public boolean isPending(PlayerId player) {
        return pending.containsKey(player);
    }

    /** Whether the player is held or pending. */
    public boolean inTransaction(PlayerId player) {
        return held.contains(player) || pending.containsKey(player);
    }

    /** Whether the player is held, arriving, or pending. */
    public boolean isHeld(PlayerId player) {
        return held.contains(player) || arriving.contains(player) || pending.containsKey(player);
    }

    /** Held and arriving players, as an immutable snapshot. */
    public Set<PlayerId> held() {
        var all = new HashSet<>(held);
        all.addAll(arriving);
        return Set.copyOf(all);
    }
}
