package com.syletia.seasons.core.port;

public interface Permissions {

    /** Whether the player has the permission. */
    boolean has(PlayerId player, String permission);

    /** Whether the player is an operator; the default is no operator. */
    default boolean isOperator(PlayerId player) {
        return false;
    }
}
