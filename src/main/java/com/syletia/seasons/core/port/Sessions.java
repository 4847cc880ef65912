package com.syletia.seasons.core.port;

/**
 * Player session hooks, reporting arrivals and departures.
 */
public interface Sessions {

    /** A player is arriving. */
    void arriving(PlayerId player);

    /** A player joined. */
    void joined(PlayerRef player, boolean returning);

    /** A player left. */
    void left(PlayerId player);
}
