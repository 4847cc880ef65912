/*
 * Registers the alt and returning command trees behind one permission and carries out each
 * subcommand against the roster. Every write command first resolves typed names through
 * PlayerLookup, replying and stopping on an unknown name. It then refuses while the roster is
 * unreadable and checks its own rules before calling the roster. The roster's write future goes to
 * saved, which, once the file is written, records an audit entry and replies on the server's
 * global scheduler, or reports the failure. List commands only read immutable copies and sort them
 * by displayed name.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.HallService;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.season.SeasonState;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The roster's commands: alt and returning.
 *
 * <p>A name this server has never seen is rejected, so it is never written into the roster.
 */
public final class RosterCommands {

	private final Platform platform;
	private final ConfigHolder config;
	private final Roster roster;
	private final PlayerStore players;
	private final PlayerLookup lookup;
	private final HallService hall;
	private final Supplier<Optional<SeasonState>> state;
	private final AuditLog audit;
	private final String permission;

	public RosterCommands(Platform platform, ConfigHolder config, Roster roster, PlayerStore players,
						  HallService hall, Supplier<Optional<SeasonState>> state, AuditLog audit, String permission) {
		this.platform = platform;
		this.config = config;
		this.roster = roster;
		this.players = players;
		// The lookup is built here from the same platform and player store the checks below use.
		this.lookup = new PlayerLookup(platform, players);
		this.hall = hall;
		this.state = state;
		this.audit = audit;
		this.permission = permission;
	}

