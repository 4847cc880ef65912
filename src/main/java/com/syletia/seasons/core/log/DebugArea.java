package com.syletia.seasons.core.log;

/**
 * A part of Seasons whose debug lines can be switched on by itself.
 *
 * <p>Lines for an area are only written while that area is being traced; see {@link SeasonsLog#debug}.
 */
public enum DebugArea {
    HALL,
    ARCHIVE,
    ZONES,
    DISCORD,
    MAPS,
    COMMANDS
}
