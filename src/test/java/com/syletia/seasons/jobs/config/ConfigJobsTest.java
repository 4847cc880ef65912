/*
 * Drives a StandIn server from console lines to exercise config reload, validation, get/set,
 * upgrade, presets, file loading at start and on reload, and the setup wizard. Each test starts
 * the server in a fresh temp directory. Files under plugins/Seasons and the world's seasons folder
 * are edited with plain text replacements, and each reply is awaited as a substring of printed
 * output. Some files are written while the server is stopped, so the next start must load them.
 * Reload results are checked both on the console and in messages sent to alice, an op player.
 */
package com.syletia.seasons.jobs.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

/** Config reload, validation, editing, upgrade and presets; the files loaded; the setup wizard, run from the console. */
class ConfigJobsTest {

    /**
     * JUnit gives each test a new empty root, so config edits and backups never leak between
     * tests.
     */
    @TempDir Path dir;
    /**
     * Assigned by each test and sometimes restarted mid-test. It stays null if the test fails
     * before start, which stop() allows for.
     */
    private StandIn server;

    @AfterEach
    void stop() throws InterruptedException {
        if (server != null) server.stop();
    }

    /** Sends console lines, then waits for a line containing {@code expected}. */
    private void say(String expected, String... lines) throws InterruptedException {
        // All lines are sent before waiting, so expected may be produced by any of them. It is
        // matched as a substring, so a prefix of a longer reply is enough.
        for (String line : lines) server.send(line);
        assertNotNull(server.await(expected, Duration.ofSeconds(30)), "no '" + expected + "' after " + String.join(" / ", lines));
    }

    private Path data() {
        // The cast to org.bukkit.World is what gives access to getWorldFolder; per-world data
        // lives in its seasons subfolder.
        return ((org.bukkit.World) server.getWorlds().getFirst()).getWorldFolder().toPath().resolve("seasons");
    }

    private Path config() {
        return dir.resolve("plugins/Seasons/config.yml");
    }

    private static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        // Asserting the anchor first makes a change in the generated config fail loudly instead of
        // leaving the file untouched; replace then changes every occurrence.
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void configReloadsValidatesEditsUpgradesAndTakesPresets() throws Exception {
        server = StandIn.start(dir);
        // alice joins as an op so that notices sent to her, prefixed [alice], can be awaited
        // later.
        say("[console] alice joined", "join alice op");
        // The empty announcements map gets a movie-night entry; the assertion after the reload
        // checks that nothing printed names it, so the entry loads without complaint.
        edit(config(), "announcements: {}", "announcements:\n  movie-night:\n    at: 2026-12-20T19:00+11:00\n"
                + "    repeat: 7d\n    before: [1h]\n    text: Movie night\n    discord: false");
        // endCountdown goes from 5m to 7m, and an unknown key is added next to it; the reload must
        // warn about typo yet still apply 7m.
        edit(config(), "  endCountdown: 5m\n", "  endCountdown: 7m\n  typo: 1\n");
        say("Config reloaded.", "season reload");
        // No lines are sent here; this only waits for the warning printed by the reload above.
        say("Warning: config.yml: unknown key schedule.typo is ignored");
        say("schedule.endCountdown = 7m", "season config get schedule.endCountdown");
        say("config.yml has schedule.typo, which Seasons doesn't use.", "season config check");
        assertFalse(server.printed.stream().anyMatch(line -> line.contains("announcements.movie-night")));

        // The valid text is kept so it can be written back without the pets block.
        String good = Files.readString(config());
        // An unclosed flow sequence makes the YAML unparsable: validate reports problems, reload
        // is refused, and 7m stays in effect.
        edit(config(), "endCountdown: 7m", "endCountdown: [7m");
        say("The config has problems:", "season validate");
        say("[alice] A config reload by Console failed; the old config stays in use.", "season reload");
        say("schedule.endCountdown = 7m", "season config get schedule.endCountdown");
        // The regex drops the pets: line and every following two-space-indented line, leaving a
        // missing section for upgrade to report and add back.
        Files.writeString(config(), good.replaceAll("\npets:\n(  .*\n)+", "\n"));
        say("There is no setting nope.", "season config get nope");
        // soon is not a duration, so the value is refused and left as it was.
        say("schedule.endCountdown was not changed", "season config set schedule.endCountdown soon");
        say("Set schedule.autoEnd to true (was false).", "season config set schedule.autoEnd true");
        say("That setting is secret", "season config get secrets.discordWebhook");
        say("Would add pets to config.yml.", "season config upgrade --dry-run");
        // Any argument other than --dry-run gets the usage text.
        say("Usage: /season config upgrade [--dry-run]", "season config upgrade now");
        say("Upgrade done and reloaded.", "season config upgrade");
        say("Unknown preset bogus.", "season config preset bogus");
        say("Applied the minimal preset.", "season config preset minimal");
        say("pets.enabled = false", "season config get pets.enabled");
        say("Console config config.yml preset: ok  -> minimal", "season audit");
        // The set, upgrade and preset commands above each write config.yml; at least three backup
        // files are expected.
        assertTrue(data().resolve("backups").toFile().list().length >= 3);
    }

