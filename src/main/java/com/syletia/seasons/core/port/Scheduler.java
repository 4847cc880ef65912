package com.syletia.seasons.core.port;

import java.time.Duration;

/**
 * The adapter's scheduling surface: running now, after a delay, repeatedly, on
 * the thread owning a player or position, or off the game thread.
 */
public interface Scheduler {

    /** Run on the global thread. */
    void runGlobal(Runnable task);

    /** Run once after a delay, on the global thread. */
    void runGlobalLater(Duration delay, Runnable task);

    /** Run repeatedly on the global thread. */
    ScheduledTask runGlobalRepeating(Duration interval, Runnable task);

    /** Run on the player's own thread. */
    void runForPlayer(PlayerId player, Runnable task);

    /** Run on the thread that owns the position. */
    void runAt(Position at, Runnable task);

    /** Run off the game thread. */
    void runAsync(Runnable task);
}
