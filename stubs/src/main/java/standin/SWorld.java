// Part of the stand-in server: a world with a flat ground, an in-memory block store and chunk flags.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** Blocks never set read as the flat ground; a chunk loads when touched and never unloads. */
final class SWorld extends Obj {
    final StandIn server;
    final NamespacedKey key;
    final String name;
    final File folder;
    final int min, max;
    final Map<Long, Cell> cells = new ConcurrentHashMap<>();
    final Map<Long, SChunk> chunks = new ConcurrentHashMap<>();
    private final Material[] ground;
    private Location spawn;
    private final Obj dragon = new Obj() {
        public boolean hasBeenPreviouslyKilled() {
            return Boolean.TRUE.equals(props.get("PreviouslyKilled"));
        }

        // A fixed position, where Bukkit's DragonBattle gives the exit portal's real location, or
        // null while no portal exists.
        public Location getEndPortalLocation() {
            return new Location((World) SWorld.this.self, 0, 64, 0);
        }
    };

    SWorld(StandIn server, String dimension, String name, File folder, int min, int max, int groundTop, double spawnX) {
        this.server = server;
        this.key = NamespacedKey.fromString(dimension);
        this.name = name;
        this.folder = folder;
        this.min = min;
        this.max = max;
        ground = new Material[Math.max(0, groundTop - min + 1)];
        for (int y = 0; y < ground.length; y++) {
            ground[y] = y == 0 ? Material.BEDROCK : y == ground.length - 1 && key.getKey().equals("overworld")
                    ? Material.GRASS_BLOCK : key.getKey().equals("overworld") ? Material.DIRT : Material.STONE;
        }
        as(World.class);
        spawn = new Location((World) self, spawnX + 0.5, groundTop + 1, 0.5);
        if (key.getKey().equals("the_end")) dragon.as(DragonBattle.class);
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public File getWorldFolder() {
        return folder;
    }

    /**
     * The seed is a fixed constant rather than the one the world was created with, which is what
     * Bukkit's getSeed returns.
     */
    public long getSeed() {
        return 20260101L;
    }

    public int getMinHeight() {
        return min;
    }

    public int getMaxHeight() {
        return max;
    }

    // Blocks

    static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    Cell cell(int x, int y, int z) {
        Cell set = cells.get(pack(x, y, z));
        return set != null ? set : new Cell(y >= min && y - min < ground.length ? ground[y - min] : Material.AIR);
    }

    void put(int x, int y, int z, Cell cell) {
        if (y < min || y >= max) return;
        chunk(x >> 4, z >> 4, true);
        cells.put(pack(x, y, z), cell);
        if (cell.tile.get("inventory") instanceof SInventory inventory) {
            inventory.holder = new SBlock.State(this, x, y, z, cell, true).as(SBlock.tile(cell.type));
            inventory.location = new Location((World) self, x, y, z);
        }
    }

    public Block getBlockAt(int x, int y, int z) {
        chunk(x >> 4, z >> 4, true);
        return new SBlock(this, x, y, z).as(Block.class);
    }

    /**
     * The HeightMap argument is ignored: every map type counts solid blocks, water and lava alike,
     * whereas Bukkit applies the rule of the given map type.
     */
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        for (int y = max - 1; y > min; y--) {
            Material m = cell(x, y, z).type;
            if (m.isSolid() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return min;
    }

    public Block getHighestBlockAt(int x, int z, HeightMap map) {
        return getBlockAt(x, getHighestBlockYAt(x, z, map), z);
    }

    /**
     * The coordinates are ignored and each dimension has a single biome, whereas Bukkit reports
     * the biome stored at that position.
     */
    public Biome getBiome(int x, int y, int z) {
        return biome(switch (key.getKey()) {
            case "the_nether" -> "nether_wastes";
            case "the_end" -> "the_end";
            default -> "plains";
        });
    }

    public Biome getComputedBiome(int x, int y, int z) {
        return getBiome(x, y, z);
    }

    static Biome biome(String name) {
        var key = NamespacedKey.minecraft(name);
        return new Obj() {
            public NamespacedKey getKey() {
                return key;
            }
        }.as(Biome.class);
    }

    // Chunks

    SChunk chunk(int cx, int cz, boolean load) {
        SChunk chunk = chunks.get(pack(cx, 0, cz));
        if (chunk == null && load) {
            chunk = chunks.computeIfAbsent(pack(cx, 0, cz), _ -> new SChunk(this, cx, cz));
            server.loading.add(chunk);
        }
        return chunk;
    }

    public Chunk getChunkAt(int x, int z) {
        return (Chunk) chunk(x, z, true).self;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return getChunkAtAsync(x, z, true);
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        SChunk chunk = chunk(x, z, generate);
        return CompletableFuture.completedFuture(chunk == null ? null : (Chunk) chunk.self);
    }

    public CompletableFuture<Chunk> getChunkAtAsync(Location at, boolean generate) {
        return getChunkAtAsync(at.getBlockX() >> 4, at.getBlockZ() >> 4, generate);
    }

    public boolean isChunkLoaded(int x, int z) {
        return chunk(x, z, false) != null;
    }

    /**
     * Loaded and generated mean the same here, but in Bukkit a chunk stays generated after it
     * unloads.
     */
    public boolean isChunkGenerated(int x, int z) {
        return isChunkLoaded(x, z);
    }

    // Entities

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        return SEntity.spawn(server, at, type, setup);
    }

    public Item dropItem(Location at, ItemStack item) {
        return spawn(at, Item.class, drop -> Obj.<SEntity>of(drop).props.put("ItemStack", item));
    }

    List<SEntity> entities() {
        return server.entities.values().stream().filter(e -> e.world == this).toList();
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        return getNearbyEntities(box, _ -> true);
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (SEntity e : entities()) {
            if (box.contains(e.x, e.y, e.z) && filter.test((Entity) e.self)) out.add((Entity) e.self);
        }
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<Entity> filter) {
        return getNearbyEntities(new BoundingBox(at.getX() - dx, at.getY() - dy, at.getZ() - dz,
                at.getX() + dx, at.getY() + dy, at.getZ() + dz), filter);
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities().stream().map(e -> e.self).filter(type::isInstance).map(type::cast).toList();
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(Location at) {
        spawn = at.clone();
        return true;
    }

    public Object getEnderDragonBattle() {
        return dragon.self;
    }

    /**
     * Only the WorldSaveEvent is fired and nothing is written to disk, unlike Bukkit, whose save
     * also writes the world's chunks and data.
     */
    public void save() {
        server.call(new WorldSaveEvent((World) self));
    }

    /** What one position holds: a material, its block states, and its tile data. */
    static final class Cell {
        final Material type;
        final Map<String, String> states;
        final Map<String, Object> tile;

        Cell(Material type) {
            this(type, new java.util.TreeMap<>(), new ConcurrentHashMap<>());
        }

        Cell(Material type, Map<String, String> states, Map<String, Object> tile) {
            this.type = type;
            this.states = states;
            this.tile = tile;
        }

        Cell copy() {
            Map<String, Object> copied = new ConcurrentHashMap<>();
            tile.forEach((k, v) -> copied.put(k, v instanceof SInventory inv ? inv.copy()
                    : v instanceof List<?> l ? new ArrayList<>(l) : v instanceof ItemStack[] a ? a.clone() : v));
            return new Cell(type, new java.util.TreeMap<>(states), copied);
        }
    }

    /** A chunk: loaded once touched, its entities loaded on the tick after. */
    static final class SChunk extends Obj {
        final SWorld world;
        final int x, z;
        volatile boolean entitiesLoaded;
        final Set<Object> tickets = ConcurrentHashMap.newKeySet();

        SChunk(SWorld world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
            as(Chunk.class);
        }

        public Object getWorld() {
            return world.self;
        }

        public int getX() {
            return x;
        }

        public int getZ() {
            return z;
        }

        public boolean isEntitiesLoaded() {
            return entitiesLoaded;
        }

        /**
         * The ticket is only recorded: the chunk is not loaded and a disabled plug-in is not
         * refused, whereas Bukkit loads the chunk and throws for a disabled plug-in.
         */
        public boolean addPluginChunkTicket(Object plugin) {
            return tickets.add(plugin);
        }

        public boolean removePluginChunkTicket(Object plugin) {
            return tickets.remove(plugin);
        }

        public Entity[] getEntities() {
            return entities().stream().map(e -> (Entity) e.self).toArray(Entity[]::new);
        }

        List<SEntity> entities() {
            return world.entities().stream().filter(e -> (int) Math.floor(e.x) >> 4 == x && (int) Math.floor(e.z) >> 4 == z).toList();
        }

        public BlockState[] getTileEntities() {
            return getTileEntities(true);
        }

        public BlockState[] getTileEntities(boolean snapshot) {
            List<BlockState> out = new ArrayList<>();
            world.cells.forEach((at, cell) -> {
                int cx = (int) (at >> 38) << 6 >> 6, cz = (int) (at >> 12) << 6 >> 6, y = (int) (at & 0xFFF) << 20 >> 20;
                if (cx >> 4 == x && cz >> 4 == z && SBlock.tile(cell.type) != BlockState.class) {
                    out.add(new SBlock(world, cx, y, cz).getState(snapshot));
                }
            });
            return out.toArray(BlockState[]::new);
        }
    }
}
