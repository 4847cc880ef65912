package com.syletia.seasons.core.port;

import java.util.List;

/**
 * The zone guard's rules, handed to the adapter so every block interaction can
 * be decided without a lookup.
 */
public interface ZoneGuard {

    /** Whether a block lies in reserved ground. */
    boolean protects(Position block);

    /** Whether a placement batch may land. */
    boolean allows(List<Position> blocks);

    /** Whether a position is blocked. */
    boolean blocks(Position at);

    /** Protects nothing, allows everything, blocks nothing. */
    ZoneGuard NONE = new ZoneGuard() {
        @Override public boolean protects(Position block) { return false; }
        @Override public boolean allows(List<Position> blocks) { return true; }
        @Override public boolean blocks(Position at) { return false; }
    };
}
