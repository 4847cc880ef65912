/*
 * Adapts the plugin's `Players` port to a Paper server: lookups, messages, books, boss bars,
 * player state, teleports, borders, particles, fireworks and scoreboard objectives. Each `Message`
 * is rendered through `PaperText` with the viewing player where one exists, or without one for
 * server-wide output and the console. Methods built on `player(id)` do nothing, or return empty or
 * a default, when the player is offline. Methods built on `online(id)` throw instead. Two pieces
 * of state are shared with other package code: `seasonsMoving`, which `isSeasonsTeleport` reads,
 * and the `celebration` tag, which `isCelebration` checks.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.BorderSquare;
import com.syletia.seasons.core.port.Experience;
import com.syletia.seasons.core.port.Movement;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Presence;
import com.syletia.seasons.core.port.ProgressBar;
import com.syletia.seasons.core.port.ResetPlan;
import com.syletia.seasons.core.port.Skin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Bukkit/Paper presentation, movement and player operations. */
final class PaperPlayers implements Players {
  /**
   * Marks death-count objectives as owned here. `deathsObjective` only clears a display slot when
   * the objective shown there has a name starting with this prefix.
   */
  private static final String DEATHS_PREFIX = "seasons_deaths_";

  private final Server server;
  private final PaperText text;
  /**
   * Persistent-data key written onto every firework from `launchFirework`. `isCelebration` only
   * checks that the key is present, not what value it holds.
   */
  private final NamespacedKey celebration;
  /**
   * Holds the UUIDs of players with a `teleportSafely` call in flight. An entry is added on the
   * calling thread and removed in a future callback, which is why the set is concurrent.
   */
  private final Set<UUID> seasonsMoving = ConcurrentHashMap.newKeySet();

  PaperPlayers(Server server, PaperText text, NamespacedKey celebration) {
    this.server = server;
    this.text = text;
    this.celebration = celebration;
  }

  @Override
  public Collection<PlayerRef> online() {
    return server.getOnlinePlayers().stream().map(PaperPlayers::ref).toList();
  }

  @Override
  public Optional<PlayerRef> find(PlayerId id) {
    return player(id).map(PaperPlayers::ref);
  }

  @Override
  public Optional<PlayerRef> findByName(String name) {
    // Tries the server's exact-name lookup first. If that finds nothing, it falls back to a
    // case-insensitive scan of online players and keeps the first match in iteration order.
    return Optional.ofNullable(server.getPlayerExact(name))
        .or(
            () ->
                server.getOnlinePlayers().stream()
                    .filter(player -> player.getName().equalsIgnoreCase(name))
                    .map(player -> (Player) player)
                    .findFirst())
        .map(PaperPlayers::ref);
  }

  @Override
  public void sendMessage(PlayerId id, Message message) {
    player(id).ifPresent(player -> player.sendMessage(text.render(message, player)));
  }

  @Override
  public void openBook(
      PlayerId id, Message title, Message author, List<List<Message>> pages) {
    player(id)
        .ifPresent(
            player -> {
              // Each inner list becomes one book page, with its messages joined by newlines. So
              // `[[a, b], [c]]` gives two pages: "a\nb" and "c".
              List<Component> rendered = new ArrayList<>();
              for (List<Message> page : pages) {
                rendered.add(
                    Component.join(
                        JoinConfiguration.newlines(), page.stream().map(m -> text.render(m, player)).toList()));
              }
              player.openBook(
                  Book.book(
                      text.render(title, player), text.render(author, player), rendered));
            });
  }

  @Override
  public void broadcast(Message message) {
    for (Player player : server.getOnlinePlayers()) {
      player.sendMessage(text.render(message, player));
    }
    // The console gets a render with no viewer, unlike the per-player renders above.
    server.getConsoleSender().sendMessage(text.render(message));
  }

