package com.syletia.seasons.core.port;

/**
 * The raw milestone feed: advancement criteria completing and dimension changes.
 */
public interface Milestones {

    void advancementDone(PlayerId player, String advancement, String criterion);

    void enteredDimension(PlayerId player, String dimension);

    /** The player respawned. */
    default void respawned(PlayerId player) {}

    /** The dragon was killed. */
    default void dragonKilled() {}
}
