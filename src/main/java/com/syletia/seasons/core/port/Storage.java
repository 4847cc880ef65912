/*
 * Port naming the directories the seasons write to: the config directory, the world data directory
 * and, when known, a dimension's region folder. It also offers a hook to stop the seasons.
 */
package com.syletia.seasons.core.port;

import java.nio.file.Path;
import java.util.Optional;

/** Where the seasons write their files. */
public interface Storage {
    /**
     * Where the seasons keep their configuration files.
     */
    Path configDirectory();

    /** The data directory of the loaded world. */
    Path worldDataDirectory();

    /** The loaded world's region folder for a dimension; empty when the platform cannot say. */
    default Optional<Path> regionFolder(String dimension) {
        // Empty means the platform cannot name the folder.
        return Optional.empty();
    }

    /** Stops the seasons; does nothing by default. */
    default void stopSeasons() {
    }
}