  @Override
  public ProgressBar showProgressBar(Message title, float progress) {
    // The title is rendered without a viewer because one bar object is shown server-wide. Progress
    // is clamped on creation and on every update.
    BossBar bar =
        BossBar.bossBar(
            text.render(title), clamp(progress), BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    server.showBossBar(bar);
    return new ProgressBar() {
      @Override
      public void update(Message next, float nextProgress) {
        bar.name(text.render(next));
        bar.progress(clamp(nextProgress));
        server.showBossBar(bar);
      }

      @Override
      public void hide() {
        server.hideBossBar(bar);
      }
    };
  }

  @Override
  public Position position(PlayerId id) {
    // `online(id)` throws `IllegalStateException` for an offline player, so callers must know the
    // player is online.
    return PaperPositions.toPosition(Objects.requireNonNull(online(id).getLocation()));
  }

  @Override
  public Experience experience(PlayerId id) {
    Player player = online(id);
    return new Experience(player.getLevel(), player.getExp(), player.getTotalExperience());
  }

  @Override
  public void setExperience(PlayerId id, Experience experience) {
    Player player = online(id);
    player.setLevel(experience.level());
    // `setExp` takes a fraction of the current level, so out-of-range progress is clamped into
    // 0..1 first.
    player.setExp(java.lang.Math.clamp(experience.progress(), 0f, 1f));
    player.setTotalExperience(experience.total());
  }

  @Override
  public Optional<Skin> skin(PlayerId id) {
    // Reads the first "textures" profile property as the skin. The signature stays optional
    // because the property can be unsigned.
    return online(id).getPlayerProfile().getProperties().stream()
        .filter(property -> property.getName().equals("textures"))
        .findFirst()
        .map(
            property ->
                new Skin(property.getValue(), Optional.ofNullable(property.getSignature())));
  }
  @Override
  public void saveData(PlayerId id) {
    online(id).saveData();
  }

  @Override
  public void reset(PlayerId id, ResetPlan plan) {
    Player player = online(id);
    player.setFireTicks(0);
    player.setFreezeTicks(0);
    player.setFallDistance(0f);
    // Heals to the player's max-health attribute value. If that attribute is absent, it falls back
    // to 20.
    AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
    player.setHealth(maxHealth == null ? 20d : maxHealth.getValue());
    player.setFoodLevel(20);
    player.setSaturation(5f);
    player.setExhaustion(0f);
    if (plan.xp()) {
      player.setLevel(0);
      player.setExp(0f);
      player.setTotalExperience(0);
    }
    if (plan.effects()) {
      player.clearActivePotionEffects();
    }
    if (plan.respawnPoint()) {
      player.setRespawnLocation(null);
    }
    if (plan.credits()) {
      player.setHasSeenWinScreen(false);
    }
  }

  @Override
  public void setSurvival(PlayerId id) {
    online(id).setGameMode(GameMode.SURVIVAL);
  }

  @Override
  public com.syletia.seasons.core.port.GameMode gameMode(PlayerId id) {
    // Maps between the two enums by constant name, so a name missing from the target enum makes
    // `valueOf` throw `IllegalArgumentException`.
    return com.syletia.seasons.core.port.GameMode.valueOf(online(id).getGameMode().name());
  }

  @Override
  public void setGameMode(PlayerId id, com.syletia.seasons.core.port.GameMode mode) {
    online(id).setGameMode(GameMode.valueOf(mode.name()));
  }

  @Override
  public int heldSlot(PlayerId id) {
    return online(id).getInventory().getHeldItemSlot();
  }

  @Override
  public Optional<UUID> targetEntity(PlayerId id, int range) {
    // Empty both when the player is offline and when nothing is targeted within `range` blocks.
    return player(id)
        .map(player -> player.getTargetEntity(range))
        .map(org.bukkit.entity.Entity::getUniqueId);
  }
  @Override
  public Optional<Position> targetBlock(PlayerId id, int range) {
    return player(id)
        .map(player -> player.getTargetBlockExact(range))
        .map(block -> PaperPositions.toPosition(block.getLocation()));
  }

  @Override
  public Optional<String> knownName(PlayerId id) {
    // Only returns a name for players who have joined before or are online now. A never-seen UUID
    // gives empty even if the server could resolve a name for it.
    OfflinePlayer offline = server.getOfflinePlayer(id.uuid());
    return offline.hasPlayedBefore() || offline.isOnline()
        ? Optional.ofNullable(offline.getName())
        : Optional.empty();
  }

  // Only players the server has already resolved into its cache, so a guess
  // can't block the command thread on a profile lookup.
  @Override
  public Optional<PlayerId> knownByName(String name) {
    return Optional.ofNullable(server.getOfflinePlayerIfCached(name))
        .filter(player -> player.hasPlayedBefore() || player.isOnline())
        .map(player -> new PlayerId(player.getUniqueId()));
  }

  @Override
  public CompletableFuture<Boolean> teleportSafely(PlayerId id, Position destination) {
    Optional<Player> found = player(id);
    Optional<World> world = PaperPositions.world(destination.dimension());
    // An offline player or an unresolvable dimension completes immediately with false, and nothing
    // is added to `seasonsMoving`.
    if (found.isEmpty() || world.isEmpty()) {
      return CompletableFuture.completedFuture(false);
    }
    Player player = found.get();
    // Clear vehicle, gliding, motion, fire and open inventories before moving.
    player.leaveVehicle();
    player.setGliding(false);
    player.setVelocity(new Vector());
    player.setFallDistance(0f);
    player.setFireTicks(0);
    player.closeInventory();
    // Block coordinates become chunk coordinates by shifting right 4 bits, which is floor division
    // by 16. For example, x = 17 gives chunk 1 and x = -1 gives chunk -1. The `true` argument lets
    // the chunk be generated if it doesn't exist yet.
    Location to = PaperPositions.toLocation(destination);
    UUID uuid = player.getUniqueId();
    // Added before the async chunk load, so the UUID is already in the set when the teleport
    // itself runs.
    seasonsMoving.add(uuid);
    return world.get()
            .getChunkAtAsync(to.getBlockX() >> 4, to.getBlockZ() >> 4, true)
            .thenCompose(
                chunk -> {
                  // The chunk load can finish after the player has left, so this re-checks and
                  // reports false instead of teleporting a disconnected player.
                  if (!player.isOnline()) {
                    return CompletableFuture.completedFuture(false);
                  }
                  return player.teleportAsync(
                      to, PlayerTeleportEvent.TeleportCause.PLUGIN);
                })
            .whenComplete((moved, failure) -> seasonsMoving.remove(uuid))
            .thenApply(
                moved -> {
                  // Fall distance is zeroed again after arrival, because the player could
                  // accumulate it while the chunk was loading.
                  if (moved) {
                    player.setFallDistance(0f);
                  }
                  return moved;
                });
  }

  /**
   * True only while a `teleportSafely` for this player is in progress, from just before the chunk
   * load until its future completes.
   */
  boolean isSeasonsTeleport(Player player) {
    return seasonsMoving.contains(player.getUniqueId());
  }

  @Override
  public Movement movement(PlayerId id) {
    // An offline player reports `Movement.STILL`. Swimming and simply standing in water both count
    // as in water.
    return player(id)
        .map(
            player ->
                new Movement(
                    player.isInsideVehicle(),
                    player.isGliding(),
                    player.isSwimming() || player.isInWater(),
                    player.getFireTicks() > 0))
        .orElse(Movement.STILL);
  }

  @Override
  public Optional<Position> respawnPoint(PlayerId id) {
    return player(id)
        .flatMap(player -> Optional.ofNullable(player.getRespawnLocation()))
        .map(PaperPositions::toPosition);
  }

  // Looks for a bed block around the respawn point.
  @Override
  public Optional<Position> bed(PlayerId id) {
    return player(id)
        .flatMap(player -> Optional.ofNullable(player.getRespawnLocation()))
        .flatMap(PaperPlayers::bedNear)
        .map(PaperPositions::toPosition);
  }

  /**
   * Scans a 5×3×5 box (75 blocks) centred on the respawn location, with dx and dz in -2..2 and dy
   * in -1..1. It returns the first bed found in dx, then dy, then dz order, so a bed at dx = -2
   * wins over one at dx = 0.
   */
  private static Optional<org.bukkit.Location> bedNear(org.bukkit.Location at) {
    for (int dx = -2; dx <= 2; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (int dz = -2; dz <= 2; dz++) {
          // The location is cloned before `add` because `add` changes the `Location` it is called
          // on, and `at` must stay the centre for every offset.
          Location block = at.clone().add(dx, dy, dz);
          if (PaperWorld.isBed(block.getBlock().getType())) {
            // Snapped to whole block coordinates, so the returned position is the bed block's
            // corner, not the offset point.
            return Optional.of(block.toBlockLocation());
          }
        }
      }
    }
    return Optional.empty();
  }

