/*
 * Keeps items dropped on the hub's floor from lying around. A global task calls sweep every
 * second, and any dropped item that is off the floor, not fresh, lying too long, or on a floor
 * where trading is closed goes back to its dropper. giveBack puts the item straight into the
 * owner's inventory when it can, and otherwise sends a copy to their Returned page through
 * Returns, with the follow-up work handed to the global scheduler. The returning set and wasOpen
 * carry state from one sweep to the next. start begins the sweeping and stop cancels it, while
 * leaving and overflow feed other cases into the same return path.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.announce.AdminAlerts;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.port.DroppedItems;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;

import java.time.Duration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class Exchange {

  private final Platform platform;
  private final ConfigHolder config;
  private final HallService halls;
  private final Supplier<Optional<SeasonState>> state;
  private final Predicate<PlayerId> held;
  private final Returns returns;
  private final AuditLog audit;
  private final AdminAlerts alerts;

  /**
   * IDs of items whose Returned-page write is still pending; sweep skips them so one item is never
   * queued twice.
   */
  private final Set<UUID> returning = new HashSet<>();

  /**
   * The result of open() at the previous sweep, used to catch the moment the exchange closes.
   */
  private boolean wasOpen;
  private @Nullable ScheduledTask sweeper;

  public Exchange(
      Platform platform,
      ConfigHolder config,
      HallService halls,
      Supplier<Optional<SeasonState>> state,
      Predicate<PlayerId> held,
      Returns returns,
      AuditLog audit,
      AdminAlerts alerts) {
    this.platform = platform;
    this.config = config;
    this.halls = halls;
    this.state = state;
    this.held = held;
    this.returns = returns;
    this.audit = audit;
    this.alerts = alerts;
  }

  /**
   * An item lying this long or longer is returned, so one dropped exactly five minutes ago already
   * qualifies.
   */
  static final Duration LIES = Duration.ofMinutes(5);

  // How often the hub's floor is swept
  private static final Duration SWEEP = Duration.ofSeconds(1);

  private static final int MAX_CHUNKS = 1024;

  public void start() {
    // The task handle is kept so stop can cancel it.
    sweeper = platform.scheduler().runGlobalRepeating(SWEEP, this::sweep);
  }

  public void stop() {
    if (sweeper != null) {
      sweeper.cancel();
      sweeper = null;
    }
  }

  // The exchange is open when the config allows it and the season lets it
  public boolean open() {
    Optional<SeasonState> now = state.get();
    if (now.isEmpty()) return false;
    // Example: with the exchange set to AFTER_HOMECOMING, an Active phase at Stage.OPEN gives true
    // and any other stage gives false; a Countdown phase gives false for every setting.
    return now.get().phase() instanceof Phase.Active active
        && switch (config.get().config().hof().exchange()) {
          case NEVER -> false;
          case ALWAYS -> true;
          case AFTER_HOMECOMING -> active.stage() == Stage.OPEN;
        };
  }

  public boolean allows(Position at) {
    return open() && onFloor(at);
  }

  // Inside the hub but outside every gallery that stands in it
  private boolean onFloor(Position at) {
    return halls.layout().inHub(at)
        && halls.galleries().stream().noneMatch(gallery -> gallery.contains(at));
  }

  /**
   * Returns every listed item the player dropped, wherever it lies, not only the ones in the hub.
   */
  public void leaving(PlayerId player) {
    for (DroppedItems.Dropped item : platform.droppedItems().all()) {
      if (item.by().equals(player) && !returning.contains(item.id())) giveBack(item, "its owner left");
    }
  }

  void sweep() {
    boolean open = open();
    // Once the exchange closes, load the hub so the items lying there are
    // found and given back too
    if (wasOpen && !open) loadHub();
    wasOpen = open;
    for (DroppedItems.Dropped item : platform.droppedItems().all()) {
      // The reasons are checked in a fixed order: closed, then off the floor, then not fresh, then
      // age, so each item gets the first reason that applies.
      if (returning.contains(item.id())) continue;
      if (!open) {
        giveBack(item, "trading in the hub is closed");
        continue;
      }
      if (!onFloor(item.at())) {
        giveBack(item, "it left the hub's floor");
        continue;
      }
      if (!item.fresh()) {
        giveBack(item, "the server restarted or its chunk unloaded");
        continue;
      }
      if (item.lying().compareTo(LIES) >= 0) giveBack(item, "nobody picked it up");
    }
  }

  // Loads every chunk of the hub, unless it spans more than MAX_CHUNKS
  private void loadHub() {
    Optional<Bounds> hub = halls.layout().hub();
    if (hub.isEmpty()) return;
    Bounds box = hub.get();
    // Block coordinates become chunk coordinates by an arithmetic shift. For example, minX -5
    // gives chunk -1 and maxX 20 gives chunk 1, so across is 3.
    int across = (box.maxX() >> 4) - (box.minX() >> 4) + 1;
    int along = (box.maxZ() >> 4) - (box.minZ() >> 4) + 1;
    // The product is taken as a long so a very wide box cannot wrap around; a hub over the limit
    // loads no chunks at all.
    if ((long) across * along > MAX_CHUNKS) return;
    for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
      for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
        // Each chunk is loaded through a position at its lowest X and Z corner, at the box's
        // minimum Y.
        platform
            .world()
            .loadChunk(
                com.syletia.seasons.core.port.Position.of(
                    box.dimension(), x * 16.0, box.minY(), z * 16.0));
      }
    }
  }

  private void giveBack(DroppedItems.Dropped item, String why) {
    PlayerId by = item.by();
    DroppedItems floor = platform.droppedItems();
    // here is true only for an owner who is online and not held.
    boolean here =
        platform.players().find(by).isPresent()
            && !held.test(by);
    // Only an item that fits goes straight back into the inventory of an
    // owner who is online and not held; anything else goes to their
    // Returned page.
    if (item.fresh() && here && playing() && platform.inventories().fits(by, item.item())) {
      Optional<NeutralItem> taken = floor.take(item.id());
      // Empty means the item is already gone from the floor, so nothing is given, recorded or
      // sent.
      if (taken.isEmpty()) return;
      if (platform.inventories().give(by, taken.get())) {
        record(by, "given back", why);
        platform.players().sendMessage(by, config.get().messages().get("hof.exchange.back"));
        return;
      }
      // The inventory refused it: put it on the Returned page
      put(by, taken.get(), item.id(), why);
      return;
    }
    // Reserve the item so later sweeps skip it while it is being returned
    if (!returning.add(item.id())) return;
    // Lock it so nobody picks it up while its copy goes to the Returned page
    floor.lock(item.id());
    // The owner's data is saved before the page write, but only while they are online.
    if (platform.players().find(by).isPresent()) platform.players().saveData(by);
    returns
        .put(by, item.item(), "left on the hub's floor: " + why, ref(item.id()))
        .whenCompleteAsync(
            (done, failure) -> {
              // The ID is cleared on both success and failure, so after a failed write a later
              // sweep can try the item again.
              returning.remove(item.id());
              if (failure != null) {
                LOG.error(
                    "Can't put an item left in the hub on {}'s Returned page",
                    by,
                    failure);
                return;
              }
              // The item is taken off the floor only after the Returned page holds its copy.
              floor.take(item.id());
              returned(by, why);
            },
            platform.scheduler()::runGlobal);
  }

  private static final Logger LOG = SeasonsLog.get();

  // Puts an item a closing menu had no room for on the owner's Returned
  // page; settled learns whether that worked. False when it can't be taken.
  public boolean overflow(PlayerId by, NeutralItem item, Consumer<Boolean> settled) {
    // On false nothing has been saved, queued or reported, so the caller still holds the item.
    if (held.test(by) || !playing() || platform.inventories().isArchived(item)) return false;
    platform.players().saveData(by);
    // A random UUID gives each overflow its own ref, because the item has no floor ID.
    returns
        .put(by, item, "in the Hall: a closing menu had no room for it", ref(UUID.randomUUID()))
        .whenCompleteAsync(
            (done, failure) -> {
              if (failure != null) {
                LOG.error("Can't put an item on {}'s Returned page; it lies there", by, failure);
              } else {
                returned(by, "a closing menu had no room for it");
              }
              // settled runs on the global scheduler and gets true only when the page write
              // succeeded.
              settled.accept(failure == null);
            },
            platform.scheduler()::runGlobal);
    return true;
  }

  /**
   * Used once the item is already off the floor, so it needs no lock and no entry in returning.
   */
  private void put(PlayerId by, NeutralItem item, UUID id, String why) {
    platform.players().saveData(by);
    returns
        .put(by, item, "in the Hall: " + why, ref(id))
        .whenCompleteAsync(
            (done, failure) -> {
              if (failure != null) {
                LOG.error(
                    "Can't put an item left in the hub on {}'s Returned page",
                    by,
                    failure);
                return;
              }
              returned(by, why);
            },
            platform.scheduler()::runGlobal);
  }

  // Records the return, alerts the admins and tells the owner if online
  private void returned(PlayerId by, String why) {
    record(by, "put on the Returned page", why);
    alerts.alert(
        "alerts.exchange-returned", "name", platform.players().knownName(by).orElse(by.toString()),
        "why", why);
    if (platform.players().find(by).isPresent()) {
      platform
          .players()
          .sendMessage(by, config.get().messages().get("hof.exchange.returned"));
    }
  }

  // Whether a season is running or counting down
  private boolean playing() {
    return state.get().map(s -> s.phase() instanceof Phase.Active || s.phase() instanceof Phase.Countdown)
        .orElse(false);
  }

  private void record(PlayerId by, String outcome, String why) {
    audit.record("Seasons", "exchange", by.toString(), outcome, why);
  }

  private static String ref(UUID item) {
    // For example, an item ID u gives the ref "exchange-u".
    return "exchange-" + item;
  }

  // Puts an item on a player's Returned page
  @FunctionalInterface
  public interface Returns {
    /**
     * A future that completes exceptionally is treated as a failed write and logged; nothing is
     * retried by the caller.
     */
    CompletableFuture<Void> put(PlayerId player, NeutralItem item, String why, String ref);
  }
}
