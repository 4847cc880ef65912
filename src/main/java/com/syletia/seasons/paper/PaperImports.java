package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Imports;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Skin;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.EulerAngle;

/// The Paper side of moving a selection. Reads containers, armor stands,
/// item frames and signs out of a box, and rebuilds stands and frames
/// from their neutral form elsewhere.
///
/// # Locking
///
/// Chunks are loaded asynchronously, pinned by a plugin ticket, and read
/// from the thread of the region that owns them, so the same code path serves Folia and
/// plain Paper. Rebuilt entities get fresh ids.
final class PaperImports implements Imports {

  /// Worn slots in the order the neutral form keeps them.
  private static final List<EquipmentSlot> SLOTS = List.of(
      EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
      EquipmentSlot.FEET, EquipmentSlot.HAND, EquipmentSlot.OFF_HAND
  );

  /// Pose keys in the property map, in the order the pose getters are read.
  private static final List<String> POSES = List.of(
      "head", "body", "leftArm", "rightArm", "leftLeg", "rightLeg"
  );

  /// How long entity loading may take before a scan settles for what
  /// is loaded, in ticks, which is ten seconds on a healthy server.
  private static final int ENTITY_WAIT_TICKS = 200;

  private final Plugin plugin;
  private final Server server;
  private final PaperItemCodec codec;

  PaperImports(Plugin plugin, Server server, PaperItemCodec codec) {
    this.plugin = plugin;
    this.server = server;
    this.codec = codec;
  }

  @Override
  public CompletableFuture<Scan> scan(Position min, Position max) {
    var world = world(min);
    var loading = new ArrayList<CompletableFuture<Chunk>>();
    for (var x = min.blockX() >> 4; x <= max.blockX() >> 4; ++x)
      for (var z = min.blockZ() >> 4; z <= max.blockZ() >> 4; ++z)
        loading.add(world.getChunkAtAsync(x, z, true));
    var scanned = new CompletableFuture<Scan>();
    CompletableFuture.allOf(loading.toArray(CompletableFuture[]::new)).whenComplete((done, failure) -> {
      if (failure != null) {
        scanned.completeExceptionally(failure);
        return;
      }
      var chunks = loading.stream().map(CompletableFuture::join).toList();
      // Pinning, the entity wait and the read all run on the thread of
      // the region that owns the selection's chunks.
      server.getRegionScheduler().execute(plugin, world, min.blockX() >> 4, min.blockZ() >> 4, () -> {
        chunks.forEach(chunk -> chunk.addPluginChunkTicket(plugin));
        whenEntitiesLoaded(chunks, 0, () -> {
          try {
            scanned.complete(read(chunks, min, max));
          } catch (RuntimeException e) {
            scanned.completeExceptionally(e);
          } finally {
            // Unpin the chunks whether the read succeeded or not.
            chunks.forEach(chunk -> chunk.removePluginChunkTicket(plugin));
          }
        });
      });
    });
    return scanned;
  }

  /// Entities may load after their chunk, so a scan waits, a tick at a
  /// time, for them, bounded by [#ENTITY_WAIT_TICKS] so a chunk whose
  /// entities never load cannot stall the whole selection.
  private void whenEntitiesLoaded(List<Chunk> chunks, int waited, Runnable then) {
    if (waited >= ENTITY_WAIT_TICKS || chunks.stream().allMatch(Chunk::isEntitiesLoaded))
      then.run();
    else
      server.getRegionScheduler().runDelayed(plugin, chunks.get(0).getWorld(), chunks.get(0).getX(), chunks.get(0).getZ(),
          task -> whenEntitiesLoaded(chunks, waited + 1, then), 1);
  }

