/*
 * Turns the first time anyone reaches each milestone in an active season into a stored SeasonFirst
 * plus an in-game and Discord announcement. Milestone events arrive through advancementDone and
 * enteredDimension, while sweep runs every SWEEP between start and stop and matches carried item
 * ids against the tracked set. Every path ends in reach, which reads the season state fresh,
 * applies all eligibility checks and claims the key at most once. The only mutable field is the
 * sweep task handle.
 */
package com.syletia.seasons.core.season;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Inventories;
import com.syletia.seasons.core.port.Milestones;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.port.Scheduler;

import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Records season firsts. {@link Milestones} reports when a player completes an advancement or enters a dimension; a
 * repeating sweep also scans each online player's inventory for tracked items. A player that is {@link #held held}
 * can't earn a first. Each first is claimed once per season and announced in game and on Discord.
 */
public final class FirstsTracker implements Milestones {

  /** How often the repeating task scans online inventories for tracked items. */
  public static final Duration SWEEP = Duration.ofSeconds(10);

  // Items worth announcing the first time someone's inventory holds one of them; the configured rare items are
  // added to these.
  private static final List<String> ALWAYS = List.of("minecraft:diamond", "minecraft:elytra");

  /** Key for reaching the Nether dimension. */
  public static final String NETHER = "nether";

  /** Key for reaching the End dimension. */
  public static final String END = "end";

  /** Key for slaying the Ender Dragon. */
  public static final String DRAGON = "dragon";

  /** Prefix for an advancement milestone — the full key is {@code advancement:<id>}. */
  public static final String ADVANCEMENT = "advancement:";

  /** Prefix for a carried-item milestone — the full key is {@code item:<id>}. */
  public static final String ITEM = "item:";

  private final Players players;
  private final Inventories inventories;
  private final Scheduler scheduler;
  private final Supplier<Optional<SeasonState>> state;
  private final Consumer<SeasonFirst> record;
  private final Predicate<PlayerId> held;
  private final ConfigHolder config;
  private final Announcer announcer;
  private final Clock clock;

  /**
   * Handle of the repeating sweep; null before start and after stop.
   */
  private @Nullable ScheduledTask sweep;

  /**
   * @param state the current season state; gates tracking to active play and labels the record
   * @param record persists a newly-claimed first
   * @param held true for a player that can't earn a first
   */
  public FirstsTracker(
      Players players, Inventories inventories, Scheduler scheduler,
      Supplier<Optional<SeasonState>> state, Consumer<SeasonFirst> record, Predicate<PlayerId> held,
      ConfigHolder config, Announcer announcer, Clock clock) {
    this.players = players;
    this.inventories = inventories;
    this.scheduler = scheduler;
    this.state = state;
    this.record = record;
    this.held = held;
    this.config = config;
    this.announcer = announcer;
    this.clock = clock;
  }

  /** Start the repeating inventory sweep. */
  public void start() {
    // The task calls sweep on the scheduler's global repeating schedule, once per SWEEP.
    sweep = scheduler.runGlobalRepeating(SWEEP, this::sweep);
  }

  /** Stop the repeating sweep, if running. */
  public void stop() {
    // The null check lets stop run more than once, and clearing the handle lets start schedule the
    // sweep again.
    if (sweep != null) {
      sweep.cancel();
      sweep = null;
    }
  }

  @Override
  public void advancementDone(PlayerId player, String advancementId, String advancementTitle) {
    // Each advancement id gets its own key, so every advancement has its own first; the title
    // becomes the label shown as the subject.
    reach(player, ADVANCEMENT + advancementId, advancementTitle);
  }

  @Override
  public void enteredDimension(PlayerId player, String dimension) {
    // Only these two dimension ids count; any other id is ignored. No label is passed, because the
    // key alone picks the message.
    switch (dimension) {
      case "minecraft:the_nether" -> reach(player, NETHER, "");
      case "minecraft:the_end" -> reach(player, END, "");
      default -> {
      }
    }
  }

