/*
 * Turns the gathered setup facts into an ordered list of pass, warning and failure lines, grouped
 * by area: files, season, hall, museum, zones, spawn, integrations and other plugins. All text
 * comes from the config's messages, filled in through named placeholders. The current season
 * number, taken from the optional state, picks which season galleries are checked. The next
 * season's file supplies the zones and spawn points. The order of the steps in run is the order of
 * the returned lines.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.core.config.ConfigProblem;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.hall.AnchorType;
import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.Museum;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.zone.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Checks the setup and reports each finding as a pass, warning or failure. */
public final class SetupChecks {

    public enum Level {
        PASS,
        WARN,
        FAIL
    }

    /** A single check result. */
    public record Line(Level level, String area, Message message) {}

    /**
     * Holds inputs gathered before run is called; lacking is a count that gives a warning only
     * when positive, and each entry of others is turned into a message key.
     */
    public record Facts(
            ConfigSnapshot config,
            Optional<SeasonState> state,
            List<Message> hall,
            Optional<String> journalError,
            List<ConfigProblem> problems,
            boolean map,
            boolean web,
            int lacking,
            List<String> others) {
        public Facts {
            // Copies the list so that later changes to the caller's list don't reach the record;
            // List.copyOf also rejects a null list or null entries.
            others = List.copyOf(others);
        }
    }

    private SetupChecks() {}

