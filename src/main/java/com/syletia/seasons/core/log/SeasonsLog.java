package com.syletia.seasons.core.log;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared logger of Seasons, with debug lines that can be switched on per {@link DebugArea}.
 */
public final class SeasonsLog {
    /** The name of the logger. */
    public static final String NAME = "Seasons";

    private static final Logger LOG = LoggerFactory.getLogger(NAME);

    /** What is traced — empty, until someone asks for it. Replaced whole, never changed in place. */
    private static volatile Set<DebugArea> debugging = Set.of();

    private SeasonsLog() {}

    /** The shared logger. */
    public static Logger get() {
        return LOG;
    }

    /** Begins tracing exactly {@code areas}. */
    public static void debugging(Set<DebugArea> areas) {
        debugging = areas.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(areas));
    }

    /** Whether {@code area} is being traced. */
    public static boolean debugging(DebugArea area) {
        return debugging.contains(area);
    }

    /** Writes a line at info level, tagged with the area, only if {@code area} is being traced. */
    public static void debug(DebugArea area, String format, Object... arguments) {
        if (debugging(area)) {
            LOG.info("[debug " + area.name().toLowerCase(Locale.ROOT) + "] " + format, arguments);
        }
    }
}
