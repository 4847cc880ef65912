package com.syletia.seasons.core.usage;

import com.syletia.seasons.core.config.SeasonsConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;

/**
 * The deployment answers behind the plugin's usage charts: what this server is, as opposed
 * to {@code /seasons statistics}, which is what happened in the game.
 *
 * <p>{@link #CHARTS} is the published set of charts, and {@link #values} supplies the answers.
 */
public final class UsageCharts {
    public static final String SEASONS_WEB = "seasons_web_installed";
    public static final String CELL_ASSIGNMENT = "cell_assignment";
    public static final String HALL_ACCESS = "hall_access";
    public static final String SEASONS_RUN = "seasons_run";

    /** The charts the plugin contributes, in publication order. */
    public static final List<String> CHARTS = List.of(SEASONS_WEB, CELL_ASSIGNMENT, HALL_ACCESS, SEASONS_RUN);

    /** The last bucket: any count from here on is reported as "10+". */
    private static final int MANY = 10;

    private UsageCharts() {}

    /**
     * This moment's answers to the chart values: whether Seasons-Web is installed, the two
     * config charts, and the season count.
     *
     * @param seasons the number of seasons run, or empty when it isn't known
     * @param webInstalled whether Seasons-Web is installed
     */
    public static Map<String, String> values(
            SeasonsConfig config, OptionalInt seasons, boolean webInstalled) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(SEASONS_WEB, webInstalled ? "yes" : "no");
        values.put(CELL_ASSIGNMENT, dashed(config.cells().assignment()));
        values.put(HALL_ACCESS, dashed(config.cells().access()));
        values.put(SEASONS_RUN, seasonsRun(seasons));
        return values;
    }

    static String seasonsRun(OptionalInt seasons) {
        if (seasons.isEmpty()) return "none";
        return seasons.getAsInt() >= MANY ? MANY + "+" : Integer.toString(seasons.getAsInt());
    }

    private static String dashed(Enum<?> mode) {
        return mode.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
