/*
 * Builds the public season view from the season state, the zones in force, an optional homecoming
 * condition, the upcoming moments and the decorating settings. The shorter overloads fill the
 * missing inputs with empty values and pass everything on to the five-argument form, which does
 * all the work. Phase, stage, mode and moment labels are lowercased enum names, with underscores
 * turned into hyphens where a label needs it.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.SeasonView;
import com.syletia.seasons.api.UpcomingView;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.zone.UnlockCondition;
import com.syletia.seasons.core.zone.Upcoming;
import com.syletia.seasons.core.zone.ZoneMode;
import com.syletia.seasons.core.zone.Zones;

import java.time.Instant;
import java.time.chrono.ChronoZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Project season and zone state into the public {@link SeasonView} record, plus
 * the phase and stage labels.
 */
public final class SeasonViews {
	private SeasonViews() {
	}

	/** Project the season state and the pre-computed zone outcomes into the public view
	 *  record. */
	public static SeasonView of(SeasonState state, List<Zones.InForce> zones) {
		// Passes no homecoming condition, no upcoming moments and no decorating settings down the
		// overload chain.
		return of(state, zones, Optional.empty());
	}

	/**
	 * {@link #of(SeasonState, List)} plus the homecoming unlock condition, from
	 * which the planned homecoming derives.
	 */
	public static SeasonView of(SeasonState state, List<Zones.InForce> zones,
			Optional<UnlockCondition> homecoming) {
		return of(state, zones, homecoming, List.of());
	}

	/**
	 * {@link #of(SeasonState, List, Optional)} plus the upcoming moments. Zone
	 * moments attach to the zone row for their region; the planned homecoming
	 * comes from the unlock condition, else from the first timed homecoming
	 * moment.
	 */
	public static SeasonView of(SeasonState state, List<Zones.InForce> zones,
			Optional<UnlockCondition> homecoming, List<Upcoming.Moment> upcoming) {
		return of(state, zones, homecoming, upcoming, Optional.empty());
	}

	/**
	 * {@link #of(SeasonState, List, Optional, List)} plus the decorating settings,
	 * from which the decorating section derives (see {@link #decorating
	 * decorating}).
	 */
	public static SeasonView of(SeasonState state, List<Zones.InForce> zones,
			Optional<UnlockCondition> homecoming, List<Upcoming.Moment> upcoming,
			Optional<SeasonsConfig.Decorating> decoratingConfig) {
		Phase phase = state.phase();
		// Indexes zone moments by target, and if two share a target the later one replaces the
		// earlier; zone rows then look them up by the zone's region.
		Map<String, Upcoming.Moment> opens = new HashMap<>();
		for (Upcoming.Moment m : upcoming) {
			if (m.kind() == Upcoming.Kind.ZONE) {
				opens.put(m.target(), m);
			}
		}
		// The unlock condition is tried first, through ApiReference; only when that yields nothing
		// does the first timed homecoming moment supply the planned instant.
		Optional<Instant> planned = homecoming
				.flatMap(h -> ApiReference.plannedHomecoming(
						h, state.launchedAt(), state.homecomingAt()))
				.or(() -> upcoming.stream()
						.filter(m -> m.kind() == Upcoming.Kind.HOMECOMING && m.timed())
						.findFirst()
						.flatMap(Upcoming.Moment::at));
		// The countdown end is present only in a Countdown phase, each zone row reports both its
		// current mode and its mode after unlock, and the decorating section is computed only when
		// settings are given.
		return new SeasonView(
				state.season(), phase(phase), stage(phase).map(SeasonViews::text),
				state.plannedEnd().map(ChronoZonedDateTime::toInstant),
				phase instanceof Phase.Countdown countdown ? Optional.of(countdown.endsAt()) : Optional.empty(),
				state.launchedAt(),
				state.homecomingAt(),
				zones.stream()
						.map(z -> new SeasonView.ZoneView(
								z.zone().displayName(),
								mode(z.now()),
								Optional.of(z.zone().dimension()),
								z.zone().group(),
								Optional.of(mode(z.zone().afterUnlock())),
								Optional.ofNullable(opens.get(z.zone().region()))
										.map(SeasonViews::view)))
						.toList(),
				planned,
				upcoming.stream().map(SeasonViews::view).toList(),
				decoratingConfig.flatMap(d -> decorating(state, d, upcoming)));
	}

	/**
	 * The view's decorating section: empty unless late cells are
	 * {@code FINAL}; {@code final} with its start once the final stage has
	 * started during an active or countdown phase; {@code free-play} with the
	 * first timed final moment while the open stage runs; empty otherwise.
	 */
	static Optional<SeasonView.DecoratingView> decorating(SeasonState state,
			SeasonsConfig.Decorating settings, List<Upcoming.Moment> upcoming) {
		// The checks run in order: the late-cells setting gates everything, a started final stage
		// takes precedence during active or countdown phases, and only after that does an open
		// active stage report free-play.
		if (settings.lateCells() != SeasonsConfig.LateCells.FINAL) {
			return Optional.empty();
		}
		if (state.decorating().finalStarted()
				&& (state.phase() instanceof Phase.Active
				|| state.phase() instanceof Phase.Countdown)) {
			return Optional.of(new SeasonView.DecoratingView(
					"final", state.decorating().finalAt()));
		}
		// If there is no timed final moment, free-play is still reported, just with no start time.
		if (state.phase() instanceof Phase.Active active && active.stage() == Stage.OPEN) {
			Optional<Instant> at = upcoming.stream()
					.filter(m -> m.kind() == Upcoming.Kind.FINAL && m.timed())
					.findFirst()
					.flatMap(Upcoming.Moment::at);
			return Optional.of(new SeasonView.DecoratingView(
					"free-play", at));
		}
		return Optional.empty();
	}

	static UpcomingView view(Upcoming.Moment m) {
		// The kind is only lowercased, while the timing name also turns underscores into hyphens.
		return new UpcomingView(
				m.kind().name().toLowerCase(Locale.ROOT),
				m.target(), m.name(),
				m.when().name().toLowerCase(Locale.ROOT).replace('_', '-'),
				m.at(), m.from(), m.after(), m.players());
	}

	/** Season phase keyword for the public {@code phase} field. */
	public static String phase(Phase phase) {
		// The switch has no default, so it must cover every Phase type; adding one breaks
		// compilation here and in stage until it is handled.
		return switch (phase) {
			case Phase.Active active -> "active";
			case Phase.Countdown countdown -> "countdown";
			case Phase.Archiving archiving -> "archiving";
			case Phase.Intermission intermission -> "intermission";
		};
	}

	/** The stage of an active/counting-down phase, {@code empty} elsewhere. */
	public static Optional<Stage> stage(Phase phase) {
		return switch (phase) {
			case Phase.Active active -> Optional.of(active.stage());
			// A countdown reports the stage it was in before counting down began.
			case Phase.Countdown countdown -> Optional.of(countdown.stageBefore());
			case Phase.Archiving archiving -> Optional.empty();
			case Phase.Intermission intermission -> Optional.empty();
		};
	}

	static String text(Stage stage) {
		return stage.name().toLowerCase(Locale.ROOT);
	}

	static String mode(ZoneMode mode) {
		// An underscore-joined constant like A_B becomes a-b.
		return mode.name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