  /** Scan every eligible online player's inventory for tracked items and claim any new item first. */
  public void sweep() {
    // Stops the sweep before any inventory lookups outside an active phase; reach checks the phase
    // again anyway.
    if (!playing()) {
      return;
    }
    // Rebuilt on every sweep, so a config change takes effect on the next pass.
    Set<String> tracked = tracked();
    for (var online : players.online()) {
      // Held players are skipped before their inventory is read; reach would reject them too.
      if (held.test(online.id())) {
        continue;
      }
      // reach is called for every matching entry, including repeats. It drops any key the current
      // state already holds a first for.
      for (String id : inventories.carriedItemIds(online.id())) {
        if (tracked.contains(id)) {
          reach(online.id(), ITEM + id, itemName(id));
        }
      }
    }
  }

  /** The full tracked-item set: the built-in defaults plus the configured rare list, normalised to full ids. */
  private Set<String> tracked() {
    return items(config.get().config());
  }

  /**
   * The tracked-item id set for a config: the built-in {@link #ALWAYS defaults} plus, for each configured rare item,
   * its full {@code minecraft:} id — a bare {@code name_here} is treated as vanilla. A pure function of the config.
   */
  public static Set<String> items(SeasonsConfig config) {
    // LinkedHashSet keeps the defaults first, then config order, and drops duplicates. For
    // example, a configured "diamond" becomes "minecraft:diamond", which is already present, so it
    // isn't added twice.
    Set<String> tracked = new LinkedHashSet<>(ALWAYS);
    for (String id : config.firsts().rareItems()) {
      // Any id with a colon, such as a namespaced mod item, is kept as written.
      tracked.add(id.contains(":") ? id : "minecraft:" + id);
    }
    return tracked;
  }

  private boolean playing() {
    // An absent state counts as not playing.
    return state.get().map(s -> s.phase() instanceof Phase.Active).orElse(false);
  }

  /** Claim {@code key} for {@code player} if active, online, eligible, and not already taken; then announce. */
  private void reach(PlayerId player, String key, String label) {
    // The state is read once, so the checks and the season recorded on the first come from the
    // same snapshot.
    Optional<SeasonState> current = state.get();
    Optional<PlayerRef> online = players.find(player);
    // Any failed condition returns without recording or announcing anything.
    if (current.isEmpty()
        || !(current.get().phase() instanceof Phase.Active)
        || online.isEmpty()
        || held.test(player)
        || current.get().first(key).isPresent()) {
      return;
    }
    // The name comes from the online PlayerRef at claim time, and the timestamp comes from the
    // injected clock.
    SeasonFirst first = new SeasonFirst(
        current.get().season(), key, label, player, online.get().name(), clock.instant());
    record.accept(first);
    Messages messages = config.get().messages();
    // The description is built once and shared by both announcements.
    String what = messages.text(whatKey(key), "subject", label);
    announcer.broadcast("firsts.announce", "name", first.name(), "what", what);
    announcer.discord("firsts.discord", "name", first.name(), "what", what);
  }

  /** The message describing what a first was, with its label as the {@code subject}. */
  public static Message what(Messages messages, SeasonFirst first) {
    // Rebuilds, from a stored first, the same description that reach announced.
    return messages.get(whatKey(first.key()), "subject", first.label());
  }

  /** The language key describing a milestone kind, with {@code {subject}} carrying any detail (the item name, title). */
  private static String whatKey(String key) {
    // Any key not matched below falls through to the advancement message, and that includes every
    // advancement: key.
    if (key.equals(NETHER)) {
      return "firsts.what.nether";
    } else if (key.equals(END)) {
      return "firsts.what.end";
    } else if (key.equals(DRAGON)) {
      return "firsts.what.dragon";
    } else if (key.startsWith(ITEM)) {
      return "firsts.what.item";
    }
    return "firsts.what.advancement";
  }

  /**
   * A readable name for a tracked item id — {@code minecraft:mace} → "Mace", {@code elytra} → "Elytra", and a
   * multi-word id like {@code diamond_sword} → "Diamond Sword".
   */
  static String itemName(String id) {
    // With no colon, indexOf returns -1, so the whole id is kept.
    String bare = id.substring(id.indexOf(':') + 1);
    StringBuilder name = new StringBuilder();
    // A limit of -1 keeps empty pieces, which are then skipped. For example, "diamond__sword"
    // still becomes "Diamond Sword".
    for (String word : bare.split("_", -1)) {
      if (word.isEmpty()) {
        continue;
      }
      if (!name.isEmpty()) {
        name.append(' ');
      }
      // Only the first letter is uppercased, using Locale.ROOT; the rest is left unchanged.
      name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
    }
    return name.toString();
  }
}