  @Override
  public void actionBar(PlayerId id, Message line) {
    player(id).ifPresent(player -> player.sendActionBar(text.render(line, player)));
  }

  @Override
  public void alert(PlayerId id, Message title, Message actionBar) {
    player(id).ifPresent(player -> {
      // Shows the title with an empty subtitle, alongside a separate action-bar line.
      player.showTitle(Title.title(text.render(title, player), Component.empty()));
      player.sendActionBar(text.render(actionBar, player));
    });
  }

  @Override
  public void stopMoving(PlayerId id) {
    player(id).ifPresent(player -> {
      player.leaveVehicle();
      player.setGliding(false);
      player.setVelocity(new Vector());
    });
  }

  @Override
  public void showBorder(PlayerId id, Optional<BorderSquare> border) {
    player(id).ifPresent(player -> {
      if (border.isEmpty()) {
        // An empty border removes this player's personal border by passing null.
        player.setWorldBorder(null);
        return;
      }
      org.bukkit.WorldBorder own = server.createWorldBorder();
      own.setCenter(border.get().centerX(), border.get().centerZ());
      // Never larger than the largest size a border allows.
      own.setSize(java.lang.Math.min(border.get().size(), own.getMaxSize()));
      player.setWorldBorder(own);
    });
  }

  @Override
  public void marks(PlayerId id, List<Position> points) {
    player(id).ifPresent(player -> {
      for (Position point : points) {
        // Spawns one particle with zero offset and zero speed at each point. It is sent only to
        // this player, so other players don't see the marks.
        player.spawnParticle(
            Particle.HAPPY_VILLAGER, PaperPositions.toLocation(point), 1, 0.0, 0.0, 0.0, 0.0);
      }
    });
  }

