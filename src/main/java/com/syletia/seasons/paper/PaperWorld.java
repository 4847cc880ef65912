/*
 * Adapts the World port to Bukkit worlds: each method turns a Position or dimension name into a
 * Bukkit world, Location or block through PaperPositions, and hands back plain strings, booleans,
 * byte arrays or futures. Volumes are always given as min and max corners that count inclusively,
 * and keepsIn, emptyForMove and decorationIn share the same inside and inBox tests and the same
 * rule that players and entities carrying a key in the plugin's namespace are left out. capture
 * and restore move block-only structure snapshots as bytes, while captureWhole and placeWhole also
 * carry entities and can turn the placed copy by quarter turns. The static placingWhole flag is
 * true only while placeWhole is placing a structure.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.World;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.Campfire;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.sign.Side;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.StructureSearchResult;
import org.jspecify.annotations.Nullable;

/**
 * {@link World} against Bukkit worlds: blocks, block entities, entities, signs and structure
 * snapshots of a volume.
 */
final class PaperWorld implements World {

    /** Renders messages onto signs; when absent, sign lines are not written. */
    private final @Nullable PaperText text;

    /** Namespace of the persistent data keys the plugin puts on its own entities. */
    private static final String SEASONS_NAMESPACE = "seasons";

    /**
     * Leaves text null, so writeSignLine returns false on every call; glowSign does not need the
     * renderer and still works.
     */
    PaperWorld() {
        this(null);
    }

    PaperWorld(final @Nullable PaperText text) {
        this.text = text;
    }

    @Override
    public CompletableFuture<Long> inhabited(final Position position) {
        final Location at = PaperPositions.toLocation(position);
        // With generation off, a chunk that has never been generated comes back null, and it is
        // reported as 0 inhabited time rather than failing the future.
        return at.getWorld().getChunkAtAsync(at, false)
                .thenApply(chunk -> chunk == null ? 0L : chunk.getInhabitedTime());
    }

    @Override
    public String blockData(final Position position) {
        // A position failing isLoaded reads as air instead of forcing a load; getAsString(false)
        // keeps every state property, so the string can be fed back to setBlockData unchanged.
        return isLoaded(position)
                ? PaperPositions.toLocation(position).getBlock().getBlockData().getAsString(false)
                : "minecraft:air";
    }

    @Override
    public void setBlockData(final Position position, final String data) {
        // `false`: no physics update, so the neighbours are left as they are.
        PaperPositions.toLocation(position).getBlock().setBlockData(Bukkit.createBlockData(data), false);
    }

