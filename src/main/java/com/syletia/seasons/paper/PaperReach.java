/*
 * Hooks the optional PlaceholderAPI and LuckPerms integrations onto a running `Seasons` instance
 * and undoes them on close. `start` does nothing when `seasons.reach()` is empty. Otherwise it
 * checks each plugin by name and registers that integration independently, so one failing doesn't
 * stop the other. Each successful registration leaves a `Runnable` in `undo`, and `close` runs
 * them in registration order.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.Seasons;
import com.syletia.seasons.core.reach.Reach;
import com.syletia.seasons.core.reach.SeasonContexts;
import com.syletia.seasons.core.reach.SeasonPlaceholders;
import com.syletia.seasons.integrations.luckperms.SeasonsContexts;
import com.syletia.seasons.integrations.placeholderapi.SeasonsExpansion;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.slf4j.Logger;

/**
 * Everything in Seasons Reach: PlaceholderAPI placeholders and LuckPerms
 * contexts, registered only when those plugins are present. Closing undoes
 * every registration.
 */
final class PaperReach implements AutoCloseable {
  /**
   * One undo action for each integration that registered successfully. Failed ones add nothing, so
   * `close` only reverses what actually happened.
   */
  private final List<Runnable> undo = new ArrayList<>();

  private PaperReach() {}

  static PaperReach start(Server server, Seasons seasons, Clock clock, Logger log) {
    PaperReach out = new PaperReach();
    Optional<Reach> reach = seasons.reach();
    if (reach.isEmpty()) {
      return out;
    }
    if (server.getPluginManager().getPlugin("PlaceholderAPI") != null) {
      try {
        out.undo.add(WithPlaceholderApi.register(seasons, reach.get(), clock));
        log.info("PlaceholderAPI found: %seasons_...% placeholders registered");
      } catch (LinkageError | RuntimeException e) {
        log.warn("PlaceholderAPI is installed, but Seasons couldn't register its placeholders", e);
      }
    }
    if (server.getPluginManager().getPlugin("LuckPerms") != null) {
      try {
        out.undo.add(WithLuckPerms.register(server, reach.get()));
        log.info("LuckPerms found: seasons-phase, seasons-stage and seasons-zone contexts added");
      } catch (LinkageError | RuntimeException e) {
        log.warn("LuckPerms is installed, but Seasons couldn't add its contexts", e);
      }
    }
    return out;
  }

  @Override
  public void close() {
    // After the list is cleared, a second `close` does nothing.
    undo.forEach(Runnable::run);
    undo.clear();
  }

  /** Only ever called once PlaceholderAPI is known to be present. */
  private static final class WithPlaceholderApi {
    /**
     * Kept in its own nested class so the PlaceholderAPI types are only resolved when `register`
     * runs. A resolution failure then surfaces as the `LinkageError` caught in `start`.
     */
    static Runnable register(Seasons seasons, Reach reach, Clock clock) {
      SeasonsExpansion expansion =
          new SeasonsExpansion(
              new SeasonPlaceholders(
                  reach::facts,
                  () -> seasons.messages(),
                  () -> seasons.placeholderSettings().playerZone(),
                  reach::measuresNamed,
                  clock),
              seasons.version());
      expansion.register();
      reach.wantBoards();
      // The returned action unregisters the expansion. `reach.wantBoards()` is not reversed here.
      return expansion::unregister;
    }
  }

  /** Only ever called once LuckPerms is known to be present. */
  private static final class WithLuckPerms {
    static Runnable register(Server server, Reach reach) {
      // `LuckPermsProvider.get()` is only reached once the plugin is known to be present.
      LuckPerms luckPerms = LuckPermsProvider.get();
      SeasonsContexts calculator = new SeasonsContexts(new SeasonContexts(reach::facts));
      luckPerms.getContextManager().registerCalculator(calculator);
      // Refresh one player's contexts, or everyone's when no player is given.
      reach.onContextsChanged(
          who -> {
            if (who.isEmpty()) {
              for (Player online : server.getOnlinePlayers()) {
                luckPerms.getContextManager().signalContextUpdate(online);
              }
              return;
            }
            UUID id = who.get();
            Player player = server.getPlayer(id);
            if (player != null) {
              luckPerms.getContextManager().signalContextUpdate(player);
            }
          });
      // Undoing removes the calculator but leaves the `onContextsChanged` callback in place.
      return () -> luckPerms.getContextManager().unregisterCalculator(calculator);
    }
  }
}