  private Scan read(List<Chunk> chunks, Position min, Position max) {
    var box = new BoundingBox(min.blockX(), min.blockY(), min.blockZ(),
                              max.blockX() + 1d, max.blockY() + 1d, max.blockZ() + 1d);
    var containers = new ArrayList<Container>();
    var stands = new ArrayList<Stand>();
    var frames = new ArrayList<Frame>();
    var signs = new ArrayList<String>();
    var others = new ArrayList<Other>();
    // Double chests show up as two tile entities, and both halves carry
    // the same, wider, inventory, so each chest is recorded once, or one
    // chest would come back twice.
    var seen = new HashSet<Location>();
    for (var chunk : chunks) {
      for (var state : chunk.getTileEntities()) {
        var at = state.getLocation();
        if (!box.contains(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5)) continue;
        switch (state) {
          case Chest chest when chest.getInventory() instanceof DoubleChestInventory both -> {
            var left = both.getLeftSide().getLocation();
            var right = both.getRightSide().getLocation();
            // Anchor on the left half when it is inside too, or on this
            // half when it is not.
            var here = at.toBlockLocation();
            var inside = left != null && box.contains(left.getX() + 0.5, left.getY() + 0.5, left.getZ() + 0.5);
            var anchor = inside ? left.toBlockLocation() : here;
            var first = seen.add(here);
            if (left != null) seen.add(left.toBlockLocation());
            if (right != null) seen.add(right.toBlockLocation());
            if (first) containers.add(container(anchor.getBlock(), both));
          }
          case Chest chest -> containers.add(container(state.getBlock(), chest.getInventory()));
          case Barrel barrel -> containers.add(container(state.getBlock(), barrel.getInventory()));
          case ShulkerBox shulker -> containers.add(container(state.getBlock(), shulker.getInventory()));
          // Other containers are only counted, not copied.
          case org.bukkit.block.Container other -> {
            var items = 0;
            for (var stack : other.getInventory().getContents())
              items += stack == null ? 0 : stack.getAmount();
            if (items > 0)
              others.add(new Other(position(at), state.getType().getKey().asString(), items));
          }
          // Only the front face, and only its non-blank lines.
          case Sign sign -> signs.add(sign.getSide(Side.FRONT).lines().stream()
                                          .map(PlainTextComponentSerializer.plainText()::serialize)
                                          .filter(line -> !line.isBlank())
                                          .collect(Collectors.joining("\n")));
          default -> {}
        }
      }
      // Only armor stands and item frames are taken.
      for (var entity : chunk.getEntities()) {
        if (!box.contains(entity.getLocation().toVector())) continue;
        if (entity instanceof ArmorStand stand) stands.add(stand(stand));
        else if (entity instanceof ItemFrame frame)
          frames.add(new Frame(frame.getUniqueId(), PaperPositions.toPosition(frame.getLocation()),
                               codec.encode(frame.getItem()), frameProperties(frame)));
      }
    }
    signs.removeIf(String::isBlank);
    return new Scan(containers, stands, frames, signs, others);
  }

  private Container container(Block block, Inventory inventory) {
    // One entry per slot, empty ones included, so the slot layout
    // survives the move.
    var slots = new ArrayList<Optional<NeutralItem>>();
    for (var stack : inventory.getContents()) slots.add(stack == null ? Optional.empty() : codec.encode(stack));
    return new Container(position(block.getLocation()), block.getType().getKey().asString(), slots);
  }

  private Stand stand(ArmorStand stand) {
    var equipment = stand.getEquipment();
    var worn = new ArrayList<Optional<NeutralItem>>();
    var heads = new ArrayList<Head>();
    for (var slot : SLOTS) {
      var item = equipment.getItem(slot);
      worn.add(codec.encode(item));
      head(item).ifPresent(heads::add);
    }
    var properties = new HashMap<String, Object>();
    properties.put("arms", flag(stand.hasArms()));
    properties.put("small", flag(stand.isSmall()));
    properties.put("basePlate", flag(stand.hasBasePlate()));
    properties.put("visible", flag(stand.isVisible()));
    properties.put("marker", flag(stand.isMarker()));
    properties.put("gravity", flag(stand.hasGravity()));
    var poses = List.of(stand.getHeadPose(), stand.getBodyPose(), stand.getLeftArmPose(),
                        stand.getRightArmPose(), stand.getLeftLegPose(), stand.getRightLegPose());
    for (var i = 0; i < POSES.size(); ++i) {
      var pose = poses.get(i);
      properties.put(POSES.get(i) + ".x", pose.getX());
      properties.put(POSES.get(i) + ".y", pose.getY());
      properties.put(POSES.get(i) + ".z", pose.getZ());
    }
    return new Stand(stand.getUniqueId(), PaperPositions.toPosition(stand.getLocation()), worn, heads, properties);
  }

  private static Optional<Head> head(ItemStack item) {
    if (item.getType() != Material.PLAYER_HEAD) return Optional.empty();
    var profile = item.getData(DataComponentTypes.PROFILE);
    if (profile == null) return Optional.of(new Head(Optional.empty(), Optional.empty(), Optional.empty()));
    // The textures property is the skin; the name and id are kept
    // alongside it.
    var skin = profile.properties().stream().filter(p -> p.getName().equals("textures")).findFirst()
                      .map(p -> new Skin(p.getValue(), Optional.ofNullable(p.getSignature())));
    return Optional.of(new Head(Optional.ofNullable(profile.uuid()).map(PlayerId::new),
                                Optional.ofNullable(profile.name()), skin));
  }

  private static Map<String, Object> frameProperties(ItemFrame frame) {
    var properties = new HashMap<String, Object>();
    properties.put("facing", frame.getFacing().name());
    properties.put("rotation", frame.getRotation().name());
    properties.put("glowing", flag(frame instanceof GlowItemFrame));
    properties.put("fixed", flag(frame.isFixed()));
    properties.put("visible", flag(frame.isVisible()));
    return properties;
  }

