/*
 * Spawns display entities that only one viewer sees: box outlines drawn as twelve glowing thin
 * block displays with an optional text label, a mannequin preview, and free text displays. Every
 * entity passes through prepare, which hides it from everyone else, keeps it out of chunk saves
 * and tags it with the outline key, so isOurs and onEntitiesLoad can recognise it. shown maps each
 * viewer to their outlines and entities, and outline reconciles against it; previews keeps one
 * preview per viewer. onQuit and clear remove what these maps track, while displays from textFor
 * are left for the caller to track by the returned id.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Figure;
import com.syletia.seasons.core.port.PlayerId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The Bukkit side of {@link com.syletia.seasons.core.port.Displays}: an outline is twelve
 * glowing edges, spawned per viewer and tagged, so any left behind are removed when they load again.
 */
final class PaperOutlines implements Listener {

  /**
   * Width in blocks of each edge stick.
   */
  private static final float THICKNESS = 0.04f;

  /** Edge colour per outline kind; unknown kinds are white. */
  private static final Map<String, Color> COLOURS =
      Map.ofEntries(
          Map.entry("hub", Color.WHITE),
          Map.entry("gallery", Color.AQUA),
          Map.entry("cell", Color.YELLOW),
          Map.entry("focus", Color.LIME),
          Map.entry("gate", Color.RED),
          Map.entry("entry", Color.PURPLE),
          Map.entry("exit", Color.ORANGE),
          Map.entry("link", Color.ORANGE),
          Map.entry("selection", Color.FUCHSIA),
          Map.entry("preview", Color.SILVER),
          Map.entry("landing", Color.TEAL),
          Map.entry("point", Color.fromRGB(255, 105, 180)),
          Map.entry("figure", Color.GREEN),
          Map.entry("archive", Color.fromRGB(255, 170, 0)),
          Map.entry("plaque", Color.fromRGB(85, 170, 255)),
          Map.entry("trophy", Color.fromRGB(255, 120, 200)),
          Map.entry("egg", Color.fromRGB(255, 255, 85)),
          Map.entry("face", Color.LIME),
          Map.entry("ghost", Color.WHITE),
          Map.entry("bad", Color.RED));

  private final Plugin plugin;
  private final NamespacedKey key;
  /**
   * Keyed by viewer, then by outline, so Outline equality decides whether an outline already on
   * screen can be reused.
   */
  private final Map<UUID, Map<Displays.Outline, List<Entity>>> shown = new HashMap<>();

