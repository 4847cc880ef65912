/*
 * Wires the Paper server's adapters into one Platform, starts a Seasons core on it, and tears it
 * all down on disable. onEnable builds each adapter once and registers the listeners. It then
 * hands the platform to start, which creates the core, reports other installed plugins and
 * publishes the core as the SeasonsApi service. When the seasons.scenario system property is true,
 * the clock, scheduler and displays are wrapped so a scenario rig can move time and meter tick
 * cost, and a reset hook can stop the core, wipe its data and start a fresh one on the same
 * platform. The fields seasons, reach and metrics hold the live run so that reset and onDisable
 * can close it.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.api.SeasonsApi;
import com.syletia.seasons.core.Seasons;
import com.syletia.seasons.core.port.Capabilities;
import com.syletia.seasons.core.port.Capability;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.Scheduler;
import com.syletia.seasons.core.scenario.MeteredDisplays;
import com.syletia.seasons.core.scenario.ScenarioClock;
import com.syletia.seasons.core.scenario.ScenarioHooks;
import com.syletia.seasons.core.scenario.ScenarioScheduler;
import com.syletia.seasons.core.scenario.TickMeter;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.integrations.coexistence.Coexistence;
import com.syletia.seasons.integrations.discord.DiscordWebhooks;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/** The Paper bootstrap. */
public final class SeasonsPlugin extends JavaPlugin {
  /**
   * The fixed capability set this platform reports through Platform, the same for every run.
   */
  static final Capabilities CAPABILITIES = new Capabilities(EnumSet.of(
      Capability.MANNEQUINS,
      Capability.PER_PLAYER_WORLD_BORDER,
      Capability.FULL_PROTECTION_COVERAGE,
      Capability.CELL_MOVES,
      Capability.TYPED_STATISTICS
  ));

  /**
   * Set once in onEnable and shut down last in onDisable, after the core that schedules work
   * through it has stopped.
   */
  private @Nullable ExecutorService async;
  /**
   * Null before start and between the stop and restart inside restartFresh, so the metrics
   * supplier yields an empty Optional during that gap.
   */
  private @Nullable Seasons seasons;
  private @Nullable PaperReach reach;
  private @Nullable PaperMetrics metrics;

  @Override
  public void onEnable() {
    var server = getServer();
    // Each task gets its own virtual thread; PaperScheduler shares this executor for off-thread
    // work.
    var executor = Executors.newVirtualThreadPerTaskExecutor();
    this.async = executor;

    var text = new PaperText();
    var codec = new PaperItemCodec();
    var players = new PaperPlayers(server, text, new NamespacedKey(this, "celebration"));
    // One archived key is shared by inventories, displays and menus, so all three use the same
    // tag.
    var archived = new NamespacedKey(this, "archived");
    var inventories = new PaperInventories(
        players, codec, archived, new NamespacedKey(this, "wand"), text);
    inventories.linkKey(new NamespacedKey(this, "link"));
    var displays = new PaperDisplays(server, text, codec, new NamespacedKey(this, "display"), archived);
    displays.bindOutlines(new PaperOutlines(this));
    // Advancements and statistics both read from the first loaded world's folder; getFirst throws
    // if the server has no world loaded.
    var advancements = new PaperAdvancements(server, players,
        server.getWorldContainer().toPath().resolve(server.getWorlds().getFirst().getName()));
    var entities = new PaperEntities(this, server, new NamespacedKey(this, "pet"));
    var dropped = new PaperDroppedItems(server, codec, new NamespacedKey(this, "exchange"));
    var events = new PaperEvents(this, text, inventories, players, displays, advancements, entities, dropped);
    var menus = new PaperMenus(server, players, codec, text, archived);
    var storage = new PaperStorage(this, server);
    // One clock for everything time-shaped — except the scenario rig, which moves it.
    java.time.Clock clock = java.time.Clock.systemUTC();
    Scheduler scheduler = new PaperScheduler(this, server, players, executor);
    var dragonFight = new PaperDragonFight(text);
    // The scenario rig exists only when the system property says so.
    java.util.Optional<ScenarioHooks> scenarioHooks = java.util.Optional.empty();
    // Starts as the plain displays and is swapped for the metered wrapper only in scenario mode;
    // the Platform always receives this variable.
    Displays shown = displays;
    // Reads a JVM system property, not an environment variable; it is true only when the property
    // equals "true", ignoring case.
    var scenario = Boolean.getBoolean("seasons.scenario");
    if (scenario) {
      var movable = new ScenarioClock(clock);
      var cpu = java.lang.management.ManagementFactory.getThreadMXBean();
      var meter = new TickMeter(cpu::getCurrentThreadCpuTime);
      // The real scheduler is wrapped, which is why the ScenarioScheduler cast below holds; the
      // same meter also wraps the displays.
      scheduler = new ScenarioScheduler(scheduler, movable, meter);
      // From here on the core, reach and the reset hook all see the movable clock.
      clock = movable;
      shown = new MeteredDisplays(displays, meter);
      scenarioHooks = java.util.Optional.of(new ScenarioHooks(
          () -> Runtime.getRuntime().halt(0), movable, (ScenarioScheduler) scheduler));
    }
    var platform = new Platform("Paper", CAPABILITIES, players, inventories, advancements,
        new PaperWorld(text), entities, shown, menus,
        new PaperCommands(this, text), new PaperPermissions(players), events, scheduler, dragonFight,
        new PaperStatistics(players,
            server.getWorldContainer().toPath().resolve(server.getWorlds().getFirst().getName())),
        storage, new PaperImports(this, server, codec),
        new PaperTemplates(this, server, new NamespacedKey(this, "stamp")), dropped);

    server.getPluginManager().registerEvents(events, this);
    server.getPluginManager().registerEvents(events.hallGuard(), this);
    server.getPluginManager().registerEvents(events.zoneGuard(), this);
    server.getPluginManager().registerEvents(events.dragonEvents(), this);
    server.getPluginManager().registerEvents(dragonFight, this);
    server.getPluginManager().registerEvents(menus, this);
    server.getPluginManager().registerEvents(dropped, this);
    dropped.find();
    server.getPluginManager().registerEvents(advancements, this);
    server.getPluginManager().registerEvents(entities, this);

    // The core starts only after every listener above is registered.
    start(platform, clock, scenarioHooks);

    // Metrics gets a supplier rather than the core itself, so it follows each restart and sees
    // empty while none is running.
    metrics = new PaperMetrics(this, () -> java.util.Optional.ofNullable(seasons));

    // Effectively final copies for the reset lambda, since clock and scenarioHooks may be
    // reassigned above.
    var seasonsClock = clock;
    var startHooks = scenarioHooks;
    if (scenarioHooks.isPresent()) {
      var hooks = scenarioHooks.get();
      getSLF4JLogger().warn("Scenario hooks are on (-D{}=true). Never run a real server like this.",
          "seasons.scenario");
      // A reset reuses the same platform and storage; whileStopped runs after the old core stops
      // and before its data is deleted.
      hooks.onReset(whileStopped -> restartFresh(platform, storage, seasonsClock, startHooks, whileStopped));
      server.getServicesManager().register(ScenarioHooks.class, hooks, this, ServicePriority.Normal);
    }
  }

