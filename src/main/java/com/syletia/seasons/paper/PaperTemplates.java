/*
 * Moves templates between structure bytes and the server's structure manager, and reports or
 * places their contents. saved looks up or loads a structure under the seasons namespace and
 * serializes it. scan parses bytes and reports the size, the blocks of the first palette with data
 * markers and held-item counts, and the entities with their counts. place loads every chunk under
 * the target area plus a margin, then on the global region scheduler holds plugin chunk tickets
 * and waits for entities to load. After that it clears entities stamped with the same tag, places
 * the copy and stamps what it added. The returned future completes after placement, or
 * exceptionally on any failure along the way.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.TemplateScan;
import com.syletia.seasons.core.port.Templates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.Campfire;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.block.structure.UsageMode;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.OminousItemSpawner;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.structure.Palette;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.bukkit.util.BoundingBox;
import org.jspecify.annotations.Nullable;

/** Reads, inspects and places templates through the server's structure manager */
final class PaperTemplates implements Templates {

	private static final String NAMESPACE = "seasons";
	/**
	 * Blocks added on every side of the target area, both for chunk loading and for finding
	 * entities before and after placement.
	 */
	private static final int MARGIN = 8;
	/**
	 * Twenty ticks a second for ten seconds: the number of one-tick retries before entity loading
	 * is given up.
	 */
	private static final int ENTITY_WAIT_TICKS = 20 * 10;

	private final Plugin plugin;
	private final Server server;
	/**
	 * Persistent-data key whose string value is the tag of the placement that added an entity.
	 */
	private final NamespacedKey stampKey;

	PaperTemplates(final Plugin plugin, final Server server, final NamespacedKey stampKey) {
		this.plugin = plugin;
		this.server = server;
		this.stampKey = stampKey;
	}

	private StructureManager structures() {
		return this.server.getStructureManager();
	}

