/*
 * Drives the picker for season 2 through a Rig that supplies config, a clock, tick tasks,
 * broadcasts and a console. It covers pins and their limits, shortlist and final voting rounds
 * that close by the clock or wait for a moderator's tie-break, and previews. It also covers the
 * two-step accept that hands the winner on through the Accepting callbacks. Time moves by setting
 * rig.now and running the registered tick tasks by hand. A second picker built over the same
 * folder shows that the state survives a reload.
 */
package com.syletia.seasons.core.picker;

import static com.syletia.seasons.core.picker.Rig.ALEX;
import static com.syletia.seasons.core.picker.Rig.BEA;
import static com.syletia.seasons.core.picker.Rig.CY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.zone.UnlockCondition;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PickerServiceTest {

    @TempDir Path dir;

    @Test
    void pinsKeepToTheMapTheirOwnerTheirNumberAndTheirPace() throws IOException {
        // The config allows each player one pin at a time.
        var rig = new Rig(dir, "picker:\n  pinsPerPlayer: 1\n");
        var picker = rig.picker();
        rig.refused(picker.pin(ALEX, 20000, 0, "North"), "picker.not-open");
        assertTrue(picker.open("console", OptionalInt.empty()).ok());
        // The refusal's season argument shows the picker is running for season 2.
        rig.refused(picker.open("console", OptionalInt.empty()), "picker.already-open", "season", "2");

        // Pins are numbered p1, p2 and so on, in the order they are made.
        assertEquals(Optional.of("p1"), picker.pin(ALEX, 20000, 0, "<b>North</b>").id());
        // A second pin straight away is refused for pace, even though Alex is already at the
        // one-pin limit, so the pace check comes first.
        rig.refused(picker.pin(ALEX, 20000, 500, "Again"), "picker.too-fast");
        // Once PIN_EVERY has passed, the one-pin limit is what refuses.
        rig.now = rig.now.plus(PickerService.PIN_EVERY);
        rig.refused(picker.pin(ALEX, 20000, 500, "Again"), "picker.too-many-pins", "count", "1");
        // 30000 on x is past the map bound of 25,000.
        rig.refused(picker.pin(BEA, 30000, 0, "Far"), "picker.off-map", "bound", "25,000");
        rig.refused(picker.unpin(BEA, "p1", false), "picker.not-yours", "pin", "p1");
        // With true, someone other than the owner may remove the pin.
        assertTrue(picker.unpin(BEA, "p1", true).ok());
        // A removed pin cannot be removed again. Removing it also frees Alex to pin once more, and
        // that pin becomes p2.
        rig.refused(picker.unpin(ALEX, "p1", false), "picker.no-pin", "pin", "p1");
        assertEquals(Optional.of("p2"), picker.pin(ALEX, 20000, 500, "Again").id());
        assertTrue(picker.pinning(false, "console").ok());
        // Once pinning is shut, Bea's next pin is refused.
        rig.refused(picker.pin(BEA, 21000, 0, "Late"), "picker.pinning-shut");

        var state = picker.state().orElseThrow();
        // standing lists only p2, yet state.pin still finds the removed p1.
        assertEquals(List.of("p2"), state.standing().stream().map(PickerState.Pin::id).toList());
        // The markup's angle brackets are stripped from the stored name.
        assertEquals("bNorth/b", state.pin("p1").orElseThrow().name());
    }

    @Test
    void aTimedShortlistClosesByTheClockAndATiedFinalWaitsForAModerator() throws IOException {
        var rig = new Rig(dir, "");
        var picker = rig.picker();
        picker.start();
        picker.open("console", OptionalInt.empty());
        picker.pin(ALEX, 20000, 0, "North");
        picker.pin(BEA, 0, 20000, "East");
        picker.pin(CY, -20000, 0, "South");
        // A final round needs a shortlist before it can start.
        rig.refused(picker.startRound(PickerState.RoundKind.FINAL, Optional.empty(), Optional.empty(), OptionalInt.empty(),
                false, "console"), "picker.no-shortlist");
        assertTrue(picker.startRound(PickerState.RoundKind.SHORTLIST, Optional.empty(), Optional.of(Duration.ofMinutes(10)),
                OptionalInt.of(2), false, "console").ok());
        rig.refused(picker.startRound(PickerState.RoundKind.SINGLE, Optional.empty(), Optional.empty(), OptionalInt.empty(),
                false, "console"), "picker.round-open");
        // Shortlist voting accepts one choice per ballot and only pins on the ballot. A pin that
        // is on the ballot cannot be removed.
        rig.refused(picker.vote(ALEX, List.of("p1", "p2")), "picker.one-choice");
        rig.refused(picker.vote(ALEX, List.of("p9")), "picker.not-on-ballot", "pin", "p9");
        rig.refused(picker.unpin(ALEX, "p1", false), "picker.on-ballot", "pin", "p1");
        picker.vote(ALEX, List.of("P2"));
        picker.vote(BEA, List.of("p2"));
        picker.tally("p1", 1, "console");
        picker.tally("p1", 1, "console");

        // Ten minutes later, the one-second tick closes the shortlist and broadcasts the
        // shortlisted names.
        rig.now = rig.now.plus(Duration.ofMinutes(10));
        rig.ticks.get(Duration.ofSeconds(1)).run();
        assertEquals(rig.m("picker.shortlisted", "pins", "North, East"), rig.broadcasts.getLast());

        assertTrue(picker.startRound(PickerState.RoundKind.FINAL, Optional.of(Tally.Method.RANKED), Optional.of(Duration.ZERO),
                OptionalInt.empty(), false, "console").ok());
        // Alex and Bea rank the two pins in opposite orders, which ties them, so endRound reports
        // the tie instead of a winner.
        picker.vote(ALEX, List.of("p1", "p2"));
        picker.vote(BEA, List.of("p2", "p1"));
        assertEquals(rig.m("picker.round-tie", "pins", "North, East"), picker.endRound("console").message());
        // Only one of the tied pins can break the tie.
        rig.refused(picker.breakTie("p3", "console"), "picker.not-tied", "pin", "p3");
        assertTrue(picker.breakTie("p2", "console").ok());
        // The winner is recorded together with how it was decided.
        assertEquals("p2:tie-break", picker.state().flatMap(PickerState::winner).map(d -> d.pin() + ":" + d.how()).orElseThrow());
        // A new picker started on the same folder holds the same state, so the decision was saved
        // to disk.
        var reread = rig.picker();
        reread.start();
        assertEquals(picker.state(), reread.state());
    }

    @Test
    void aRoundClosedByTheClockAtThePrepareTimeStaysClosedWithItsWinner() throws IOException {
        var rig = new Rig(dir, "picker:\n  prepareAt: \"00:00\"\n");
        var picker = rig.picker();
        picker.start();
        picker.open("console", OptionalInt.empty());
        picker.addSuggestion(20000, 0, "North", "console");
        picker.pin(ALEX, 0, 20000, "East");
        assertTrue(picker.prepare(true, "console").ok());
        assertTrue(picker.startRound(PickerState.RoundKind.SINGLE, Optional.empty(), Optional.of(Duration.ofMinutes(10)),
                OptionalInt.empty(), false, "console").ok());
        assertTrue(picker.vote(ALEX, List.of("p2")).ok());

        // The tick that closes the round also queues the day's suggestions.
        rig.now = rig.now.plus(Duration.ofMinutes(10));
        rig.ticks.get(Duration.ofSeconds(1)).run();
        var state = picker.state().orElseThrow();
        // Once that tick has run, no round is open and p2 stands as the winner.
        assertTrue(state.voting().isEmpty());
        assertEquals(Optional.of("p2"), state.winner().map(PickerState.Decision::pin));
    }

    @Test
    void previewsKeepToTheBudgetAndAWarnedWinnerIsAcceptedWithAReasonInTwoSteps() throws IOException {
        var rig = new Rig(dir, "picker:\n  preview: 16\n");
        var picker = rig.picker();
        List<String> handed = new ArrayList<>();
        // The Accepting stub records each hand-off as text. candidate also puts a season 2 file
        // holding that spawn into the config.
        picker.bindAccepting(new PickerService.Accepting() {
            @Override public void candidate(CommandSource source, String name, Position spawn) {
                handed.add("candidate " + name + " " + spawn.x() + " " + spawn.y() + " " + spawn.z());
                rig.config.set(rig.config.get().withSeason(2, new SeasonFile(2, Optional.empty(), Optional.empty(),
                        Map.of(), new UnlockCondition.Manual(), Map.of(name, spawn))));
            }
            @Override public void spawn(CommandSource source, String candidate) { handed.add("spawn " + candidate); }
            @Override public void zone(CommandSource source, String zone) { handed.add("zone " + zone); }
            @Override public void generatedOn(int season, String version) { handed.add("generated " + season + " " + version); }
        });
        picker.start();
        picker.open("console", OptionalInt.of(4));
        // Old Harbour sits 1,000 blocks out on x, which draws the too-near-origin warning when it
        // is accepted.
        picker.addSuggestion(1000, 0, "Old Harbour", "console");
        picker.addSuggestion(20000, 0, "East", "console");
        // Without confirmation, prepare refuses and names the game version, 1.21.4.
        rig.refused(picker.prepare(false, "console"), "picker.confirm-version", "version", "1.21.4");
        assertTrue(picker.prepare(true, "console").ok());
        // Four runs of the 100 ms task move the previews along.
        for (int i = 0; i < 4; i++) {
            rig.ticks.get(Duration.ofMillis(100)).run();
        }
        var state = picker.state().orElseThrow();
        // s1's preview is ready at 4 of 4 and records its version, while s2 is left with no
        // budget.
        assertEquals(new PickerState.Preview(PickerState.PreviewState.READY, 4, 4, Optional.of("1.21.4")),
                state.pin("s1").orElseThrow().preview());
        assertEquals(PickerState.PreviewState.NO_BUDGET, state.pin("s2").orElseThrow().preview().state());

        var console = new Rig.Console();
        // Accepting before any winner has been picked is answered with no-winner on the console.
        picker.accept(console, false, Optional.empty());
        rig.refused(picker.pickWinner("s9", "console"), "picker.no-pin", "pin", "s9");
        picker.pickWinner("s1", "console");
        // For a winner with warnings, a confirmed accept that gives no reason is answered with the
        // warning list instead of going ahead.
        picker.accept(console, true, Optional.empty());
        assertEquals(List.of(rig.m("picker.no-winner"), rig.m("picker.accept-warned", "warnings", Messages.plain(
                rig.m("picker.verdict.too-near-origin", "distance", "1,000", "ring", "16,000")))), console.said());
        // The reason is given in the first call and confirmed in the second. Only then do the
        // hand-offs run, in the order candidate, spawn, generated and zone.
        picker.accept(console, false, Optional.of("by the sea"));
        picker.accept(console, true, Optional.empty());
        // The candidate name is pick- followed by the suggestion name in lower case with hyphens.
        // The spawn is the centre of block 1000 64 0.
        assertEquals(List.of("candidate pick-old-harbour 1000.5 64.0 0.5", "spawn pick-old-harbour", "generated 2 1.21.4",
                "zone season-1-land"), handed);
        assertTrue(picker.state().orElseThrow().accepted().isPresent());
    }
}