  @Override
  public boolean emptyContainer(Position block) {
    if (!(at(block).getState() instanceof org.bukkit.block.Container container)) return false;
    container.getInventory().clear();
    return true;
  }

  @Override
  public boolean fillContainer(Position block, List<Optional<NeutralItem>> slots) {
    if (!(at(block).getState() instanceof org.bukkit.block.Container container)) return false;
    var inventory = container.getInventory();
    // Only fill an empty container of the same size, so nothing already
    // there is overwritten.
    if (!inventory.isEmpty() || inventory.getSize() != slots.size()) return false;
    var contents = new ItemStack[slots.size()];
    for (var i = 0; i < contents.length; ++i) contents[i] = codec.decode(slots.get(i));
    inventory.setContents(contents);
    return true;
  }

  @Override
  public boolean remove(UUID id) {
    var entity = server.getEntity(id);
    if (entity == null) return false;
    // Clear the items first so removing the entity cannot drop them.
    if (entity instanceof ArmorStand stand)
      for (var slot : SLOTS) stand.getEquipment().setItem(slot, null);
    else if (entity instanceof ItemFrame frame)
      frame.setItem(null, false);
    entity.remove();
    return true;
  }

  @Override
  public UUID spawnStand(Position at, Map<String, Object> properties, List<Optional<NeutralItem>> worn) {
    // Spawn at the exact recorded location.
    var location = PaperPositions.toLocation(at);
    var stand = location.getWorld().spawn(location, ArmorStand.class, spawned -> {
      spawned.setArms(is(properties, "arms"));
      spawned.setSmall(is(properties, "small"));
      spawned.setBasePlate(is(properties, "basePlate"));
      spawned.setVisible(is(properties, "visible"));
      spawned.setMarker(is(properties, "marker"));
      spawned.setGravity(is(properties, "gravity"));
      spawned.setHeadPose(pose(properties, "head"));
      spawned.setBodyPose(pose(properties, "body"));
      spawned.setLeftArmPose(pose(properties, "leftArm"));
      spawned.setRightArmPose(pose(properties, "rightArm"));
      spawned.setLeftLegPose(pose(properties, "leftLeg"));
      spawned.setRightLegPose(pose(properties, "rightLeg"));
      for (var i = 0; i < SLOTS.size() && i < worn.size(); ++i)
        spawned.getEquipment().setItem(SLOTS.get(i), codec.decode(worn.get(i)));
    });
    return stand.getUniqueId();
  }

  @Override
  public UUID spawnFrame(Position at, Map<String, Object> properties, Optional<NeutralItem> item) {
    // Frames hang on blocks, so they are spawned at the block location.
    var location = PaperPositions.toLocation(at).toBlockLocation();
    var type = is(properties, "glowing") ? GlowItemFrame.class : ItemFrame.class;
    var facing = BlockFace.valueOf(String.valueOf(properties.getOrDefault("facing", BlockFace.NORTH.name())));
    var frame = location.getWorld().spawn(location, type, spawned -> {
      spawned.setFacingDirection(facing, true);
      spawned.setItem(codec.decode(item), false);
      spawned.setRotation(Rotation.valueOf(String.valueOf(properties.getOrDefault("rotation", Rotation.NONE.name()))));
      spawned.setFixed(is(properties, "fixed"));
      // A frame without a "visible" property is visible.
      spawned.setVisible(!properties.containsKey("visible") || is(properties, "visible"));
    });
    return frame.getUniqueId();
  }

  @Override
  public void saveWorld(String dimension) {
    PaperPositions.world(dimension).ifPresent(World::save);
  }

  private static Byte flag(boolean value) {
    return value ? (byte) 1 : 0;
  }

  private static boolean is(Map<String, Object> properties, String key) {
    return properties.get(key) instanceof Number n && n.intValue() != 0;
  }

  private static EulerAngle pose(Map<String, Object> properties, String name) {
    return new EulerAngle(number(properties, name + ".x"), number(properties, name + ".y"), number(properties, name + ".z"));
  }

  private static double number(Map<String, Object> properties, String key) {
    return properties.get(key) instanceof Number n ? n.doubleValue() : 0d;
  }

  private static Position position(Location at) {
    return PaperPositions.toPosition(at.toBlockLocation());
  }

  private static Block at(Position block) {
    return PaperPositions.toLocation(block).getBlock();
  }

  private static World world(Position at) {
    return PaperPositions.world(at.dimension()).orElseThrow(() -> new IllegalArgumentException("No dimension " + at.dimension()));
  }

}