    /** Setting a key written as a block scalar replaces the whole block and leaves the next key on its own line. */
    @Test
    void settingABlockScalarKeepsTheNextKeyOnItsOwnLine() throws Exception {
        server = StandIn.start(dir);
        // The quoted name and the comment line after it are replaced by a block scalar, so setting
        // the key must replace a multi-line value.
        edit(config(), "    name: \"<gold>Hall link\"\n    # The four lines written on it when placed, MiniMessage.\n",
                "    name: |\n      <gold>Hall link\n");
        say("Config reloaded.", "season reload");
        say("Set links.item.name to", "season config set links.item.name Portal");
        // The file text is the failure message, which shows exactly where the next key ended up.
        assertTrue(Files.readString(config()).contains("\n    name: Portal\n    lines: ["), Files.readString(config()));
        say("Config reloaded.", "season reload");
        // A second reload proves the rewritten file still parses and that lines is still readable.
        say("links.item.lines = ", "season config get links.item.lines");
    }

    @Test
    void filesLoadAtStartAndRefusedOnesKeepTheRunningConfig() throws Exception {
        server = StandIn.start(dir);
        say("Season 1 has begun.", "season init 1");
        // The server is stopped so the files below are only picked up by the next start.
        server.stop();
        Path data = data();
        Files.createDirectories(data.resolve("templates"));
        Files.createDirectories(dir.resolve("plugins/Seasons/lang"));
        // Overrides info.phase in lang/en.yml. alice's info uses it while the console's uses the
        // default; once messages.locale is set to server, alice gets the default too.
        Files.writeString(dir.resolve("plugins/Seasons/lang/en.yml"), "info:\n  phase: \"Etape : <phase>\"\n");
        Files.writeString(data.resolve("seasons/2.yml"), "season: 2\nspawn:\n  dimension: minecraft:overworld\n  pos: [100, 70, 100]\n");
        Files.writeString(data.resolve("markers.yml"), "sets:\n  towns:\n    Town Hall:\n      dimension: minecraft:overworld\n      pos: [5, 64, 5]\n");
        // The bundled alcove template is copied as booth.nbt, so booth is listed beside the
        // built-in templates.
        try (InputStream in = getClass().getResourceAsStream("/templates/alcove.nbt")) {
            Files.copy(in, data.resolve("templates/booth.nbt"));
        }
        server = StandIn.start(dir);
        say("[console] alice joined", "join alice op");
        say("[alice] Etape : active", "as alice season info");
        say("[console] Phase: active", "season info");
        say("towns/Town Hall: 5, 64, 5", "season marker list");
        say("Season 2 spawn: 100, 70, 100", "season spawn show 2");
        say("Gallery north for season 1 created.", "as alice hof gallery create north 1");
        // An unknown template name makes the command list every known template.
        say("Known templates: alcove, booth, plinth.", "as alice hof stamp nosuch north 1");

        // The reload reply itself comes from messages.yml, so it proves that file was read again.
        edit(dir.resolve("plugins/Seasons/secrets.yml"), "discordWebhook: \"\"", "discordWebhook: \"https://127.0.0.1:9/hook\"");
        edit(dir.resolve("plugins/Seasons/messages.yml"), "reloaded: \"Config reloaded.\"", "reloaded: \"Every file read again.\"");
        say("Every file read again.", "season reload");
        say("A Discord webhook is set.", "season setup check");
        // Each entry puts one malformed file in place: an unclosed list, a non-numeric season, an
        // unknown dimension, and an unaccepted schema-version.
        Map<String, String> broken = Map.of("seasons/2.yml", "spawn: [1, 2\n", "galleries/north.yml", "id: north\nkind: season\nseason: one\n",
                "markers.yml", "sets:\n  towns:\n    Hall:\n      dimension: minecraft:nowhere\n      pos: [5, 64, 5]\n",
                "hall.yml", "hub: [1, 2\n", "links.yml", "schema-version: 7\n");
        for (var file : broken.entrySet()) {
            Path at = data.resolve(file.getKey());
            // before is null when the file did not exist, and the file is then deleted afterwards.
            // Restoring each file before the next means only one file is broken per reload.
            String before = Files.exists(at) ? Files.readString(at) : null;
            Files.writeString(at, file.getValue());
            // alice, as an op, gets a notice naming the refused file.
            say("[alice] " + file.getKey(), "season reload");
            if (before == null) Files.delete(at);
            else Files.writeString(at, before);
        }
        // Season 2's spawn from the start-up load survives all the refused reloads.
        say("Season 2 spawn: 100, 70, 100", "season spawn show 2");
        say("Set messages.locale to server", "season config set messages.locale server");
        say("[alice] Phase: active", "as alice season info");
    }