    public static List<Line> run(Facts facts) {
        List<Line> out = new ArrayList<>();
        Messages m = facts.config().messages();
        ConfigSnapshot config = facts.config();

        // File problems come first, so they lead the report.
        facts.journalError()
                .ifPresent(e -> out.add(fail("files", m.get("setup.check.journal", "error", e))));
        facts.problems()
                .forEach(p -> out.add(fail("files", m.get("setup.check.file", "what", p.describe(m)))));
        if (config.anyGalleryLeftOut()) {
            out.add(fail("files", m.get("setup.check.left-out")));
        }
        if (facts.lacking() > 0) {
            out.add(warn(
                    "files",
                    m.get("setup.check.lacking", "count", Integer.toString(facts.lacking()))));
        }

        // A missing season state is a failure, and the season then counts as 0 in every later
        // step.
        if (facts.state().isEmpty()) {
            out.add(fail("season", m.get("setup.check.no-season")));
        } else {
            out.add(pass(
                    "season",
                    m.get("setup.check.season", "season", Integer.toString(facts.state().get().season()))));
        }
        // Season 0 means no season: the hall cell and museum checks are then skipped, and zones
        // are read from season 1.
        int season = facts.state().map(SeasonState::season).orElse(0);

        // A single pass line is written only when there are no hall findings; otherwise each
        // finding becomes its own warning.
        if (facts.hall().isEmpty()) {
            out.add(pass("hall", m.get("setup.check.hall-clear")));
        }
        facts.hall().forEach(finding -> out.add(warn("hall", finding)));

        // Keeps only season galleries for the current season; for example, season 3 keeps those
        // whose season is 3.
        List<Gallery> galleries = config.allGalleries().stream()
                .filter(g -> g.kind() == Gallery.Kind.SEASON && g.season() == season)
                .toList();
        long cells = galleries.stream().mapToLong(g -> g.cells().size()).sum();
        // Three cases: a real season with no cells warns; any cells pass and get anchor checks,
        // even at season 0; season 0 with no cells adds nothing.
        if (season > 0 && cells == 0) {
            out.add(warn("hall", m.get("setup.check.no-cells", "season", Integer.toString(season))));
        } else if (cells > 0) {
            out.add(pass(
                    "hall",
                    m.get("setup.check.cells", "count", Long.toString(cells), "season", Integer.toString(season))));

            List<AnchorType> wanted = config.config().cells().requiredAnchors();
            for (Gallery gallery : galleries) {
                for (Cell cell : gallery.cells()) {
                    // Collects the required anchor ids this cell lacks, in requiredAnchors order;
                    // if A and B are required and only B is set, the message gets "A" for both
                    // what and first.
                    List<String> lacks = wanted.stream()
                            .filter(type -> cell.anchor(type).isEmpty())
                            .map(AnchorType::id)
                            .toList();
                    if (!lacks.isEmpty()) {
                        out.add(warn(
                                "hall",
                                m.get(
                                        "setup.check.anchors",
                                        "cell",
                                        gallery.id() + ":" + cell.id(),
                                        "what",
                                        String.join(", ", lacks),
                                        "first",
                                        lacks.getFirst())));
                    }
                }
            }
        }

        boolean museum =
                config.allGalleries().stream().anyMatch(g -> g.kind() == Gallery.Kind.MUSEUM);
        // The museum is judged only if some museum gallery exists and a season is set; otherwise
        // no museum line is written.
        if (museum && season > 0 && !Museum.hasEggPlinth(config.allGalleries(), season)) {
            out.add(warn("museum", m.get("setup.check.no-egg", "season", Integer.toString(season))));
        } else if (museum && season > 0) {
            out.add(pass("museum", m.get("setup.check.museum")));
        }

        // Zones and spawn points are checked for the upcoming season.
        Optional<SeasonFile> next = config.season(season + 1);
        // With no file for the next season, zones are empty, which gives a warning and skips the
        // loop below.
        Map<String, Zone> zones = next.map(SeasonFile::zones).orElse(Map.of());
        out.add(zones.isEmpty()
                ? warn("zones", m.get("setup.check.no-zones"))
                : pass("zones", m.get("setup.check.zones", "count", Integer.toString(zones.size()))));
        // The spawn point and every candidate are tested against each zone, so a point inside two
        // zones gives two failures.
        for (Zone zone : zones.values()) {
            next.flatMap(SeasonFile::spawn)
                    .filter(zone::contains)
                    .ifPresent(at -> out.add(fail("spawn", m.get("setup.check.spawn-in-zone", "zone", zone.id()))));
            next.map(SeasonFile::spawnCandidates).orElse(Map.of()).forEach((name, at) -> {
                if (zone.contains(at)) {
                    out.add(fail(
                            "spawn",
                            m.get("setup.check.candidate-in-zone", "name", name, "zone", zone.id())));
                }
            });
        }
        // Passes when a spawn or any candidate exists, even if the loop above flagged it as inside
        // a zone.
        boolean spawn = next.map(f -> f.spawn().isPresent() || !f.spawnCandidates().isEmpty())
                .orElse(false);
        out.add(spawn ? pass("spawn", m.get("setup.check.spawn")) : warn("spawn", m.get("setup.check.no-spawn")));

        out.add(facts.map()
                ? pass("integrations", m.get("setup.check.map"))
                : warn("integrations", m.get("setup.check.no-map")));
        // Only whether a webhook is set is checked, not whether it works.
        out.add(config.secrets().discordWebhook().isPresent()
                ? pass("integrations", m.get("setup.check.discord"))
                : warn("integrations", m.get("setup.check.no-discord")));
        // A true web flag gives a warning; false adds no line.
        if (facts.web()) {
            out.add(warn("integrations", m.get("setup.check.web")));
        }

        for (String other : facts.others()) {
            // Names that have no matching message key are skipped without any line.
            String key = "setup.check.other." + other;
            if (m.has(key)) {
                out.add(warn("other plugins", m.get(key)));
            }
        }
        return out;
    }

    /**
     * These helpers are the only places run builds lines, each fixing the level.
     */
    private static Line pass(String area, Message message) {
        return new Line(Level.PASS, area, message);
    }

    private static Line warn(String area, Message message) {
        return new Line(Level.WARN, area, message);
    }

    private static Line fail(String area, Message message) {
        return new Line(Level.FAIL, area, message);
    }
}