  private void start(Platform platform, java.time.Clock clock,
      java.util.Optional<ScenarioHooks> scenarioHooks) {
    var started = new Seasons(platform, getPluginMeta().getVersion(), clock,
        new DiscordWebhooks(), PaperMaps.publisher(getServer(), getSLF4JLogger()),
        System.getenv(), new SerialWriter(), scenarioHooks);
    // The predicate is true for each plugin name the plugin manager finds loaded.
    var others = Coexistence.advisories(name -> getServer().getPluginManager().getPlugin(name) != null);
    started.otherPlugins(others);
    others.forEach(other -> getSLF4JLogger().info(
        "{} is installed beside Seasons: /season setup check says what to set", other));
    // Scenario runs skip the setup offer.
    if (scenarioHooks.isEmpty()) {
      started.offerSetup();
    }
    started.start();
    this.seasons = started;
    // Reach starts after the core and is closed before it, in both restartFresh and onDisable.
    this.reach = PaperReach.start(getServer(), started, clock, getSLF4JLogger());
    getServer().getServicesManager().register(
        SeasonsApi.class, started, this, ServicePriority.Normal);
  }

  /** A reset is a cold start on the same empty server: nothing of the old run survives it. */
  private void restartFresh(Platform platform, PaperStorage storage, java.time.Clock clock,
      java.util.Optional<ScenarioHooks> scenarioHooks, Runnable whileStopped) {
    if (reach != null) {
      reach.close();
      reach = null;
    }
    if (seasons != null) {
      // Unregistering before stop keeps callers from obtaining a stopping core; the platform and
      // its listeners stay registered for the next start.
      getServer().getServicesManager().unregister(SeasonsApi.class, seasons);
      seasons.stop();
      seasons = null;
    }
    whileStopped.run();
    // Config and world data are both removed, so the next start sees what a cold start on an empty
    // server would.
    deleteTree(storage.configDirectory());
    deleteTree(storage.worldDataDirectory());
    start(platform, clock, scenarioHooks);
  }

  private static void deleteTree(java.nio.file.Path root) {
    if (!java.nio.file.Files.exists(root)) {
      return;
    }
    try (var walk = java.nio.file.Files.walk(root)) {
      // Reverse order puts children before parents, for example root/a/b.txt, then root/a, then
      // root, so each directory is already empty when it is deleted.
      for (var path : walk.sorted(java.util.Comparator.reverseOrder()).toList()) {
        java.nio.file.Files.delete(path);
      }
    } catch (java.io.IOException e) {
      // A failure here aborts the reset before start runs, leaving seasons null.
      throw new java.io.UncheckedIOException("Can't delete " + root, e);
    }
  }

  @Override
  public void onDisable() {
    // Unregister before tearing down: a late call should find no service, not a half-stopped
    // core.
    getServer().getServicesManager().unregisterAll(this);
    // Teardown runs in reverse of startup: metrics, then reach, then the core, and finally the
    // executor.
    if (metrics != null) {
      metrics.stop();
      metrics = null;
    }
    if (reach != null) {
      reach.close();
      reach = null;
    }
    if (seasons != null) {
      seasons.stop();
      seasons = null;
    }
    if (async != null) {
      async.shutdown();
      try {
        // Waits at most ten seconds; on timeout it only logs, and tasks still running are left
        // running.
        if (!async.awaitTermination(10, TimeUnit.SECONDS)) {
          getSLF4JLogger().warn("Background work still running at shutdown");
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the calling thread still sees the interruption.
        Thread.currentThread().interrupt();
      }
    }
  }
}