  @Override
  public void fireworks(Position at) {
    PaperPositions.world(at.dimension())
        .ifPresent(world -> launchFirework(world, PaperPositions.toLocation(at)));
  }

  @Override
  public void celebrate(PlayerId id, Message title, Message subtitle) {
    player(id).ifPresent(player -> {
      player.showTitle(Title.title(text.render(title, player), text.render(subtitle, player)));
      player.playSound(
          Sound.sound(Key.key("ui.toast.challenge_complete"), Sound.Source.MASTER, 1f, 1f));
      // The firework launches at the player's current location in their current world.
      launchFirework(player.getWorld(), Objects.requireNonNull(player.getLocation()));
    });
  }

  // Tagged so isCelebration can recognise it later.
  private void launchFirework(World world, Location at) {
    // The consumer configures the firework before it is added to the world, so it already carries
    // its effect, power and tag when it appears.
    world.spawn(
        at,
        Firework.class,
        firework -> {
          FireworkMeta meta = firework.getFireworkMeta();
          meta.addEffect(
              FireworkEffect.builder()
                  .with(FireworkEffect.Type.BALL_LARGE)
                  .withColor(Color.ORANGE, Color.YELLOW)
                  .withFade(Color.WHITE)
                  .withTrail()
                  .build());
          meta.setPower(1);
          firework.setFireworkMeta(meta);
          firework.getPersistentDataContainer().set(celebration, PersistentDataType.BOOLEAN, true);
        });
  }

  /** Whether a firework is one we launched for celebration. */
  boolean isCelebration(org.bukkit.entity.Entity entity) {
    return entity instanceof Firework
        && entity.getPersistentDataContainer().has(celebration);
  }
  @Override
  public void removeObjectives(String prefix) {
    org.bukkit.scoreboard.Scoreboard scoreboard =
        server.getScoreboardManager().getMainScoreboard();
    // Walks a snapshot copy, so unregistering inside the loop never changes the collection being
    // iterated.
    for (org.bukkit.scoreboard.Objective objective :
        java.util.List.copyOf(scoreboard.getObjectives())) {
      if (objective.getName().startsWith(prefix)) {
        objective.unregister();
      }
    }
  }