    @Test
    void setupWizardWalksItsStepsInChatAndDialogsAndRollsBack() throws Exception {
        server = StandIn.start(dir);
        // The wizard has 11 steps. choose takes an option name or number, and the 2 below selects
        // the strict preset that setup.json records at the end.
        say("Setup step 1 of 11: Welcome", "season setup");
        say("This step has no choice bogus.", "season setup choose bogus");
        say("Done: Welcome", "season setup choose new");
        say("Applied the strict preset.", "season setup choose 2");
        say("Unknown step.", "season setup step nowhere");
        // bob joins without op; alice, running setup herself, is shown the wizard as a dialog at
        // step 3.
        say("[alice] (dialog) Setup 3 of 11: Season", "join alice op", "join bob", "as alice season setup");
        // abc is not a number, so she is asked again.
        say("[alice] Type the number of the season", "choose alice 0 answer=abc");
        // Jumping to the season step and answering 2 begins season 2, and the dialog moves on to
        // step 4.
        say("Season 2 has begun.", "as alice season setup step season", "choose alice 0 answer=2");
        say("[alice] (dialog) Setup 4 of 11: Past seasons");
        say("[alice] (dialog) Setup 5 of 11: Hall of Fame", "choose alice skip");
        say("[server] alice pressed Close", "choose alice close");
        // Closing the dialog leaves step 5 pending, which next reports.
        say("Next is step 5 of 11: Hall of Fame", "season setup next");

        // Names may be separated by commas or spaces; zed is reported and the other two are
        // credited.
        say("Unknown players: zed", "season setup past 1 alice, bob zed");
        say("2 players credited with season 1.");
        say("Season 2 is not a past season.", "season setup past 2 alice");
        say("Gallery north now spans", "tp alice 50 -60 50", "as alice hof gallery create north 2",
                "as alice hof gallery bounds north 30 -61 30 90 -40 90");
        say("Checkpoint names are", "season setup checkpoint Bad_Name");
        // The checkpoint is taken before the stamp and the pets change, which is why the rollback
        // lists 2 files and 2 blocks.
        say("Checkpoint mine taken.", "season setup checkpoint mine");
        say("Stamped alcove", "as alice hof stamp alcove north 1");
        say("Set pets.enabled to false", "season config set pets.enabled false");
        say("There is no checkpoint nosuch.", "season setup rollback nosuch");
        // Rollback first previews what it restores and only acts on confirm.
        say("Rolling back to mine restores 2 files and 2 blocks:", "season setup rollback mine");
        say("Rolled back to mine.", "season setup rollback confirm");
        say("pets.enabled = true", "season config get pets.enabled");
        say("Gallery north, season 2: 0 cells", "as alice hof gallery info north");

        say("Setup now blocks play until it is finished.", "season setup enforce on");
        say("Run /season setup finish confirm within a minute", "season setup finish");
        say("Setup is finished.", "season setup finish confirm");
        // Because setup was just finished, turning enforcement off reports that it is not running.
        say("Setup is not running.", "season setup enforce off");
        say("Setup is open again.", "season setup reopen");
        Path state = data().resolve("setup.json");
        // Polls up to 100 times at 50 ms each, which is 5 seconds, for setup.json to show the
        // setup flag.
        for (int i = 0; i < 100 && !Files.readString(state).contains("\"setup\": true"); i++) Thread.sleep(50);
        assertTrue(Files.readString(state).contains("\"setup\": true") && Files.readString(state).contains("\"preset\": \"strict\""));
    }
}