  PaperOutlines(Plugin plugin) {
    this.plugin = plugin;
    this.key = new NamespacedKey(plugin, "outline");
    // The constructor registers this listener itself, so onQuit and onEntitiesLoad take effect as
    // soon as it is built.
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  /**
   * Reconciled, not redrawn: an outline already on screen whose entities are all still valid is left
   * alone; the rest are spawned anew and outlines no longer wanted are removed.
   */
  void outline(PlayerId viewer, List<Displays.Outline> boxes) {
    // Null for an offline viewer; old entities are still removed, but nothing new is spawned.
    var player = plugin.getServer().getPlayer(viewer.uuid());
    var before = shown.computeIfAbsent(viewer.uuid(), k -> new HashMap<>());
    var after = new HashMap<Displays.Outline, List<Entity>>();
    for (var box : boxes) {
      // Taking each wanted outline out of before leaves only the unwanted ones there for the
      // removal below.
      var existing = before.remove(box);
      // Reused only when every entity is still valid; if any is gone, all are removed and the
      // whole box is spawned again.
      if (existing != null && existing.stream().allMatch(Entity::isValid)) after.put(box, existing);
      else {
        if (existing != null) existing.forEach(Entity::remove);
        if (player != null) after.put(box, spawn(player, box));
      }
    }
    before.values().forEach(entities -> entities.forEach(Entity::remove));
    // A viewer with nothing on screen is dropped from the map.
    if (after.isEmpty()) shown.remove(viewer.uuid());
    else shown.put(viewer.uuid(), after);
  }

  private List<Entity> spawn(Player viewer, Displays.Outline box) {
    // The box's dimension is read as a world key; a world that cannot be found gives an outline
    // with no entities.
    var world = plugin.getServer().getWorld(NamespacedKey.fromString(box.min().dimension()));
    if (world == null) return List.of();
    // Block bounds are inclusive, so the size adds one: min x 10 and max x 12 give sx = 3,
    // reaching the far face at x 13.
    double x0 = box.min().blockX(), y0 = box.min().blockY(), z0 = box.min().blockZ();
    float sx = box.max().blockX() + 1 - (float) x0;
    float sy = box.max().blockY() + 1 - (float) y0;
    float sz = box.max().blockZ() + 1 - (float) z0;
    var colour = COLOURS.getOrDefault(box.kind(), Color.WHITE);
    var entities = new ArrayList<Entity>();
    // Each pair picks a corner across the other two axes, and each corner gets one stick along
    // each axis.
    for (float[] corner : new float[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
      // a stick along x, one along y, one along z: twelve in all
      entities.add(edge(world, viewer, x0, y0 + corner[0] * sy, z0 + corner[1] * sz, sx, 0, 0, colour));
      entities.add(edge(world, viewer, x0 + corner[0] * sx, y0, z0 + corner[1] * sz, 0, sy, 0, colour));
      entities.add(edge(world, viewer, x0 + corner[0] * sx, y0 + corner[1] * sy, z0, 0, 0, sz, colour));
    }
    box.label()
        .ifPresent(
            label -> {
              // The label is centred over the box, 0.4 blocks above its top face.
              var at = new Location(world, x0 + sx / 2, y0 + sy + 0.4, z0 + sz / 2);
              var text =
                  world.spawn(
                      at,
                      TextDisplay.class,
                      display -> {
                        prepare(display);
                        display.text(net.kyori.adventure.text.Component.text(label));
                        display.setBillboard(Display.Billboard.CENTER);
                      });
              viewer.showEntity(plugin, text);
              entities.add(text);
            });
    return entities;
  }

  private BlockDisplay edge(
      World world, Player viewer, double x, double y, double z, float dx, float dy, float dz,
      Color colour) {
    // The stick starts half a thickness back on every axis so it is centred on the edge line, and
    // its scale adds a full thickness so neighbouring sticks overlap at the corners: with sx = 3
    // the x stick runs from x0 - 0.02 across 3.04 blocks.
    float half = THICKNESS / 2;
    var at = new Location(world, x - half, y - half, z - half);
    var edge =
        world.spawn(
            at,
            BlockDisplay.class,
            display -> {
              prepare(display);
              // The concrete only gives the stick a shape; the colour on screen comes from the
              // glow override.
              display.setBlock(org.bukkit.Material.WHITE_CONCRETE.createBlockData());
              display.setTransformation(
                  new Transformation(
                      new Vector3f(),
                      new AxisAngle4f(),
                      new Vector3f(dx + THICKNESS, dy + THICKNESS, dz + THICKNESS),
                      new AxisAngle4f()));
              display.setGlowing(true);
              display.setGlowColorOverride(colour);
              // Full block and sky light, so the sticks look the same at any time of day.
              display.setBrightness(new Display.Brightness(15, 15));
            });
    viewer.showEntity(plugin, edge);
    return edge;
  }

  /**
   * The preview figure shown to each viewer, with the figure it shows. Swapped only when the figure
   * changes or its entity is gone.
   */
  private final Map<UUID, Preview> previews = new HashMap<>();

  private record Preview(Figure figure, Entity entity) {}

  void preview(
      PlayerId viewer,
      Optional<Figure> figure,
      java.util.function.BiConsumer<org.bukkit.entity.Mannequin, Figure> dress) {
    var before = previews.get(viewer.uuid());
    // Nothing changes while the same figure is wanted and its entity still exists; an empty figure
    // never matches.
    if (before != null && before.entity().isValid() && figure.equals(Optional.of(before.figure()))) return;
    // Otherwise any old preview goes first, even when no new one follows.
    if (before != null) {
      before.entity().remove();
      previews.remove(viewer.uuid());
    }
    var player = plugin.getServer().getPlayer(viewer.uuid());
    // An offline viewer or an empty figure leaves no preview at all.
    if (player == null || figure.isEmpty()) return;
    var at = PaperPositions.toLocation(figure.get().at());
    var shownTo =
        at.getWorld()
            .spawn(
                at,
                org.bukkit.entity.Mannequin.class,
                spawned -> {
                  prepare(spawned);
                  // Dressing runs inside the spawn callback, after prepare, so the mannequin is
                  // tagged and dressed before it is added to the world.
                  dress.accept(spawned, figure.get());
                });
    player.showEntity(plugin, shownTo);
    previews.put(viewer.uuid(), new Preview(figure.get(), shownTo));
  }

  /**
   * A text display at the given place, shown only to the viewer and tagged like the rest of this
   * class's output.
   *
   * @return the display's id, or empty when the viewer is offline.
   */
  java.util.Optional<UUID> textFor(
      PlayerId viewer, Location at, java.util.function.Consumer<TextDisplay> look) {
    // This display is not recorded in shown or previews, so onQuit and clear do not remove it; the
    // caller keeps its id.
    var player = plugin.getServer().getPlayer(viewer.uuid());
    if (player == null) return java.util.Optional.empty();
    var shownTo =
        at.getWorld()
            .spawn(
                at,
                TextDisplay.class,
                spawned -> {
                  prepare(spawned);
                  look.accept(spawned);
                });
    player.showEntity(plugin, shownTo);
    return java.util.Optional.of(shownTo.getUniqueId());
  }

  boolean isOurs(Entity entity) {
    // Only the key's presence is checked, not the stored byte.
    return entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
  }

  /**
   * Called inside each spawn callback, so every setting is in place before the entity enters the
   * world.
   */
  private void prepare(Entity entity) {
    entity.setVisibleByDefault(false); // shown per viewer, and only those
    entity.setPersistent(false); // not saved with the chunk
    entity.setSilent(true);
    entity.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
  }

  @EventHandler
  void onQuit(PlayerQuitEvent event) {
    // A quitting viewer's outlines and preview are removed, since nobody else can see them.
    var gone = shown.remove(event.getPlayer().getUniqueId());
    if (gone != null) gone.values().forEach(entities -> entities.forEach(Entity::remove));
    var preview = previews.remove(event.getPlayer().getUniqueId());
    if (preview != null) preview.entity().remove();
  }

  /** Removes any entity carrying our tag as it loads back in. */
  @EventHandler
  void onEntitiesLoad(org.bukkit.event.world.EntitiesLoadEvent event) {
    // Any entity carrying the key is removed, whatever its stored value.
    for (var entity : event.getEntities())
      if (entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) entity.remove();
  }

  /** Removes everything this class has spawned. */
  void clear() {
    // Removes every tracked entity before emptying both maps, so no tracked entity is left behind.
    shown.values().forEach(boxes -> boxes.values().forEach(es -> es.forEach(Entity::remove)));
    shown.clear();
    previews.values().forEach(preview -> preview.entity().remove());
    previews.clear();
  }
}