	@Override
	public Optional<byte[]> saved(final String name) {
		final NamespacedKey key = new NamespacedKey(NAMESPACE, name);
		// The manager's registered structures are checked first; only on a miss is it loaded from
		// storage, without registering it.
		Structure structure = this.structures().getStructure(key);
		if (structure == null) {
			structure = this.structures().loadStructure(key, false);
		}
		if (structure == null) {
			return Optional.empty();
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Serialized in memory; an IOException is rethrown unchecked.
			this.structures().saveStructure(out, structure);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return Optional.of(out.toByteArray());
	}

	@Override
	public List<String> savedNames() {
		// Only structures currently registered with the manager are listed, with the namespace
		// stripped.
		return this.structures().getStructures().keySet().stream()
				.filter(key -> key.getNamespace().equals(NAMESPACE))
				.map(NamespacedKey::getKey)
				.toList();
	}

	private Structure read(final byte[] structure) {
		try {
			return this.structures().loadStructure(new ByteArrayInputStream(structure));
		} catch (final IOException | RuntimeException e) {
			throw new IllegalArgumentException(String.valueOf(e.getMessage()), e);
		}
	}

	@Override
	public TemplateScan scan(final byte[] structure) {
		final Structure parsed = this.read(structure);
		final BlockVector size = parsed.getSize();
		final List<TemplateScan.Block> blocks = new ArrayList<>();
		final List<Palette> palettes = parsed.getPalettes();
		// A structure with no palettes yields no blocks, and with several only the first is
		// scanned.
		if (!palettes.isEmpty()) {
			for (final BlockState state : palettes.getFirst().getBlocks()) {
				// Every structure block is flagged, but only one in DATA mode contributes its
				// metadata as a marker.
				final boolean structureBlock = state instanceof org.bukkit.block.Structure;
				final Optional<String> marker = state instanceof final org.bukkit.block.Structure block
						&& block.getUsageMode() == UsageMode.DATA ? Optional.of(block.getMetadata()) : Optional.empty();
				blocks.add(new TemplateScan.Block(
						state.getX(), state.getY(), state.getZ(),
						state.getType().getKey().asString(),
						items(state), marker, structureBlock));
			}
		}
		final List<TemplateScan.Entity> entities = new ArrayList<>();
		for (final Entity entity : parsed.getEntities()) {
			entities.add(new TemplateScan.Entity(entity.getType().getKey().asString(), items(entity)));
		}
		return new TemplateScan(size.getBlockX(), size.getBlockY(), size.getBlockZ(), blocks, entities);
	}

	/** In-block items; one for anything loot-tabled, whatever is drawn */
	private static int items(final BlockState state) {
		try {
			// This check comes before the switch, so a loot-tabled chest reports 1 even if its
			// snapshot inventory also holds items.
			if (state instanceof final Lootable lootable && lootable.getLootTable() != null) {
				return 1;
			}
			// Cases are tried in order, so a state that is a Container is counted by its snapshot
			// inventory.
			return switch (state) {
				case final Container container -> count(container.getSnapshotInventory());
				case final Lectern lectern -> count(lectern.getSnapshotInventory());
				case final ChiseledBookshelf shelf -> count(shelf.getSnapshotInventory());
				case final DecoratedPot pot -> count(pot.getSnapshotInventory());
				case final Jukebox jukebox -> jukebox.hasRecord() ? 1 : 0;
				case final Campfire campfire -> {
					int held = 0;
					// Counts occupied cooking slots rather than stack sizes: two of four slots
					// filled gives 2.
					for (int i = 0; i < campfire.getSize(); i++) {
						held += present(campfire.getItem(i)) ? 1 : 0;
					}
					yield held;
				}
				case final BrushableBlock brushable -> present(brushable.getItem()) ? 1 : 0;
				default -> 0;
			};
		} catch (final RuntimeException odd) {
			return 1; // a state that can't be read counts as holding something
		}
	}

	/** Items an entity carries: stacks, equipment, frame contents, inventories and loot tables */
	private static int items(final Entity entity) {
		int held = 0;
		// The checks below are independent, so an entity matching several kinds adds one for each.
		if (entity instanceof final Item item && present(item.getItemStack())) {
			held++;
		}
		if (entity instanceof final AbstractArrow arrow && present(arrow.getItemStack())) {
			held++;
		}
		if (entity instanceof final OminousItemSpawner spawner && present(spawner.getItem())) {
			held++;
		}
		// mob loot tables are drops, not held items
		if (!(entity instanceof Mob) && entity instanceof final Lootable lootable && lootable.getLootTable() != null) {
			held++;
		}
		if (entity instanceof final ItemFrame frame && present(frame.getItem())) {
			held++;
		}
		if (entity instanceof final LivingEntity living) {
			final EntityEquipment equipment = living.getEquipment();
			if (equipment != null) {
				// A slot the entity can't use is skipped even if it holds an item.
				for (final EquipmentSlot slot : EquipmentSlot.values()) {
					if (living.canUseEquipmentSlot(slot) && present(equipment.getItem(slot))) {
						held++;
					}
				}
			}
		}
		// Holders such as storage minecarts add one per occupied slot on top of the other counts.
		if (entity instanceof final InventoryHolder holder) {
			held += count(holder.getInventory());
		}
		return held;
	}

	/**
	 * Counts occupied slots, not item amounts: a slot of 64 stones counts as 1.
	 */
	private static int count(final Inventory inventory) {
		int held = 0;
		for (final ItemStack item : inventory.getContents()) {
			held += present(item) ? 1 : 0;
		}
		return held;
	}

	private static boolean present(final @Nullable ItemStack item) {
		// Null and empty stacks both count as absent.
		return item != null && !item.isEmpty();
	}

	@Override
	public CompletableFuture<Void> place(final byte[] structure,
	                                     final Position origin,
	                                     final int rotation,
	                                     final Position areaMin,
	                                     final Position areaMax,
	                                     final String tag) {
		final Structure parsed = this.read(structure);
		final World world = PaperPositions.world(origin.dimension())
				.orElseThrow(() -> new IllegalArgumentException("No dimension " + origin.dimension()));
		// The origin is rebuilt from its block coordinates so the copy lands on the block grid.
		final Location at = PaperPositions.toLocation(Position.of(origin.dimension(),
				origin.blockX(), origin.blockY(), origin.blockZ()));
		// The area corners are inclusive blocks, so the max side gets +1 to cover the whole last
		// block before the margin is added; x 0..15 gives 0..16, then -8..24.
		final BoundingBox around = new BoundingBox(
				areaMin.blockX(), areaMin.blockY(), areaMin.blockZ(),
				areaMax.blockX() + 1, areaMax.blockY() + 1, areaMax.blockZ() + 1).expand(MARGIN);
		final List<CompletableFuture<Chunk>> loading = new ArrayList<>();
		// Shifting by 4 floor-divides into chunk coordinates, negatives included: -8 gives chunk
		// -1 and 24 gives chunk 1, so three chunks on that axis.
		for (int cx = (int) Math.floor(around.getMinX()) >> 4; cx <= (int) Math.floor(around.getMaxX()) >> 4; cx++) {
			for (int cz = (int) Math.floor(around.getMinZ()) >> 4; cz <= (int) Math.floor(around.getMaxZ()) >> 4; cz++) {
				// The true flag generates chunks that don't exist yet.
				loading.add(world.getChunkAtAsync(cx, cz, true));
			}
		}
		final CompletableFuture<Void> placed = new CompletableFuture<>();
		CompletableFuture.allOf(loading.toArray(CompletableFuture[]::new)).whenComplete((done, failure) -> {
			// If any chunk fails to load, the whole placement fails with that cause and nothing is
			// touched.
			if (failure != null) {
				placed.completeExceptionally(failure);
				return;
			}
			// Every future has completed successfully here, so join returns at once.
			final List<Chunk> chunks = loading.stream().map(CompletableFuture::join).toList();
			// Tickets, the entity wait and placement all run as tasks on the global region
			// scheduler.
			this.server.getGlobalRegionScheduler().execute(this.plugin, () -> {
				// keep the chunks loaded until the copy is placed
				chunks.forEach(chunk -> chunk.addPluginChunkTicket(this.plugin));
				this.whenEntitiesLoaded(chunks, 0, loaded -> {
					try {
						if (!loaded) {
							throw new IllegalStateException("the entities around copy " + tag + " didn't load");
						}
						// Reached only when every chunk reports its entities loaded, so the search
						// for earlier stamped entities sees them.
						this.placeMarked(world, parsed, at, rotation, around, tag);
						placed.complete(null);
					} catch (final RuntimeException e) {
						placed.completeExceptionally(e);
					} finally {
						// Tickets are removed on success, failure and timeout alike.
						chunks.forEach(chunk -> chunk.removePluginChunkTicket(this.plugin));
					}
				});
			});
		});
		return placed;
	}

	/** Removes entities stamped with this tag earlier, then stamps every entity the placement adds */
	private void placeMarked(final World world, final Structure parsed, final Location at,
	                         final int rotation, final BoundingBox around, final String tag) {
		// Clearing earlier copies first means placing the same tag again replaces its entities
		// instead of doubling them.
		for (final Entity earlier : world.getNearbyEntities(around,
				entity -> tag.equals(entity.getPersistentDataContainer()
						.get(this.stampKey, PersistentDataType.STRING)))) {
			earlier.remove();
		}
		// Entities already in the box are recorded by UUID so that only ones present after
		// placement and absent here are stamped.
		final Set<UUID> before = new HashSet<>();
		for (final Entity entity : world.getNearbyEntities(around)) {
			before.add(entity.getUniqueId());
		}
		// Entities are included, nothing is mirrored, palette 0 is used and integrity 1 places
		// every block.
		parsed.place(at, true, rotation(rotation), Mirror.NONE, 0, 1f, new Random());
		for (final Entity entity : world.getNearbyEntities(around)) {
			if (!before.contains(entity.getUniqueId())) {
				entity.getPersistentDataContainer().set(this.stampKey, PersistentDataType.STRING, tag);
			}
		}
	}

	/** Checks once a tick until the chunks' entities are loaded, giving up after ENTITY_WAIT_TICKS */
	private void whenEntitiesLoaded(final List<Chunk> chunks, final int waited, final Consumer<Boolean> then) {
		// Chunks already loaded pass at once, without waiting a tick.
		if (chunks.stream().allMatch(Chunk::isEntitiesLoaded)) {
			then.accept(true);
			return;
		}
		if (waited >= ENTITY_WAIT_TICKS) {
			then.accept(false);
			return;
		}
		// Each retry runs one tick later with the count raised, so at most 200 retries happen
		// before false is reported.
		this.server.getGlobalRegionScheduler().runDelayed(this.plugin,
				task -> this.whenEntitiesLoaded(chunks, waited + 1, then), 1);
	}

	private static StructureRotation rotation(final int degrees) {
		// Any other value, including negatives and 360, falls to NONE; 270 clockwise is the same
		// turn as 90 counterclockwise.
		return switch (degrees) {
			case 90 -> StructureRotation.CLOCKWISE_90;
			case 180 -> StructureRotation.CLOCKWISE_180;
			case 270 -> StructureRotation.COUNTERCLOCKWISE_90;
			default -> StructureRotation.NONE;
		};
	}
}
