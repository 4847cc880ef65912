package com.syletia.seasons.core.port;

/** How a player is moving. */
public record Movement(boolean riding, boolean gliding, boolean swimming, boolean burning) {

    /** Everything clear. */
    public static final Movement STILL = new Movement(false, false, false, false);
}