	/** {@code alt ...} and {@code returning ...}. */
	public List<CommandNode> nodes() {
		// The season argument starts at 1, so zero and negative seasons are rejected by the parser
		// before setReturning runs.
		return List.of(
			CommandNode.literal("alt").permission(permission)
				.then(CommandNode.literal("add")
					.then(CommandNode.argument("alt", ArgumentType.word())
						.then(CommandNode.argument("main", ArgumentType.word()).executes(this::addAlt))))
				.then(CommandNode.literal("remove")
					.then(CommandNode.argument("alt", ArgumentType.word()).executes(this::removeAlt)))
				.then(CommandNode.literal("list").executes(this::listAlts))
				.build(),
			CommandNode.literal("returning").permission(permission)
				.then(CommandNode.literal("set")
					.then(CommandNode.argument("player", ArgumentType.word())
						.then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE)).executes(this::setReturning))))
				.then(CommandNode.literal("clear")
					.then(CommandNode.argument("player", ArgumentType.word()).executes(this::clearReturning)))
				.then(CommandNode.literal("list").executes(this::listReturning))
				.build());
	}

	void addAlt(CommandSource source, Arguments arguments) {
		Optional<PlayerId> alt = find(source, arguments.string("alt"));
		// The main is looked up only when the alt was found, so a bad alt name gives a single
		// unknown-player reply.
		Optional<PlayerId> main = alt.isEmpty() ? Optional.empty() : find(source, arguments.string("main"));
		// Readability is checked after the names, so an unknown name is reported even when the
		// roster is damaged.
		if (alt.isEmpty() || main.isEmpty() || unreadable(source)) {
			return;
		}
		if (alt.get().equals(main.get())) {
			source.reply(messages().get("alt.itself", "name", hall.nameOf(alt.get())));
			return;
		}
		// No nested chains: an alt records its main directly, and a main is not itself an alt.
		if (roster.isAlt(main.get())) {
			// The reply names the main's own main; orElseThrow holds because isAlt was just true.
			source.reply(messages().get("alt.main-is-alt", "name", hall.nameOf(main.get()),
				"main", hall.nameOf(roster.main(main.get()).orElseThrow())));
			return;
		}
		// Nor does an alt keep alts of its own: one level, no chains.
		if (!roster.alts(alt.get()).isEmpty()) {
			// Example: if B is an alt of A, making A an alt of C is refused here, since A still
			// has B.
			source.reply(messages().get("alt.has-alts", "name", hall.nameOf(alt.get())));
			return;
		}

		// Names are resolved now, before the write; the confirmation is sent later, when the write
		// completes.
		saved(source, roster.addAlt(alt.get(), main.get()), "alt", hall.nameOf(alt.get()),
			"of " + hall.nameOf(main.get()), "alt.added",
			"name", hall.nameOf(alt.get()), "main", hall.nameOf(main.get()));

		// Point out any season cell the alt already holds.
		for (Gallery gallery : hall.galleries()) {
			// Only season galleries are checked, and these notes are sent straight away while the
			// confirmation waits for the file write, so they can arrive before it.
			if (gallery.kind() == Gallery.Kind.SEASON) {
				gallery.cellOf(alt.get()).ifPresent(cell -> source.reply(messages().get("alt.has-cell",
					"name", hall.nameOf(alt.get()), "cell", gallery.id() + ":" + cell.id())));
			}
		}
	}

	void removeAlt(CommandSource source, Arguments arguments) {
		Optional<PlayerId> alt = find(source, arguments.string("alt"));
		if (alt.isEmpty() || unreadable(source)) {
			return;
		}
		String name = hall.nameOf(alt.get());
		// Removing a player who is not an alt is refused without touching the file.
		if (!roster.isAlt(alt.get())) {
			source.reply(messages().get("alt.not-alt", "name", name));
			return;
		}
		saved(source, roster.removeAlt(alt.get()), "alt", name, "removed", "alt.removed", "name", name);
	}

	void listAlts(CommandSource source, Arguments arguments) {
		Map<PlayerId, PlayerId> alts = roster.alts();
		if (alts.isEmpty()) {
			source.reply(messages().get("alt.none"));
			return;
		}
		// Sorting on main name then alt name keeps each main's alts together: main Ann with alt
		// Zed ("Ann Zed") lists before main Bob with alt Al ("Bob Al").
		alts.entrySet().stream()
			.sorted(Comparator.comparing(entry -> hall.nameOf(entry.getValue()) + " " + hall.nameOf(entry.getKey())))
			.forEach(entry -> source.reply(messages().get("alt.line",
				"name", hall.nameOf(entry.getKey()), "main", hall.nameOf(entry.getValue()))));
	}

	void setReturning(CommandSource source, Arguments arguments) {
		Optional<PlayerId> found = find(source, arguments.string("player"));
		if (found.isEmpty() || unreadable(source)) {
			return;
		}
		int season = arguments.integer("season");
		String name = hall.nameOf(found.get());

		Optional<SeasonState> current = state.get();
		// With no current season state the request is refused, as it is for a season that
		// LoginPlan.finished does not accept for that state.
		if (current.isEmpty() || !LoginPlan.finished(season, current.get())) {
			source.reply(messages().get("returning.not-over", "season", Integer.toString(season)));
			return;
		}
		// A player already recorded or online is already known here.
		if (players.find(found.get()).isPresent() || platform.players().find(found.get()).isPresent()) {
			source.reply(messages().get("returning.known", "name", name));
			return;
		}

		// The roster keeps at most one season per player, so setting it again replaces the earlier
		// season.
		saved(source, roster.setReturning(found.get(), season), "returning", name, "Season " + season,
			"returning.set", "name", name, "season", Integer.toString(season));
	}

	void clearReturning(CommandSource source, Arguments arguments) {
		Optional<PlayerId> found = find(source, arguments.string("player"));
		if (found.isEmpty() || unreadable(source)) {
			return;
		}
		String name = hall.nameOf(found.get());
		// Only a player with no record and a recorded season can be cleared.
		if (players.find(found.get()).isPresent() || roster.returning(found.get()).isEmpty()) {
			// The same reply covers both refusals: a player who already has a record, and one with
			// no recorded season.
			source.reply(messages().get("returning.not-set", "name", name));
			return;
		}
		saved(source, roster.clearReturning(found.get()), "returning", name, "cleared",
			"returning.cleared", "name", name);
	}

	void listReturning(CommandSource source, Arguments arguments) {
		Map<PlayerId, Integer> set = roster.returning();
		if (set.isEmpty()) {
			source.reply(messages().get("returning.none"));
			return;
		}
		// Sorted by displayed name only, so players sharing a name have no fixed order among
		// themselves.
		set.entrySet().stream()
			.sorted(Comparator.comparing(entry -> hall.nameOf(entry.getKey())))
			.forEach(entry -> source.reply(messages().get("returning.line",
				"name", hall.nameOf(entry.getKey()), "season", Integer.toString(entry.getValue()))));
	}

	private Optional<PlayerId> find(CommandSource source, String typed) {
		Optional<PlayerId> found = lookup.find(typed);
		if (found.isEmpty()) {
			// Replies with the unknown-player message from the hof keys, then returns the empty
			// result for the caller to stop on.
			source.reply(messages().get("hof.unknown-player", "name", typed));
		}
		return found;
	}

	private boolean unreadable(CommandSource source) {
		if (!roster.readable()) {
			source.reply(messages().get("roster.unreadable"));
			return true;
		}
		return false;
	}

	private void saved(CommandSource source, CompletableFuture<Void> save, String action, String target,
					   String details, String key, String... placeholders) {
		// The actor is resolved on the calling thread before the write completes; a console
		// source, or a player with no known name, falls back to the configured console name.
		String actor = source.player().flatMap(id -> platform.players().knownName(id))
			.orElseGet(() -> messages().text("config.console-name"));
		// The handler runs through the global scheduler, so the audit entry and the reply happen
		// there and not on the writer's thread.
		save.whenCompleteAsync((ignored, failure) -> {
			// A failed write, including an unreadable roster's failed future, only replies with
			// the error; no audit entry is written.
			if (failure != null) {
				source.reply(messages().get("roster.not-saved", "error", String.valueOf(failure)));
				return;
			}
			audit.record(actor, action, target, "ok", details);
			// The placeholders are name and value pairs passed straight to the message lookup.
			source.reply(messages().get(key, placeholders));
		}, platform.scheduler()::runGlobal);
	}

	private Messages messages() {
		// Read on every use, so replies follow whatever config is currently held.
		return config.get().messages();
	}
}