  @Override
  public void deathsObjective(String name, Message displayName, String slot) {
    org.bukkit.scoreboard.Scoreboard scoreboard =
        server.getScoreboardManager().getMainScoreboard();
    org.bukkit.scoreboard.Objective objective = scoreboard.getObjective(name);
    if (objective == null) {
      objective =
          scoreboard.registerNewObjective(
              name, org.bukkit.scoreboard.Criteria.DEATH_COUNT, text.render(displayName));
    }
    // Maps a slot name to a display slot. "none" maps to null and leaves the objective
    // undisplayed, and any unrecognised name falls back to the player list.
    org.bukkit.scoreboard.DisplaySlot selected =
        switch (slot) {
          case "sidebar" -> org.bukkit.scoreboard.DisplaySlot.SIDEBAR;
          case "below_name" -> org.bukkit.scoreboard.DisplaySlot.BELOW_NAME;
          case "none" -> null;
          default -> org.bukkit.scoreboard.DisplaySlot.PLAYER_LIST;
        };
    // Only one Seasons display — release any other slot we own first, so
    // moving the board between slots doesn't leave a stale one behind.
    org.bukkit.scoreboard.DisplaySlot display = selected;
    // Example: an objective currently on the sidebar being moved to "below_name". The sidebar
    // holds a `DEATHS_PREFIX` objective and isn't the target, so it is cleared. With "none", every
    // slot showing such an objective is cleared.
    for (org.bukkit.scoreboard.DisplaySlot other : java.util.List.of(
        org.bukkit.scoreboard.DisplaySlot.PLAYER_LIST,
        org.bukkit.scoreboard.DisplaySlot.SIDEBAR,
        org.bukkit.scoreboard.DisplaySlot.BELOW_NAME)) {
      org.bukkit.scoreboard.Objective shown = scoreboard.getObjective(other);
      if (other != display && shown != null && shown.getName().startsWith(DEATHS_PREFIX)) {
        scoreboard.clearSlot(other);
      }
    }
    // With "none", the objective stays registered and keeps counting deaths, but no slot shows it.
    if (display != null) {
      objective.setDisplaySlot(display);
    }
  }

  /**
   * The strict lookup behind every state query and mutation that can't sensibly skip an offline
   * player.
   */
  private Player online(PlayerId id) {
    return player(id).orElseThrow(() -> new IllegalStateException(id + " is offline"));
  }

  /**
   * Example: 1.4 becomes 1.0 and -0.2 becomes 0.0, keeping boss-bar progress in its valid range.
   */
  private static float clamp(float progress) {
    return java.lang.Math.clamp(progress, 0f, 1f);
  }

  @Override
  public Optional<Presence> presence(PlayerId id) {
    return player(id)
        .map(
            player -> {
              // `presence` returns empty for an offline player.
              Location at = Objects.requireNonNull(player.getLocation());
              World world = Objects.requireNonNull(at.getWorld());
              // Biome key at the player's block.
              String biome =
                  world
                      .getBiome(at.getBlockX(), at.getBlockY(), at.getBlockZ())
                      .key()
                      .asString();
              // Vanished if any other online player can't see this player.
              boolean vanished =
                  server.getOnlinePlayers().stream()
                      .anyMatch(
                          other ->
                              !other.getUniqueId().equals(player.getUniqueId())
                                  && !other.canSee(player));
              // When no other player is online, `anyMatch` over the empty stream gives false, so a
              // lone player is never reported vanished.
              return new Presence(
                  PaperPositions.toPosition(at),
                  biome,
                  player.getIdleDuration(),
                  vanished);
            });
  }

  Optional<Player> player(PlayerId id) {
    // Looks up by UUID among online players only. Null from the server becomes empty.
    return Optional.ofNullable(server.getPlayer(id.uuid()));
  }

  static PlayerRef ref(Player player) {
    // Captures the player's UUID and current name at the moment of the call.
    return new PlayerRef(new PlayerId(player.getUniqueId()), player.getName());
  }
}
