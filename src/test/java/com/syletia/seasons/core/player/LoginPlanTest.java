/*
 * Checks LoginPlan.decide, which picks one plan per login from a player's record, the before flag,
 * the season state and a returning season. Archiving the newest unarchived finished season comes
 * first; after that the player goes to the cell, enters the season or plays.
 */
package com.syletia.seasons.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syletia.seasons.core.player.LoginPlan.Plan;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The login decision: what to archive first, then where the player goes. */
class LoginPlanTest {
    static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
    /** Season 1 set up by init; season 2 and 3 launched after it. */
    static final SeasonState ONE = SeasonState.init(1);
    /**
     * TWO and THREE each follow an intermission with next(NOW), so they are launched seasons,
     * unlike ONE, which comes from init.
     */
    static final SeasonState TWO = ONE.withPhase(new Phase.Intermission()).next(NOW);
    static final SeasonState THREE = TWO.withPhase(new Phase.Intermission()).next(NOW);

    static PlayerRecord played(int... seasons) {
        PlayerRecord record = PlayerRecord.create(new PlayerId(UUID.randomUUID()), "p");
        // Marks each given season as both played and entered; played() with no seasons gives an
        // empty record.
        for (int season : seasons) record = record.withPlay(season, NOW, Duration.ZERO).withEntered(season, Map.of());
        return record;
    }

    static Plan decide(Optional<PlayerRecord> record, boolean before, SeasonState state, OptionalInt returning) {
        return LoginPlan.decide(record, before, state, returning);
    }

    @Test
    void archivesTheNewestFinishedSeasonNotYetArchived() {
        PlayerRecord record = played(1, 2).withArchived(1);
        // Season 1 is already archived, so the newest finished season, 2, is archived first, and
        // the player is then entered into the running season 3.
        assertEquals(new Plan.Archive(2, true), decide(Optional.of(record), true, THREE, OptionalInt.empty()));
        // Between seasons the finished season itself is archived, and the player is not entered.
        assertEquals(new Plan.Archive(3, false), decide(Optional.of(played(3)), true,
                THREE.withPhase(new Phase.Intermission()), OptionalInt.empty()));
        // With seasons 1 and 2 archived there is nothing left to archive, so the player enters
        // season 3.
        assertEquals(new Plan.EnterSeason(3), decide(Optional.of(record.withArchived(2)), true, THREE, OptionalInt.empty()));
    }

    @Test
    void aPlayerWithoutARecordIsArchivedIntoTheirReturningOrInitSeason() {
        // With no record, the init season 1 is archived, or the returning season when one is
        // given.
        assertEquals(new Plan.Archive(1, true), decide(Optional.empty(), true, THREE, OptionalInt.empty()));
        assertEquals(new Plan.Archive(2, true), decide(Optional.empty(), true, THREE, OptionalInt.of(2)));
        // A returning season still running is not archived yet.
        assertEquals(new Plan.Play(), decide(Optional.empty(), true, THREE, OptionalInt.of(3)));
        // An empty record is archived into the returning season just like a missing record.
        assertEquals(new Plan.Archive(2, true), decide(Optional.of(played()), true, THREE, OptionalInt.of(2)));
        // When before is false, the returning season is ignored and the player is new to season 3.
        assertEquals(new Plan.NewPlayer(3), decide(Optional.empty(), false, THREE, OptionalInt.of(2)));
    }

    @Test
    void withNothingToArchiveThePlayerGoesToTheCellEntersOrPlays() {
        PlayerRecord archived = played(1).withArchived(1);
        // After archiving, an intermission sends the player to the cell of season 1.
        assertEquals(new Plan.ToCell(1), decide(Optional.of(archived), true,
                ONE.withPhase(new Phase.Intermission()), OptionalInt.empty()));
        assertEquals(new Plan.EnterSeason(2), decide(Optional.of(archived), true, TWO, OptionalInt.empty()));
        // Season 1 set up by init has no launch to enter.
        assertEquals(new Plan.Play(), decide(Optional.of(played()), true, ONE, OptionalInt.empty()));
    }
}