    /**
     * Lists item-holding block entities and other entities in the volume, each as "<key> at x y
     * z"; unlike decorationIn, the list is not sorted.
     */
    @Override
    public List<String> keepsIn(final Position min, final Position max) {
        final org.bukkit.World world = world(min.dimension());
        final List<String> found = new ArrayList<>();
        // The shift is floor division by 16, so negative coordinates land in the right chunk:
        // block -1 is in chunk -1, block 15 in chunk 0 and block 16 in chunk 1.
        final int chunkMinX = min.blockX() >> 4;
        final int chunkMaxX = max.blockX() >> 4;
        final int chunkMinZ = min.blockZ() >> 4;
        final int chunkMaxZ = max.blockZ() >> 4;
        for (int chunkX = chunkMinX; chunkX <= chunkMaxX; chunkX++) {
            for (int chunkZ = chunkMinZ; chunkZ <= chunkMaxZ; chunkZ++) {
                // Whole chunks are scanned, and their edges can reach past the volume, so each
                // block entity is filtered again with inside.
                for (final BlockState state : world.getChunkAt(chunkX, chunkZ).getTileEntities()) {
                    if (inside(state.getX(), state.getY(), state.getZ(), min, max) && holdsItems(state)) {
                        found.add(state.getType().getKey() + " at "
                                + state.getX() + " " + state.getY() + " " + state.getZ());
                    }
                }
            }
        }
        // The box is in continuous coordinates, so max + 1 takes in the whole last block: min 0
        // and max 2 span 0.0 to 3.0, which is three blocks.
        final BoundingBox box = new BoundingBox(min.blockX(), min.blockY(), min.blockZ(),
                max.blockX() + 1, max.blockY() + 1, max.blockZ() + 1);
        for (final Entity entity : world.getNearbyEntities(box)) {
            if (!(entity instanceof Player) && !seasons(entity)) {
                final Location at = entity.getLocation();
                found.add(entity.getType().getKey() + " at "
                        + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
            }
        }
        return found;
    }

    /** Inclusive at every edge. */
    private static boolean inside(final int x, final int y, final int z, final Position min, final Position max) {
        return x >= min.blockX() && x <= max.blockX()
                && y >= min.blockY() && y <= max.blockY()
                && z >= min.blockZ() && z <= max.blockZ();
    }

    /** Whether a block entity holds any items, asking each kind of holder in turn. */
    private static boolean holdsItems(final BlockState state) {
        // A jukebox is asked for its record; a campfire for each of its slots.
        if (state instanceof final Jukebox jukebox) {
            // A jukebox is settled by its record alone and is never checked as an inventory
            // holder.
            return jukebox.hasRecord();
        }
        if (state instanceof final Campfire campfire) {
            // Null and empty slots are skipped; the first slot that holds something ends the
            // search with true.
            for (int i = 0; i < campfire.getSize(); i++) {
                final ItemStack item = campfire.getItem(i);
                if (item != null && !item.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        // A brushable block keeps its one item outside of any inventory.
        if (state instanceof final BrushableBlock brushable) {
            return !brushable.getItem().isEmpty();
        }
        if (state instanceof final BlockInventoryHolder holder) {
            return !holder.getInventory().isEmpty();
        }
        // Any other block entity counts as holding nothing.
        return false;
    }

    /** Whether an entity carries a persistent data key in the plugin's namespace. */
    private static boolean seasons(final Entity entity) {
        // Any key in the namespace marks the entity as the plugin's own, whatever the key's name
        // or value.
        return entity.getPersistentDataContainer().getKeys().stream()
                .anyMatch(key -> key.getNamespace().equals(SEASONS_NAMESPACE));
    }

    @Override
    public byte[] capture(final Position min, final Position max) {
        final StructureManager structures = Bukkit.getStructureManager();
        // Blocks only: the false passed to fill leaves entities out. The size is inclusive, so min
        // x 10 and max x 12 give a width of 3.
        final Structure structure = structures.createStructure();
        // `fill` copies the volume; the world itself is left unchanged.
        structure.fill(PaperPositions.toLocation(Position.of(min.dimension(), min.blockX(), min.blockY(), min.blockZ())),
                new BlockVector(max.blockX() - min.blockX() + 1, max.blockY() - min.blockY() + 1,
                        max.blockZ() - min.blockZ() + 1),
                false);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The stream is in memory, and any IOException is rethrown unchecked because the
            // method declares no checked exception.
            structures.saveStructure(out, structure);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Override
    public void restore(final byte[] snapshot, final Position min) {
        final Structure structure;
        try {
            // The snapshot carries its own size, so only the min corner is needed; blocks land
            // back where they were only if it is the corner used at capture.
            structure = Bukkit.getStructureManager().loadStructure(new ByteArrayInputStream(snapshot));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        structure.place(PaperPositions.toLocation(Position.of(min.dimension(), min.blockX(), min.blockY(), min.blockZ())),
                false, // includeEntities: blocks only
                StructureRotation.NONE,
                Mirror.NONE,
                0, // palette index: the first one
                1.0F, // integrity: every block is placed
                new Random());
    }

    /** Set while {@link #placeWhole} places a structure, so other code can tell. */
    private static boolean placingWhole;

    /**
     * Static, so code holding no PaperWorld reference can still ask whether a placement is under
     * way.
     */
    static boolean placingWhole() {
        return placingWhole;
    }

    @Override
    public byte[] captureWhole(final Position min, final Position max) {
        final StructureManager structures = Bukkit.getStructureManager();
        final Structure structure = structures.createStructure();
        // Same as capture except that the true passed to fill includes the entities in the volume.
        structure.fill(PaperPositions.toLocation(Position.of(min.dimension(), min.blockX(), min.blockY(), min.blockZ())),
                new BlockVector(max.blockX() - min.blockX() + 1, max.blockY() - min.blockY() + 1,
                        max.blockZ() - min.blockZ() + 1),
                true); // includeEntities
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            structures.saveStructure(out, structure);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Override
    public void placeWhole(final byte[] snapshot, final Position min, final Position max, final int quarterTurns) {
        final Structure structure;
        try {
            // Loading comes first, so a snapshot that can't be read throws before any entity in
            // the volume has been removed.
            structure = Bukkit.getStructureManager().loadStructure(new ByteArrayInputStream(snapshot));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        // Other entities in the volume are removed before the structure goes in.
        for (final Entity decoration : decoration(min, max)) {
            decoration.remove();
        }
        // A rotated structure turns about its origin corner, so the origin is shifted to keep
        // the turned structure inside the volume.
        final BlockVector size = structure.getSize();
        // Despite their names, these hold the unturned size of the snapshot.
        final int turnedX = size.getBlockX();
        final int turnedZ = size.getBlockZ();
        // Any number of turns is reduced to 0 to 3, negatives included: -1 becomes 3 and 5 becomes
        // 1.
        final int quarters = Math.floorMod(quarterTurns, 4);
        final int offsetX = switch (quarters) {
            // Example: a snapshot 5 wide in x and 3 deep in z, turned once clockwise, reaches 2
            // blocks toward negative x from its origin, so the origin moves 2 blocks toward
            // positive x and the copy covers min x to min x + 2.
            case 1 -> turnedZ - 1;
            case 2 -> turnedX - 1;
            default -> 0;
        };
        final int offsetZ = switch (quarters) {
            case 2 -> turnedZ - 1;
            // A counterclockwise turn reaches toward negative z by the x size minus one, so only z
            // is shifted.
            case 3 -> turnedX - 1;
            default -> 0;
        };
        final StructureRotation rotation = switch (quarters) {
            case 1 -> StructureRotation.CLOCKWISE_90;
            case 2 -> StructureRotation.CLOCKWISE_180;
            case 3 -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };
        // The plugin's own entities already there, so that only those the placing adds are taken out.
        final Set<UUID> before = new HashSet<>();
        for (final Entity entity : inBox(min, max)) {
            if (seasons(entity)) {
                before.add(entity.getUniqueId());
            }
        }
        // The finally block clears the flag even if place throws, so it never stays set after this
        // method returns.
        placingWhole = true;
        try {
            structure.place(PaperPositions.toLocation(Position.of(min.dimension(), min.blockX() + offsetX, min.blockY(), min.blockZ() + offsetZ)),
                    true,
                    rotation,
                    Mirror.NONE,
                    0,
                    1.0F,
                    new Random());
        } finally {
            placingWhole = false;
        }
        // Any plugin entity in the box that was not recorded before placing is removed, so placing
        // does not add to the plugin's own entities; other entities from the snapshot stay.
        for (final Entity entity : inBox(min, max)) {
            if (seasons(entity) && !before.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    @Override
    public void emptyForMove(final Position min, final Position max) {
        // The world is taken from the min corner's dimension; max is only used for its
        // coordinates.
        final org.bukkit.World world = PaperPositions.toLocation(Position.of(min.dimension(), min.blockX(), min.blockY(), min.blockZ())).getWorld();
        final int chunkMinX = min.blockX() >> 4;
        final int chunkMaxX = max.blockX() >> 4;
        final int chunkMinZ = min.blockZ() >> 4;
        final int chunkMaxZ = max.blockZ() >> 4;
        for (int chunkX = chunkMinX; chunkX <= chunkMaxX; chunkX++) {
            for (int chunkZ = chunkMinZ; chunkZ <= chunkMaxZ; chunkZ++) {
                for (final BlockState state : world.getChunkAt(chunkX, chunkZ).getTileEntities()) {
                    // Every block entity in the volume is emptied, not only those holdsItems would
                    // report; decoration is then removed, while players and plugin entities stay.
                    if (inside(state.getX(), state.getY(), state.getZ(), min, max)) {
                        empty(state);
                    }
                }
            }
        }
        for (final Entity decoration : decoration(min, max)) {
            decoration.remove();
        }
    }

    /** Clears the items a block entity holds, by the same kinds {@link #holdsItems} asks. */
    private static void empty(final BlockState state) {
        // A jukebox is emptied through its inventory here, although holdsItems checks it through
        // hasRecord.
        if (state instanceof final Jukebox jukebox) {
            jukebox.getInventory().clear();
        }
        // Each campfire slot is cleared on its own, then the state is written back.
        else if (state instanceof final Campfire campfire) {
            for (int i = 0; i < campfire.getSize(); i++) {
                campfire.setItem(i, null);
            }
            // The setItem calls only change the state object; update(true, false) writes it to the
            // block, forced and without a physics update.
            campfire.update(true, false);
        }
        // A brushable block's item sits outside any inventory.
        else if (state instanceof final BrushableBlock brushable) {
            brushable.setItem(null);
            brushable.update(true, false);
        }
        else if (state instanceof final BlockInventoryHolder holder) {
            holder.getInventory().clear();
        }
    }

    @Override
    public List<String> decorationIn(final Position min, final Position max) {
        final List<String> found = new ArrayList<>();
        for (final Entity entity : decoration(min, max)) {
            final Location at = entity.getLocation();
            found.add(entity.getType().getKey() + " at "
                    + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
        }
        // The sort is by plain string order, so it is stable between calls but not numeric: "at
        // 10" comes before "at 9".
        Collections.sort(found);
        return found;
    }

    /** Entities in the box that are neither players nor the plugin's own. */
    private static List<Entity> decoration(final Position min, final Position max) {
        final List<Entity> out = new ArrayList<>();
        for (final Entity entity : inBox(min, max)) {
            if (!(entity instanceof Player) && !seasons(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    /** Entities within the block box, inclusive at every edge. */
    private static Collection<Entity> inBox(final Position min, final Position max) {
        // Only the world is taken from this location, so it comes from min's dimension, and max's
        // dimension is never read.
        final Location corner = PaperPositions.toLocation(Position.of(min.dimension(), min.blockX(), min.blockY(), min.blockZ()));
        final BoundingBox box = new BoundingBox(min.blockX(), min.blockY(), min.blockZ(),
                max.blockX() + 1, max.blockY() + 1, max.blockZ() + 1);
        return corner.getWorld().getNearbyEntities(box);
    }

    @Override
    public void playNote(final Position block) {
        final Location at = PaperPositions.toLocation(block);
        // Only a note block plays, with its own instrument and note; any other block, air
        // included, is silently ignored.
        if (at.getBlock().getBlockData() instanceof final NoteBlock note) {
            at.getWorld().playNote(at, note.getInstrument(), note.getNote());
        }
    }

    @Override
    public boolean writeSignLine(final Position at, final int line, final Message message) {
        // A sign has four lines, 0 to 3; any other index returns false without the sign being
        // looked up.
        if (line < 0 || line > 3) {
            return false;
        }
        final Optional<Sign> sign = sign(at);
        if (sign.isEmpty() || text == null) {
            return false;
        }
        final Side front = Side.FRONT;
        // Only the front face is written; the back is left as it is.
        sign.get().getSide(front).line(line, text.render(message).compact());
        // The text change reaches the block only through this forced update, which runs without
        // physics.
        sign.get().update(true, false);
        return true;
    }

    @Override
    public boolean glowSign(final Position at, final boolean lit) {
        final Optional<Sign> sign = sign(at);
        if (sign.isEmpty()) {
            return false;
        }
        // Only the front face's glow is changed.
        sign.get().getSide(Side.FRONT).setGlowingText(lit);
        sign.get().update(true, false);
        return true;
    }

    /** The sign at a position, if its chunk is loaded and the block there is a sign. */
    private static Optional<Sign> sign(final Position at) {
        final Optional<org.bukkit.World> world = PaperPositions.world(at.dimension());
        // An unknown dimension or an unloaded chunk gives empty, so the chunk is never loaded just
        // to look for a sign.
        if (world.isEmpty() || !world.get().isChunkLoaded(at.blockX() >> 4, at.blockZ() >> 4)) {
            return Optional.empty();
        }
        // getState(false) returns the live state rather than a copy.
        return world.get().getBlockAt(at.blockX(), at.blockY(), at.blockZ()).getState(false)
                instanceof final Sign sign ? Optional.of(sign) : Optional.empty();
    }

    @Override
    public boolean dimensionExists(final String dimension) {
        return PaperPositions.world(dimension).isPresent();
    }

    @Override
    public Position spawn(final String dimension) {
        // Throws IllegalArgumentException through world() for an unknown dimension, unlike
        // dimensionExists.
        return PaperPositions.toPosition(world(dimension).getSpawnLocation());
    }

    @Override
    public void setSpawn(final Position position) {
        world(position.dimension()).setSpawnLocation(PaperPositions.toLocation(position));
    }

    @Override
    public BlockInfo block(final Position position) {
        final Optional<org.bukkit.World> world = PaperPositions.world(position.dimension());
        // Only the chunk has to be loaded here, not its entities as isLoaded also requires; an
        // unloaded chunk reads as air.
        if (world.isEmpty() || !world.get().isChunkLoaded(position.blockX() >> 4, position.blockZ() >> 4)) {
            return BlockInfo.AIR;
        }
        final Block block = world.get().getBlockAt(position.blockX(), position.blockY(), position.blockZ());
        final Material type = block.getType();
        return new BlockInfo(type.getKey().asString(), block.isSolid(), block.isPassable(), isBed(type), PaperEvents.isInteractable(block));
    }

    /** Beds by the game's bed tag, plus the straw bed. */
    static boolean isBed(final Material type) {
        return Tag.BEDS.isTagged(type) || type == Material.STRAW_BED;
    }

    @Override
    public void setBlocks(final List<Position> blocks, final String type) {
        // The name is checked once before any block changes, so a bad type changes nothing.
        final Material material = Material.matchMaterial(type);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException(type + " is not a block");
        }
        for (final Position position : blocks) {
            // Applies physics, unlike setBlockData. An unknown dimension on a later position
            // throws after earlier positions have already changed.
            world(position.dimension()).getBlockAt(position.blockX(), position.blockY(), position.blockZ()).setType(material, true);
        }
    }

    @Override
    public boolean isItem(final String id) {
        final Material material = Material.matchMaterial(id);
        return material != null && material.isItem();
    }

    @Override
    public Optional<NeutralItem> item(final String id) {
        final Material material = Material.matchMaterial(id);
        // The item is carried as the serialized bytes of a one-item stack.
        return material != null && material.isItem()
                ? Optional.of(new NeutralItem(ItemStack.of(material).serializeAsBytes()))
                : Optional.empty();
    }

    @Override
    public boolean isGateBlock(final String id) {
        final Material material = Material.matchMaterial(id);
        // The block must be solid, must not fall, and must have no block entity; the block-entity
        // test builds a fresh default state rather than reading any block in the world.
        return material != null
                && material.isBlock()
                && material.isSolid()
                && !material.hasGravity()
                && !(material.createBlockData().createBlockState() instanceof TileState);
    }

    @Override
    public boolean holdsContents(final Position position) {
        if (!isLoaded(position)) {
            return false;
        }
        // Any block entity counts, whether or not it holds items.
        return world(position.dimension()).getBlockAt(position.blockX(), position.blockY(), position.blockZ()).getState(false)
                instanceof TileState;
    }

    @Override
    public boolean isLoaded(final Position position) {
        final Optional<org.bukkit.World> world = PaperPositions.world(position.dimension());
        final int x = position.blockX() >> 4;
        final int z = position.blockZ() >> 4;
        // Both the chunk and its entities must be loaded, so a chunk whose entities are still
        // loading counts as not loaded.
        return world.isPresent()
                && world.get().isChunkLoaded(x, z)
                && world.get().getChunkAt(x, z).isEntitiesLoaded();
    }

    @Override
    public int minHeight(final String dimension) {
        return world(dimension).getMinHeight();
    }

    @Override
    public int maxHeight(final String dimension) {
        return world(dimension).getMaxHeight();
    }

    @Override
    public CompletableFuture<Void> loadChunk(final Position position) {
        // Passing true generates the chunk if it does not exist; the chunk itself is dropped and
        // only completion is reported.
        return world(position.dimension())
                .getChunkAtAsync(position.blockX() >> 4, position.blockZ() >> 4, true)
                .thenApply(chunk -> null);
    }

    @Override
    public OptionalLong seed() {
        final List<org.bukkit.World> worlds = Bukkit.getWorlds();
        // Uses the first world Bukkit lists and is empty when there is none.
        return worlds.isEmpty() ? OptionalLong.empty() : OptionalLong.of(worlds.getFirst().getSeed());
    }

    @Override
    public String gameVersion() {
        // Only when the seasons.scenario system property is true is the version file under the
        // plugins folder read; a missing, blank or unreadable file falls back to the server's
        // version.
        if (Boolean.getBoolean("seasons.scenario")) {
            final Path file = Bukkit.getPluginsFolder().toPath().resolve("Seasons/scenario-game-version.txt");
            try {
                if (Files.exists(file)) {
                    final String version = Files.readString(file).strip();
                    if (!version.isEmpty()) {
                        return version;
                    }
                }
            } catch (final IOException ignored) {
                // Falls back to the server's own version.
            }
        }
        return Bukkit.getMinecraftVersion();
    }

    @Override
    public Optional<String> computedBiome(final String dimension, final int x, final int y, final int z) {
        // Empty for an unknown dimension; otherwise the biome the generator computes at that spot.
        return PaperPositions.world(dimension).map(w -> w.getComputedBiome(x, y, z).getKey().asString());
    }

    @Override
    public Optional<Position> nearestStronghold(final String dimension, final int x, final int z, final int radius) {
        if (Boolean.getBoolean("seasons.scenario")) {
            // In scenario mode, a file that exists replaces the world search entirely, even when
            // none of its entries are within range.
            final Path file = Bukkit.getPluginsFolder().toPath().resolve("Seasons/scenario-strongholds.txt");
            if (Files.exists(file)) {
                try {
                    return Files.readAllLines(file).stream().map(String::strip)
                            .filter(l -> l.matches("-?\\d+ -?\\d+"))
                            .map(l -> l.split(" ", -1))
                            .map(p -> new Position(dimension, Integer.parseInt(p[0]), 30.0, Integer.parseInt(p[1]), 0.0F, 0.0F))
                            .filter(p -> Math.hypot(p.x() - x, p.z() - z) <= radius)
                            .min(Comparator.comparingDouble(p -> Math.hypot(p.x() - x, p.z() - z)));
                } catch (final IOException ignored) {
                    // A file that can't be read gives empty rather than falling back to the world
                    // search.
                    return Optional.empty();
                }
            }
        }
        final Optional<org.bukkit.World> world = PaperPositions.world(dimension);
        if (world.isEmpty()) {
            return Optional.empty();
        }
        final StructureSearchResult found = world.get().locateNearestStructure(
                new Location(world.get(), x, 64.0, z), org.bukkit.generator.structure.Structure.STRONGHOLD,
                Math.max(1, radius / 16), false);
        return found == null ? Optional.empty() : Optional.of(PaperPositions.toPosition(found.getLocation()));
    }

    @Override
    public boolean chunkGenerated(final String dimension, final int chunkX, final int chunkZ) {
        // An unknown dimension counts as not generated.
        return PaperPositions.world(dimension).map(w -> w.isChunkGenerated(chunkX, chunkZ)).orElse(false);
    }

    @Override
    public CompletableFuture<Void> generateChunk(final String dimension, final int chunkX, final int chunkZ) {
        return world(dimension).getChunkAtAsync(chunkX, chunkZ, true).thenApply(chunk -> null);
    }

    @Override
    public CompletableFuture<Integer> surface(final String dimension, final int x, final int z) {
        final org.bukkit.World w = world(dimension);
        // The chunk is loaded, and generated if needed, before the heightmap is read.
        return w.getChunkAtAsync(x >> 4, z >> 4, true)
                .thenApply(chunk -> w.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1);
    }

    @Override
    public double tickMillis() {
        return Bukkit.getAverageTickTime();
    }

    @Override
    public boolean pluginEnabled(final String name) {
        return Bukkit.getPluginManager().isPluginEnabled(name);
    }

    @Override
    public Optional<String> worldName(final String dimension) {
        return PaperPositions.world(dimension).map(WorldInfo::getName);
    }

    @Override
    public void console(final String command) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    private static org.bukkit.World world(final String dimension) {
        // Throws IllegalArgumentException for an unknown dimension, so every method that calls
        // this needs the dimension to exist.
        return PaperPositions.world(dimension)
                .orElseThrow(() -> new IllegalArgumentException("No dimension " + dimension));
    }
}
