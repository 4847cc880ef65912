/*
 * Builds the boot summary as plain text lines from a Facts record the caller fills in, reading
 * nothing else and changing nothing. lines() goes through the facts in a fixed order and hands the
 * wordier lines to private helpers for the season, Hall, journal and closing hint. Every count
 * goes through count(), which uses the singular only for exactly 1, so zero reads as plural.
 */
package com.syletia.seasons.core;

import com.syletia.seasons.core.map.MapPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * StartupSummary. At the end of boot the plugin writes one quiet screenful:
 * what season is running and where it stands, what the Hall of Fame has,
 * what the journal found, which Discord webhooks are set, and what the map
 * integration is doing.
 *
 * <p>A pure function of facts the caller hands in, so the whole block is
 * testable with records instead of mocks.
 */
final class StartupSummary {

    private StartupSummary() {}

    /** The active season's row, or absent before any `/season init`. */
    record Season(int number, String phase, Optional<String> plannedEnd,
        int zonesInForce) {}

    /** The Hall board's shape: hub, galleries and cells on record. */
    record Hall(boolean hub, int galleries, int cells, int free) {}

    /** Everything the boot knows by the time the summary is written. */
    record Facts(
        String version,
        String platform,
        int java,
        Optional<Season> season,
        Hall hall,
        /** Present when the journal is unavailable; archivals cannot run
         *  until it is fixed. */
        Optional<String> journalError,
        /** Unfinished operations found from before the restart. */
        int interrupted,
        /** Player records on record. */
        int records,
        /** Players waiting to be archived. */
        int waiting,
        boolean publicWebhook,
        boolean adminWebhook,
        MapPublisher.Status map,
        /** Name of the providing map plugin, for the map line. */
        String mapName,
        /** Findings from the two setup checks, for the closing line. */
        int configProblems,
        int hallProblems,
        long readyMillis) {}

    /** The screenful itself: one fact per line, plain text. */
    static List<String> lines(Facts f) {
        // The list always has seven entries in this order: header, season, Hall, journal,
        // webhooks, map, ready line; a line is reworded but never left out.
        List<String> out = new ArrayList<>();
        out.add("Seasons " + f.version() + " on " + f.platform() + ", Java "
            + f.java());
        // With no season row the fallback text takes its place, so the season line is present even
        // before any season exists.
        out.add(f.season()
            .map(StartupSummary::season)
            .orElse("Season: none recorded. Seasons is idle until you run"
                + " /season init <season>."));
        out.add(hall(f.hall()));
        out.add(journal(f));
        out.add("Discord: public webhook "
            + (f.publicWebhook() ? "set" : "not set") + ", admin webhook "
            + (f.adminWebhook() ? "set" : "not set"));
        // The switch has no default, so Status must be a sealed type, and a newly permitted
        // subtype fails to compile here until it gets its own line.
        out.add(switch (f.map()) {
            case MapPublisher.Status.NotInstalled n ->
                "Web map: none installed (BlueMap, squaremap or Pl3xMap),"
                    + " so no map markers";
            // The Waiting and Published lines start with mapName, so the caller must supply it
            // whenever a map plugin is present; the NotInstalled line never reads it.
            case MapPublisher.Status.Waiting w -> f.mapName()
                + ": found; markers follow once it has loaded";
            case MapPublisher.Status.Published p -> f.mapName() + ": "
                + count(p.markers(), "marker")
                + " on " + count(p.maps(), "map");
        });
        // readyMillis is printed as a bare number and next() adds the hint, e.g. 1234 with no
        // findings gives "Ready in 1234 ms. /season info for details."
        out.add("Ready in " + f.readyMillis() + " ms. " + next(f));
        return out;
    }

    /**
     * Example: number 3, phase "running", no planned end, 1 zone gives "Season 3: running, no
     * planned end, 1 zone in force".
     */
    private static String season(Season s) {
        return "Season " + s.number() + ": " + s.phase() + ", "
            + s.plannedEnd().map(end -> "ends " + end).orElse("no planned end")
            + ", " + count(s.zonesInForce(), "zone") + " in force";
    }

    /**
     * The short form is chosen only when there is neither a hub nor a gallery, and then cells and
     * free are not shown even if nonzero.
     */
    private static String hall(Hall h) {
        // Nothing on the board yet: say so instead of listing zeros.
        if (!h.hub() && h.galleries() == 0)
            return "Hall of Fame: not set up yet;"
                + " /hof help shows where to start";
        // "gallery" gets an explicit plural because appending "s" would give "gallerys"; the free
        // count is printed raw with no noun.
        return "Hall of Fame: " + (h.hub() ? "hub set, " : "no hub yet, ")
            + count(h.galleries(), "gallery", "galleries") + ", "
            + count(h.cells(), "cell") + " (" + h.free() + " free)";
    }

    /**
     * A journal error outranks interrupted operations, which are then not mentioned; the record
     * and waiting counts end every variant, and waiting is not run through count().
     */
    private static String journal(Facts f) {
        String base = count(f.records(), "player record") + ", "
            + f.waiting() + " waiting to be archived";
        if (f.journalError().isPresent())
            return "Journal unavailable (" + f.journalError().get()
                + "): nobody can be archived until it is fixed; " + base;
        if (f.interrupted() > 0)
            return "Journal: finishing "
                + count(f.interrupted(), "interrupted operation")
                + " from before the restart; " + base;
        return "Journal clean; " + base;
    }

    /**
     * Example: configProblems 2 and hallProblems 1 give "Setup check found 3 problems: run /season
     * validate and /hof hall check".
     */
    private static String next(Facts f) {
        int findings = f.configProblems() + f.hallProblems();
        if (findings == 0) return "/season info for details.";
        // Only the checks with problems to show get named.
        List<String> cmds = new ArrayList<>();
        if (f.configProblems() > 0) cmds.add("/season validate");
        if (f.hallProblems() > 0) cmds.add("/hof hall check");
        return "Setup check found " + count(findings, "problem")
            + ": run " + String.join(" and ", cmds);
    }

    /** "1 zone", "3 zones". */
    static String count(long n, String singular) {
        return count(n, singular, singular + "s");
    }

    static String count(long n, String singular, String plural) {
        // Only n == 1 takes the singular, so count(0, "zone") is "0 zones" and negative numbers
        // also read as plural.
        return n + " " + (n == 1 ? singular : plural);
    }
}
